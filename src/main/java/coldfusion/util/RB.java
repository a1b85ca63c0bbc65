package coldfusion.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages from the RB.properties bundle in the caller's package.
 */
public class RB {

	public static String getString(Object caller, String key) {
		return getString(caller.getClass(), key);
	}

	public static String getString(Class caller, String key) {
		return ResourceBundle.getBundle(caller.getPackage().getName() + ".RB", Locale.getDefault(), caller.getClassLoader()).getString(key);
	}
}
