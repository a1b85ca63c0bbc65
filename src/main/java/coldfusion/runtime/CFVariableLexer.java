package coldfusion.runtime;

public class CFVariableLexer {

	/**
	 * A letter, underscore or dollar sign, then letters, digits, underscores or dollar signs.
	 */
	public static boolean isValidVariableName(String name) {
		return name != null && name.matches("[A-Za-z_$][A-Za-z0-9_$]*");
	}
}
