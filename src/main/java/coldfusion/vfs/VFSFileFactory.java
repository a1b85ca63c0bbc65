/*
 * Turns a path into a java.io.File and opens plain FileInputStream and FileOutputStream streams on
 * it; the caller closes each stream.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the local file system.
 */
public class VFSFileFactory {

	public static File getFileObject(String path) {
		return new File(path);
	}

	public static InputStream getInputStream(File file) throws IOException {
		return new FileInputStream(file);
	}

	public static OutputStream getOutputStream(File file) throws IOException {
		// Truncates an existing file rather than appending; a missing file is created, but a
		// missing parent folder is not.
		return new FileOutputStream(file);
	}
}
