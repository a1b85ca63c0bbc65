/*
 * Encodes bytes as standard Base64 text, with padding and no line breaks.
 */
package coldfusion.wddx;

import java.util.Base64;

public class Base64Encoder {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
