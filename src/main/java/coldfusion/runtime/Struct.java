package coldfusion.runtime;

import java.util.TreeMap;

/**
 * A map whose String keys match in any case.
 */
public class Struct extends TreeMap {

	private static final long serialVersionUID = 1L;

	public Struct() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
