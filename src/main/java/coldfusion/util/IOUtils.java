/*
 * Small stream and file helpers: closing without raising IOException, reading a stream fully into
 * memory, and copying a file over any existing target.
 */
package coldfusion.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IOUtils {

	public static void closeSilently(Closeable c) {
		try {
			if (c != null)
				c.close();
		}
		catch (IOException e) {
		}
	}

	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads until the end of the stream; the caller still owns the stream and must close it.
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void copyFile(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
