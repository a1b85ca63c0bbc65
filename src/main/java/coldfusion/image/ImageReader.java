package coldfusion.image;

import coldfusion.image.core.ImageExceptions;
import coldfusion.vfs.VFSFileFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class ImageReader {

	private static final String ICC_APP2_ENCOUNTERED_WITHOUT_PRIOR_JFIF = "ICC APP2 encountered without prior JFIF";
	private static final String NOT_A_JPEG_FILE = "Not a JPEG file:";
	private static final String UNSUPPORTED_IMAGE_TYPE = "Unsupported Image Type";
	/**
	 * Resolved once at class load inside a privileged block, so the temp directory is read even
	 * when the calling code lacks property permission. A trailing separator is added so that
	 * appending "*" below names the files inside the directory.
	 */
	private static final String tempDir = AccessController.doPrivileged(new PrivilegedAction<String>() {

		@Override
		public String run() {
			String path = System.getProperty("java.io.tmpdir");
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			return path;
		}
	});
	/**
	 * Covers every file directly inside the temp directory. It is the only permission granted to
	 * the privileged ImageIO read below, which may use temp files for caching.
	 */
	private static final FilePermission tempDirFullPermission = new FilePermission(tempDir + "*", "read,write,delete");

	// reads an image from a file, byte array or URL.
	public static BufferedImage readImage(Object source, String format) throws ImageExceptions.ImageReadingException {
		BufferedImage image = null;

		// Null and empty formats are both rejected before any stream is opened.
		if (format == null || format.length() == 0)
			throw new ImageExceptions.NoImageFormatException();

		try {
			// Check if the requested format is JPEG. If so call a seperate method which can try putting in some more effort in reading a JPEG.
			if (format.equals("jpg") || format.equals("jpeg")) {
				image = readJPEGImage(source);
			}
			else {
				// If no reader can read the stream, reopen the source and fall back to ImageIO.read.
				InputStream istream = null;
				try {
					istream = getInputStream(source);
					image = readImageForUnknownFormat(istream);
				}
				catch (Exception e) {
					try {
						istream = closeAndOpenInputStream(source, istream);
						image = ImageIO.read(istream);
					}
					catch (Exception e1) {
						throw new ImageExceptions.ImageReadingException(e1.toString());
					}
					finally {
						closeInputStream(istream);
					}
				}
				finally {
					// This also runs after the fallback closed the stream; closing an already
					// closed stream is harmless here.
					closeInputStream(istream);
				}
			}
		}
		catch (Exception e) {
			throw new ImageExceptions.ImageReadingException(e.toString());
		}

		// ImageIO.read returns null rather than throwing when no reader claims the data, so null
		// becomes a distinct exception.
		if (image == null)
			throw new ImageExceptions.UnableToCreateImageException();

		return image;
	}

	/**
	 * This method tries to read the JPEG image in multiple ways to deal with special cases like JPEG having CMYK color model.
	 */
	public static BufferedImage readJPEGImage(Object source) throws IOException {
		InputStream istream = null;
		try {
			istream = getInputStream(source);
			final InputStream finalInputStream = istream;

			BufferedImage image = null;
			SecurityManager securityManager = System.getSecurityManager();
			// The following steps are performed to read the image.
			// 1. Read the jpeg file from the file.
			// 2. If the jpeg is of cmyk type the exception is caught in the catch block.
			// 3. For reading a cmyk image we call our conversion classes for RGB conversion.
			if (securityManager == null) {
				// Without a security manager the read runs directly; with one, it is wrapped so
				// that the ImageIO stream creation runs with this class's permissions.
				return readJPEGImage(ImageIO.createImageInputStream(finalInputStream));
			}
			try {
				image = (BufferedImage)AccessController.doPrivileged(new PrivilegedExceptionAction() {

					@Override
					public Object run() throws Exception {
						return readJPEGImage(ImageIO.createImageInputStream(finalInputStream));
					}
				});
			}
			catch (PrivilegedActionException e) {
				// Unwraps the checked exception so that an IIOException still reaches the handler
				// below.
				throw e.getException();
			}
			return image;

		}

		catch (IIOException e) {
			/*
             * For known failures (unsupported image type, not a JPEG file, ICC APP2 without prior JFIF, missing SOF
             * segment) the source is reopened and read again with other readers.
             */
			if (e.getMessage().equals(UNSUPPORTED_IMAGE_TYPE) || e.getMessage().startsWith(NOT_A_JPEG_FILE) || e.getMessage().startsWith(ICC_APP2_ENCOUNTERED_WITHOUT_PRIOR_JFIF)
					|| e.getMessage().endsWith("No SOF segment in stream")) {

				try {
					istream = closeAndOpenInputStream(source, istream);
					return readImageUsingImageIO(istream);
				}
				catch (IOException x) {
					// try again CMYK conversion if this is called because of Unsupported Image Type issue.
					if (x.getMessage().equals(UNSUPPORTED_IMAGE_TYPE))
					{
						try {
							istream = closeAndOpenInputStream(source, istream);
							return ConvertCMYKToRGB.returnRGBImage(ImageIO.createImageInputStream(istream));
						}
						catch (IOException y) {
							throw new ImageExceptions.ImageReadingException(y.getMessage());
						}
						finally {
							closeInputStream(istream);
						}
					}
				}
				catch (Throwable ex) {
					throw new ImageExceptions.ImageReadingException(ex.getMessage());
				}
				finally {
					closeInputStream(istream);
				}
			}
			// Reached for an unrecognised IIOException, or when the CMYK path was not taken.
			throw new ImageExceptions.ImageReadingException("");
		}
		catch (Exception x) {
			throw new ImageExceptions.ImageReadingException(x.getMessage());
		}
		finally {
			closeInputStream(istream);
		}
	}

	/**
	 * Close failures are ignored, so a reopen is never blocked by a broken old stream.
	 */
	private static InputStream closeAndOpenInputStream(Object source, InputStream inputStream) throws IOException {
		if (inputStream != null) {
			try {
				inputStream.close();
			}
			catch (Exception e) {
			}
		}
		return getInputStream(source);
	}

	/**
	 * A byte array, a File (read through the VFS layer) or a URL is accepted. Any other type,
	 * including null, is rejected.
	 */
	private static InputStream getInputStream(Object source) throws IOException {
		if (source instanceof byte[]) {
			return new ByteArrayInputStream((byte[])source);
		}
		else if (source instanceof File) {
			return VFSFileFactory.getInputStream((File)source);
		}
		else if (source instanceof URL) {
			return ((URL)source).openStream();
		}
		else {
			throw new ImageExceptions.InvalidImageSourceException();
		}
	}

	// reads the image with the first ImageIO reader that recognises the stream.
	private static BufferedImage readImageForUnknownFormat(InputStream istream) throws Exception {

		BufferedImage image = null;
		ImageInputStream iis = null;
		javax.imageio.ImageReader reader = null;

		try {
			// Every reader is offered the same ImageInputStream, so the probe in getImageReaders
			// must leave its position unchanged.
			iis = createImageInputStream(istream);
			// setup reader
			Iterator<javax.imageio.ImageReader> imageReaders = ImageIO.getImageReaders(iis);

			// Only the first matching reader is used. If it fails, the caller falls back to
			// ImageIO.read on a fresh stream.
			if (imageReaders.hasNext())
				reader = imageReaders.next();
			if (reader == null)
				throw new ImageExceptions.NoSuitableReaderFoundException();

			// seekForwardOnly and ignoreMetadata let the reader discard data it has already read
			// and skip metadata.
			reader.setInput(iis, true, true);

			// read image
			image = reader.read(0);

		}
		finally {
			try {
				if (iis != null) {
					iis.close();
				}
			}
			catch (Exception e) {
			}

			if (reader != null) {
				reader.dispose();
			}
		}
		return image;

	}

	private static ImageInputStream createImageInputStream(final InputStream istream) throws IOException {

		SecurityManager securityManager = System.getSecurityManager();

		if (securityManager == null) {
			return ImageIO.createImageInputStream(istream);
		}
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<ImageInputStream>() {

				public ImageInputStream run() throws IOException {
					return ImageIO.createImageInputStream(istream);
				}
			});
		}
		catch (PrivilegedActionException e) {
			throw new IOException(e);
		}

	}

	// creates a buffered image from a bytearray.
	public static BufferedImage readImage(byte[] data) throws ImageExceptions.ImageReadingException {
		ImageInputStream iis;
		BufferedImage img;

		try {
			// The memory cache avoids temp files. A null array fails inside ByteArrayInputStream,
			// outside the IOException catch.
			iis = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
			img = ImageIO.read(iis);
		}

		catch (IOException e) {
			throw new ImageExceptions.ImageReadingException(e.getMessage());
		}

		if (img == null)
			throw new ImageExceptions.UnableToCreateImageException();

		return img;
	}

	private static void closeInputStream(InputStream istream) {
		try {
			if (istream != null) {
				istream.close();
			}
		}
		catch (IOException e) {
		}
	}

	public static BufferedImage readJPEGImage(ImageInputStream input) throws IOException {
		// assume only one image per file

		javax.imageio.ImageReader reader = getJpegImageReader();

		try {
			reader.setInput(input, true, true);

			// Only image index 0 is read. The input is closed and the reader disposed even on
			// failure.
			return reader.read(0);
		}
		finally {
			try {
				if (input != null) {
					input.close();
				}
			}
			catch (Exception e) {
			}

			if (reader != null) {
				reader.dispose();
			}
		}
	}

	private static javax.imageio.ImageReader getJpegImageReader() {

		Iterator<javax.imageio.ImageReader> iter = ImageIO.getImageReadersByFormatName("jpeg");
		javax.imageio.ImageReader reader = null;
		// If only CLibJPEGImageReader is registered, it is still returned. If no JPEG reader is
		// registered, null is returned and setInput then throws NullPointerException.
		while (iter.hasNext()) {
			reader = iter.next();

			// Prefer any JPEG reader other than CLibJPEGImageReader.
			if (!(reader.getClass().getName().equals("com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReader"))) {
				break;
			}
		}
		return reader;
	}

	public static String getReadableFormats() {
		String[] readFormats = ImageIO.getReaderFormatNames();
		Arrays.sort(readFormats);
		String formats = "";
		for (int i = 0; i < readFormats.length; i++) {
			// if string does not contain value then add it.
			if (formats.indexOf(readFormats[i].toUpperCase()) == -1)
				// upper case because all formats written in Caps
				formats = formats + readFormats[i].toUpperCase() + ",";
		}
		// Drops the trailing comma. If ImageIO reports no formats, this throws
		// StringIndexOutOfBoundsException.
		return formats.substring(0, formats.length() - 1);
	}

	public static String getReadableFormatsForOSX() {
		return "BMP,FPX,GIF,JPEG,PNG,PNM";
	}

	private static BufferedImage readImageUsingImageIO(final InputStream iStream) throws Throwable {
		BufferedImage bimg;

		if (System.getSecurityManager() != null) {
			try {
				// The three-argument doPrivileged limits the block to tempDirFullPermission, so
				// ImageIO gets only temp-file access and not this class's full permissions.
				bimg = (BufferedImage)AccessController.doPrivileged(new PrivilegedExceptionAction() {

					public BufferedImage run() throws Exception {
						return ImageIO.read(iStream);
					}
				}, null, tempDirFullPermission);
			}
			catch (PrivilegedActionException e) {
				// Rethrows the underlying cause, so readJPEGImage sees the original IOException
				// and can check its message.
				throw e.getCause();
			}
		}
		else {
			bimg = ImageIO.read(iStream);
		}

		return bimg;
	}

}
