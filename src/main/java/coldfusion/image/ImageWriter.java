/*
 * Encodes a RenderedImage into a named format and writes it either to a destination path or to a
 * caller's stream, using ImageIO writers. JPEG and TIFF go through writeJPegOrTiff, which picks a
 * preferred writer plugin, sets encoding parameters and tries to keep metadata read back from the
 * image's source by getImageMetadata. Other formats go through the plain ImageIO.write path, with
 * GIF (and PNG in one overload) first flattened to opaque white. When a JVM security manager is
 * present, stream creation and ImageIO.write run in privileged blocks limited to the temp-folder
 * permission built once in the static initializer. The path-based writeImage also copies EXIF data
 * from a JPEG or TIFF source into a JPEG or TIFF file after the pixels are written, and resets the
 * Image's shared isGrayScaleDone flag to null.
 */
package coldfusion.image;

import coldfusion.image.core.ImageExceptions;
import coldfusion.log.CFLogs;
import coldfusion.util.IOUtils;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.w3c.dom.Node;

public class ImageWriter {
	
	/**
	 * Evaluated once at class load, so a security manager installed later is not seen by this
	 * class.
	 */
	private static final boolean isJVMSecurityEnabled = System.getSecurityManager() != null;
	/**
	 * Null without a security manager; otherwise it is the only permission asserted by the
	 * privileged blocks in writeImage and createImageOutputStream.
	 */
	private static Permission[] tempFolderPermission;
	
	static
	{
		if(isJVMSecurityEnabled)
		{
			// Reading a system property can itself need a permission under a security manager, so
			// the lookup runs privileged.
			String tmpDir = AccessController.doPrivileged(new PrivilegedAction<String>()
			{
				@Override
				public String run() 
				{
					return System.getProperty("java.io.tmpdir");
				}
			});			
			// The trailing "-" in a FilePermission path grants every file below that directory, so
			// ImageIO's disk cache can create and delete its temp files there.
			tempFolderPermission = new Permission[] { new FilePermission(new File(tmpDir, "-").getPath(), "read,write,delete") };
		}
		else
			tempFolderPermission = null;
	}
	
    /**
     * The format must be exactly "jpg" or "tiff" (callers normalise "jpeg" and "tif"), otherwise
     * an ImageWritingException is thrown. Every exception from the body, including those thrown
     * inside it, reaches the caller wrapped once more with the "CheckDestinationFile" message.
     * Both the image stream and the caller's outputStream are closed before returning, so the
     * caller must not write to that stream afterwards.
     */
    private static void writeJPegOrTiff(RenderedImage im, float quality, OutputStream outputStream, final IIOMetadata imageMetadata, final String format, final Boolean isGrayScaleDone, boolean progressive){
        ImageWriteParam iwparam = null;
        javax.imageio.ImageWriter writer = null;
        ImageOutputStream ios = null;
        try {
            if (format.equals("jpg")) {
                // If no writer class matches the prefix, the last one listed is kept; if there is
                // none at all, writer stays null and the later check throws.
                final Iterator<javax.imageio.ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
                while (writers.hasNext()) {
                    writer = writers.next();
                    if (writer.getClass().getName().startsWith("com.sun.imageio")) {
                        break;
                    }
                }
                // Compression quality is only accepted after MODE_EXPLICIT is set; ImageWriteParam
                // expects a value from 0.0 to 1.0, e.g. 0.75.
                iwparam = new JPEGImageWriteParam(Locale.getDefault());
                iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                if(progressive)
                	iwparam.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
                iwparam.setCompressionQuality(quality);
                ((JPEGImageWriteParam) iwparam).setOptimizeHuffmanTables(true);
                // The JPEG writer takes no alpha channel: transparent areas come out white.
                if (im.getColorModel().hasAlpha()) {
                    // Drawing uses the default SrcOver compositing, so partly transparent pixels
                    // are blended with the white fill, e.g. red at alpha 128 comes out about (255,
                    // 128, 128).
                    BufferedImage rgb = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = rgb.createGraphics();
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
                    g.drawRenderedImage(im, new AffineTransform());
                    g.dispose();
                    // Only the local reference changes; the caller's image is left as it was.
                    im = rgb;
                }
                
			} 
			else if (format.equals("tiff")) {
                // Prefers a writer whose class name has the given prefix and otherwise keeps the
                // last one listed, as in the JPEG branch.
                final Iterator<javax.imageio.ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
                while (writers.hasNext()) {
                    writer = writers.next();
                    if (writer.getClass().getName().startsWith("com.sun.media.imageioimpl")) {
                        break;
                    }
                }
                // A plain parameter object leaves compression to the chosen TIFF writer's
                // defaults.
                iwparam = new ImageWriteParam(Locale.getDefault());
            } else {
                throw new ImageExceptions.ImageWritingException(new Exception(), RB.getString(ImageWriter.class, "FormatNotSupportedForMetadata"));
            }
            // For a TIFF made grayscale, the chosen writer, parameters and metadata are not used;
            // the default ImageIO writer encodes the image instead.
            if ((format.equals("tiff") || format.equals("tif")) && isGrayScaleDone != null && isGrayScaleDone) {
                try {
                    writeImage(im, format, outputStream);
                } catch (IOException ex) {
                    throw new ImageExceptions.ImageWritingException(ex, RB.getString(ImageWriter.class, "ErrorCreatingDestinationFile"));
                }
            } 
			else{
              // ImageIO returns null when no stream provider accepts the output stream, which
              // leads to the error branch below.
              ios = createImageOutputStream(outputStream);
               if (ios != null && writer != null) {
                    writer.setOutput(ios);
                    try {
                        // If writing with the copied metadata fails, the image is written again
                        // without it, over the same image stream from its start.
                        writer.write(null, new IIOImage(im, null, imageMetadata), iwparam);
                    } catch (Exception e) {
                    	try{
                    		ios.seek(0);
                    		// The fallback lets ImageIO choose its own writer with default
                    		// parameters, so the requested quality and progressive setting do not
                    		// apply to it.
                    		ImageIO.write(im, format, ios);
                    	}
					    catch (IOException ex) {
                          throw new ImageExceptions.ImageWritingException(ex, RB.getString(ImageWriter.class, "ErrorCreatingDestinationFile"));
                        }
                    }
                    // Pushes buffered bytes into outputStream before the finally block closes both
                    // streams.
                    ios.flush();
                    writer.dispose();
                } else {
                    throw new ImageExceptions.ImageWritingException(null, RB.getString(ImageWriter.class, "ErrorCreatingDestinationFile"));
                }
            }
        } catch (Exception e) {
            throw new ImageExceptions.ImageWritingException(e, RB.getString(ImageWriter.class, "CheckDestinationFile"));
        } finally {
            // Closing an ImageIO output stream does not close the stream beneath it, so
            // outputStream is closed separately; close errors are ignored.
            try {
                if (ios != null) {
                    ios.close();
                }
            } catch (Exception e) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }
	
    /**
     * Writes the Image's current rendering, with the Image itself also supplying source metadata.
     */
    public static void writeImage(Image img, String formatName, String destination, float quality, String srcFormat, boolean progressive) throws ImageExceptions.ImageWritingException {
		RenderedImage im = img.getCurrentImage();
		writeImage(im, img, formatName, destination, quality, srcFormat, progressive);
	}
    
    
	/**
	 * Returns the metadata of the first image in the source, or null when no reader exists, no
	 * source stream is available or any step fails. JPEG prefers a reader whose class name has the
	 * given prefix; other formats keep the last reader listed.
	 */
	private static IIOMetadata getImageMetadata(Image img, final String extFormat) throws IOException
	{
        javax.imageio.ImageReader reader = null;
        ImageInputStream fin = null;
        IIOMetadata imageMetadata = null;
        InputStream is = null;
        try {
            final Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReadersByFormatName(extFormat);
            // jpg prefers the built-in reader; otherwise the last registered reader is used
            while (readers.hasNext()) {
                reader = readers.next();
                if (extFormat.equals("jpg") && reader.getClass().getName().startsWith("com.sun.imageio")) {
                    break;
                }
            }
            if (reader != null) {
                is = img.getInputStreamFromSource(null);
                if (is != null) {
                    fin = ImageIO.createImageInputStream(is);
                }
                if (fin != null) {
                    reader.setInput(fin);
                }
                else{
                	return null;
                }
                imageMetadata = reader.getImageMetadata(0);
                
                //need to set the standard compliant format
                String format = IIOMetadataFormatImpl.standardMetadataFormatName;
                // The metadata is rebuilt from its own standard-format tree.
                Node n = imageMetadata.getAsTree(format);
                imageMetadata.setFromTree(format, n);
            }
        } catch (Exception e) {
            // Metadata is optional: on failure the caller writes without it.
            imageMetadata = null;
        } finally {
            // Each resource is closed in its own try so one failed close does not skip the others;
            // failures are only logged.
            try {
                if (reader != null) {
                    reader.dispose();
                }
            } catch (Exception ex) {
                CFLogs.SERVER_LOG.error(ex.getMessage());
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                CFLogs.SERVER_LOG.error(ex.getMessage());
                
            }
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception ex) {
                CFLogs.SERVER_LOG.error(ex.getMessage());
            }
        }
		return imageMetadata;
	} 
	
	/**
	 * Checks for a writer before the destination is opened, so an unsupported format such as "xyz"
	 * fails without touching the file. A null srcFormat falls back to formatName; e.g. writing
	 * "png" with no srcFormat reads no metadata and copies no EXIF.
	 */
	public static void writeImage(RenderedImage im, Image img, String formatName, String destination, float quality, String srcFormat, boolean progressive) throws ImageExceptions.ImageWritingException {
		if (!ImageIO.getImageWritersByFormatName(formatName).hasNext()) {
		    throw new ImageExceptions.UnsupportedImageFormatException(formatName);
		}
		
		if (srcFormat == null) {
		    srcFormat = formatName;
		}
                
	    File out = VFSFileFactory.getFileObject(destination);
	    
            OutputStream os = null;
            
            try{
			    IIOMetadata imageMetadata = null;
			    
			    // Only JPEG and TIFF sources supply metadata; a PNG source written as JPEG gets
			    // neither image metadata nor EXIF.
			    boolean isExifSupportedSrcFormat = false;
			    if(srcFormat.equals("jpeg") || srcFormat.equals("jpg"))
			    {
			    	isExifSupportedSrcFormat = true;
			    	imageMetadata =  getImageMetadata(img, "jpg");
			    }
			    else if(srcFormat.equals("tiff") || srcFormat.equals("tif")){
			    	isExifSupportedSrcFormat = true;
			    	imageMetadata =  getImageMetadata(img, "tiff");
			    }
			   
			    TiffOutputSet srcOutputSet = null;
			    // EXIF is carried over only when both source and destination are JPEG or TIFF.
			    if(isExifSupportedSrcFormat && isExifFormat(formatName))
			    {	
			    	srcOutputSet = ExifMetaDataHelper.getOutputSet(img);
			    }
	
			    os = VFSFileFactory.getOutputStream(out);
			    // The JPEG and TIFF paths close os themselves; for other formats it stays open
			    // until the finally block.
			    writeImagetoStream(formatName, im, img, quality, os, imageMetadata, img.isGrayScaleDone, progressive);
			    // Cleared after use so a later write of the same Image does not reuse the
			    // grayscale setting.
			    img.isGrayScaleDone = null;
	            
	            //If metadata to be written. close the stream
	            if (srcOutputSet != null) {

						// The file must be complete on disk before it is read back below.
						IOUtils.closeSilently(os);

	                // Reading the written file back yields the EXIF set the encoder already put
	                // there.
	                TiffOutputSet destOutputSet = ExifMetaDataHelper.getOutputSet(new Image(out.getAbsolutePath(), null));
				    if(destOutputSet == null) { //if this call fails then create a output set
					    // Without a readable set, an empty one is made with the source's byte
					    // order.
					    destOutputSet = new TiffOutputSet(srcOutputSet.byteOrder);
				    }

	                TiffOutputSet combinedOutputSet = ExifMetaDataHelper.appendMetadata(srcOutputSet, destOutputSet, formatName);

                    // When the merged set has no directories, the written file is left untouched.
                    if(!combinedOutputSet.getDirectories().isEmpty())
	                	ExifMetaDataHelper.copyExifMetadata(combinedOutputSet, out, formatName);
	            }
	        } catch(ImageExceptions.ImageWritingException e){
				// Rethrown as is so its specific message is not replaced by the generic one below.
				throw e;
	        } catch (Exception e) {
	            throw new ImageExceptions.ImageWritingException(e, RB.getString(ImageWriter.class,
						"CheckDestinationFile"));
	            
	        } finally {
					IOUtils.closeSilently(os);
	        }
	}
    
	/**
	 * Comparisons are exact and case-sensitive, so "JPG" returns false.
	 */
	private static boolean isExifFormat(String formatName) {
	    if (formatName.equals("jpeg") || formatName.equals("jpg") || formatName.equals("tiff") || formatName.equals("tif")) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Unlike the overload below, metadata is read here from the Image's own source, and the
	 * grayscale flag is consumed and cleared only on the TIFF branch.
	 */
	public static void writeImagetoStream(String formatName, Image img, float quality, OutputStream os, boolean progressive) throws IOException{

        if (img == null) {
            throw new ImageExceptions.ImageWritingException(new NullPointerException(), RB.getString(ImageWriter.class, "NullSourceWhileWriting"));
        }
        RenderedImage im = img.getCurrentImage();
		if (im == null) {
		    throw new ImageExceptions.ImageWritingException(new NullPointerException(), RB.getString(ImageWriter.class, "NullSourceWhileWriting"));
		}
		if(formatName.equals("jpeg") || formatName.equals("jpg"))
		{
			IIOMetadata imageMetaData =  getImageMetadata(img, "jpg");
			writeJPegOrTiff(im, quality, os, imageMetaData, "jpg", null, progressive);
		}
		else if(formatName.equals("tiff") || formatName.equals("tif")){
			IIOMetadata imageMetaData =  getImageMetadata(img, "tiff");
            writeJPegOrTiff(im, quality, os, imageMetaData, "tiff", img.isGrayScaleDone, progressive);
            img.isGrayScaleDone = null;
        }else if (formatName.equals("gif") || formatName.equals("png")) {
            // GIF and PNG require the current image to be a BufferedImage; other rendered images
            // fail this cast.
            final BufferedImage bim = (BufferedImage) im;
            // The flattening changes the Image's current pixels in place, so the caller sees them
            // opaque afterwards.
            if(bim.getTransparency() != BufferedImage.OPAQUE){ //if image has transparency
                setTransparencyInImage(bim);
            }
            writeImage(bim, formatName, os);
		}else if(formatName.equals("webp") && img.isGrayScaleDone != null && img.isGrayScaleDone)
		{
			// A grayscale-converted image cannot be written as WebP.
			throw new ImageExceptions.ImageWritingException(new UnsupportedOperationException(), RB.getString(ImageWriter.class, "NoGrayScaleSupportForWEBP"));
	    }
		else{
			// Any other format name goes to ImageIO's default writer for that name.
			writeImage(im, formatName, os);
		}
	}
	
	/**
	 * Uses the metadata and grayscale flag passed in and reads nothing from the source. Only GIF
	 * is flattened here; PNG keeps its alpha. img is dereferenced only for "webp", so it may be
	 * null for other formats.
	 */
	public static void writeImagetoStream(String formatName, RenderedImage im, Image img, float quality, OutputStream os, IIOMetadata imageMetaData, Boolean isGrayScaleDone, boolean progressive) throws IOException{
        if (im == null) {
            throw new ImageExceptions.ImageWritingException(new NullPointerException(), RB.getString(ImageWriter.class, "NullSourceWhileWriting"));
        }
				
		if(formatName.equals("jpeg") || formatName.equals("jpg"))
				writeJPegOrTiff(im, quality, os, imageMetaData, "jpg", null, progressive);
		else if(formatName.equals("tiff") || formatName.equals("tif")){
            writeJPegOrTiff(im, quality, os, imageMetaData, "tiff", isGrayScaleDone, progressive);
		}else if (formatName.equals("gif")) {
			BufferedImage bim = (BufferedImage) im;
			if(bim.getTransparency() != BufferedImage.OPAQUE){ //if image has transparency
				setTransparencyInImage(bim);
			}
            writeImage(bim, formatName, os);
		}else if(formatName.equals("webp") && img.isGrayScaleDone != null && img.isGrayScaleDone)
		{
			// The WebP check reads the flag from img, not from the isGrayScaleDone argument.
			throw new ImageExceptions.ImageWritingException(new UnsupportedOperationException(), RB.getString(ImageWriter.class, "NoGrayScaleSupportForWEBP"));
	    }
		else{
			writeImage(im, formatName, os);
		}
		
	}

	/**
	 * Under a security manager the write runs in a privileged block asserting only the temp-folder
	 * permission. Callers further up the stack need not hold that permission, while any other
	 * permission check still goes through the full stack.
	 */
	private static void writeImage(final RenderedImage im, final String formatName, final OutputStream os) throws IOException	{
		if(isJVMSecurityEnabled)
		{
			try 
			{
				AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() 
				{
					public Void run() throws Exception 
					{
						ImageIO.write(im, formatName, os);
						return null;
					}
				}, null, tempFolderPermission);
			}
			catch(PrivilegedActionException e)
			{
				// An IOException is rethrown as is; any other checked exception is wrapped in a
				// RuntimeException.
				if(e.getException() instanceof IOException)
				{
					throw (IOException)e.getException();
				}
				else
				{
					throw new RuntimeException(e.getException());
				}
			}
		}
		else
			ImageIO.write(im, formatName, os);
	}
	
	/**
	 * Same privileged pattern as writeImage: ImageIO may back the stream with a cache file in the
	 * temp directory, which the temp-folder permission covers.
	 */
	private static ImageOutputStream createImageOutputStream(final OutputStream os) throws IOException	{
		if(isJVMSecurityEnabled)
		{
			try 
			{
				return AccessController.doPrivileged(new PrivilegedExceptionAction<ImageOutputStream>() 
				{
					public ImageOutputStream run() throws Exception 
					{
						return ImageIO.createImageOutputStream(os);
					}
				}, null, tempFolderPermission);
			}
			catch(PrivilegedActionException e)
			{
				if(e.getException() instanceof IOException)
				{
					throw (IOException)e.getException();
				}
				else
				{
					throw new RuntimeException(e.getException());
				}
			}
		}
		else
			return ImageIO.createImageOutputStream(os);
	}

    /**
     * Every pixel that is not fully opaque becomes opaque white, e.g. 0x80FF0000 becomes
     * 0xFFFFFFFF; the image is changed in place.
     */
    private static void setTransparencyInImage(BufferedImage image) {
        
        // getRGB returns each pixel as default sRGB ARGB, whatever the image's own colour model.
        for (int x=0; x < image.getWidth(); x++)
        {
            for (int y=0; y < image.getHeight(); y++)
            {
                int rgb = image.getRGB(x, y);
                // The shift sign-extends, so the mask is needed: 0x80FF0000 >> 24 is 0xFFFFFF80,
                // and & 0xff gives 128.
                int alpha = (rgb >> 24) & 0xff;
                if (alpha != 255)
                {
                   image.setRGB(x, y, Color.WHITE.getRGB());
                }
            }
        }
    }

	/**
	 * Builds a comma-separated, upper-cased list without duplicates. Arrays.sort puts upper case
	 * before lower case, e.g. {"jpeg","JPG","jpg","JPEG"} gives "JPEG,JPG". The final substring
	 * drops the trailing comma.
	 */
	public static String getWritableFormats()
	{
		String[] writeFormats = ImageIO.getWriterFormatNames();
		Arrays.sort(writeFormats);
		String formats = "";
		for(int i = 0; i < writeFormats.length; i++)
		{
		    if(formats.indexOf(writeFormats[i].toUpperCase()) == -1)
			formats += writeFormats[i].toUpperCase()+",";
		}
		return formats.substring(0,formats.length()-1);
	}
	
	/**
	 * A fixed list; no ImageIO plugins are queried.
	 */
	public static String getWritableFormatsForOSX()
	{
		return "BMP,JPEG,PNG,PNM";
	}
}
