package coldfusion.image;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CFFileServlet;
import coldfusion.util.IOUtils;
import coldfusion.vfs.VFSFileFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Random;

import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.write.TiffImageWriterLossless;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class ExifMetaDataHelper {
	
	private static final ExifRewriter exifRewriter = new ExifRewriter();
	private static boolean imgCleanupInitialized = false;
	private static final Random rand = new Random();
	
	public static final String TEMP_IMAGE_FOLDER = "CFFileServlet/_cf_image";
	/**
	 * The lossless path is the default; setting the system property false selects the lossy
	 * rewrite.
	 */
	private static final boolean lossless = Boolean.parseBoolean(System.getProperty("coldfusion.image.exif.lossless", "true"));

	/**
	 * Copy the metadata from the source image to destination
	 * @param img - the source image.
	 * @param destination - the destination image.
	 * @param formatName - the format name of the destination image.
	 */
	static void copyExifMetadata(Image img, File destination, String formatName) {
		InputStream in = null;
		try {
			in = img.getInputStreamFromSource(null);
			copyExifMetadata(getOutputSet(in), destination, formatName);
		} catch (Exception e) {
			CFLogs.APPLICATION_LOG.debug(e);
		} finally {
			IOUtils.closeSilently(in);
		}
	}
	/**
	 * Copy the metadata from the source image to destination
	 * @param sourceSet - the TiffOutputSet of the source image.
	 * @param destination - the destination image.
	 * @param formatName - the format name of the destination image.
	 */
	static void copyExifMetadata(final TiffOutputSet sourceSet, final File destination, final String formatName) {
		// File creation, deletion and copying run with this class's own permissions rather than
		// the caller's.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
				@Override
				public Void run() {
		OutputStream tempStream = null;
		File tempFile = null;
		try {
			// The rewriters read destination while writing, so output goes to a temp file that
			// replaces destination afterwards.
			tempFile = _getTempImageFile();//Have to write image separately to temp file..
			tempStream = new FileOutputStream(tempFile);

			if (formatName.equals("jpeg") || formatName.equals("jpg")) {
				if (lossless)
					exifRewriter.updateExifMetadataLossless(destination, tempStream, sourceSet);
				else // Lossy write is quite fast, but may cause loss readability of non-standard EXIF tags.
					exifRewriter.updateExifMetadataLossy(destination, tempStream, sourceSet);
			} else {									
				InputStream istream = VFSFileFactory.getInputStream(destination);
				byte[] fileBytes;
				try {
					fileBytes = IOUtils.toByteArray(istream);
				} finally {
					IOUtils.closeSilently(istream);
				}
				new TiffImageWriterLossless(sourceSet.byteOrder, fileBytes).write(tempStream, sourceSet);
			}
			// Closed before the copy so every written byte reaches the temp file.
			IOUtils.closeSilently(tempStream);
			// If the delete fails, destination keeps its old content and the metadata is silently
			// not copied.
			if(destination.delete()){
				IOUtils.copyFile(tempFile, destination);	
			}
		} catch (Exception e) {
			CFLogs.APPLICATION_LOG.debug(e);
		} finally {
			IOUtils.closeSilently(tempStream);
			if(tempFile != null){
				// The temp file is always handed off for removal, even after a failure.
				CFFileServlet.submitTaskForCleanup(tempFile, 0);
			}
		}
		return null;
		}});
	}
	/**
	 * get the TiffOutputSet of the image.
	 * @param img - the Image object.
	 * @return TiffOutputSet - the TiffOutputSet of the file's metadata.
	 */
	public static TiffOutputSet getOutputSet(Image img){
		InputStream in = null;
		try {
			in = img.getInputStreamFromSource(null);
			return getOutputSet(in);
		} catch (Exception e) {
			CFLogs.APPLICATION_LOG.debug(e);
		}
		return null;
		
	}
	/**
	 * get the TiffOutputSet of the file.
	 * @param source - the InputStream.
	 * @return TiffOutputSet - the TiffOutputSet of the file's metadata.
	 */
	public static TiffOutputSet getOutputSet(InputStream source) {
		
		if(source == null){
			return null;
		}

		TiffOutputSet outputSet=null;		
		try {
			ImageMetadata metaData = Imaging.getMetadata(source, null);
			if (metaData != null) {
				TiffImageMetadata exif = null;
				// JPEG metadata wraps EXIF, which may be absent; TIFF metadata is already the EXIF
				// directory set. Any other format has none to copy.
				if (metaData instanceof JpegImageMetadata) {
					JpegImageMetadata jpegImageMetaData = (JpegImageMetadata) metaData;					
					exif = jpegImageMetaData.getExif();
				} else if (metaData instanceof TiffImageMetadata) {
					exif = (TiffImageMetadata) metaData;
				} else {
					return null;
				}
				if (exif != null) {
					outputSet = exif.getOutputSet();
				}
			}
		} catch (Exception e) {
			CFLogs.APPLICATION_LOG.debug(e);
		} finally {
			// The stream is closed here in every case, so callers must not reuse it.
			IOUtils.closeSilently(source);
		}
		return outputSet;
	}

	private static File _getTempImageFile() {
		
		File tempDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), TEMP_IMAGE_FOLDER);
		// Done once per JVM: clears expired files and creates the folder. The flag is not
		// synchronized, so concurrent first calls may repeat it.
		if(!imgCleanupInitialized){
			CFFileServlet.cleanupTempCache(tempDir, getTempImgExpiryTime());
			tempDir.mkdirs();
			imgCleanupInitialized = true;
		}

		File imgFile;
		// Retries random names until one is unused; another thread may still claim the same name
		// before it is written.
		do {
			String imgFileName = "_cfimg" + rand.nextLong();
			imgFile = new File(tempDir, imgFileName);
		} while (imgFile.exists());
		return imgFile;
	}

	private static int getTempImgExpiryTime() {
		return ServiceFactory.getRuntimeService().getCFImageExpiryTime();
	}
	
	public static TiffOutputSet appendMetadata(TiffOutputSet sourceOutputSet, TiffOutputSet destOutputSet, String formatName){
		if(sourceOutputSet != null){
			List sourceDirectories = sourceOutputSet.getDirectories();

			for (int i = 0; i < sourceDirectories.size(); i++) {
				TiffOutputDirectory sourceDirectory = (TiffOutputDirectory) sourceDirectories.get(i);
				TiffOutputDirectory destinationDirectory = null;
				// Only TIFF and JPEG destinations receive fields; for other formats destOutputSet
				// is returned unchanged.
				if (formatName.equals("tiff") || formatName.equals("tif")
						|| formatName.equals("jpeg") || formatName.equals("jpg")) {
					destinationDirectory = getOrCreateDirectory(destOutputSet, sourceDirectory);
				}
				if (destinationDirectory != null) {
					List sourceFields = sourceDirectory.getFields();
					for (int j = 0; j < sourceFields.size(); j++) {
						TiffOutputField sourceField = (TiffOutputField) sourceFields.get(j);
						// Destination fields win; a source field is added only where its tag is
						// missing.
						if (destinationDirectory.findField(sourceField.tag) == null) {
							destinationDirectory.add(sourceField);
						}
					}
				}
			}
		}
		return destOutputSet;
	}
	
	private static TiffOutputDirectory getOrCreateDirectory(TiffOutputSet outputSet, TiffOutputDirectory outputDirectory) {
		TiffOutputDirectory result = outputSet.findDirectory(outputDirectory.type);
		if (result != null)
			return result;
		result = new TiffOutputDirectory(outputDirectory.type, outputSet.byteOrder);
		try {
			outputSet.addDirectory(result);
		} catch (ImageWriteException e) {
			// A failed add returns null so the caller skips this directory instead of failing.
			return null;
		}
		return result;
	}
}
