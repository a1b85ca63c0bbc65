/*
 * Reports whether the JVM's os.name property starts with mac, ignoring case.
 */
package coldfusion.server;

public class SystemInfo {

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}
}
