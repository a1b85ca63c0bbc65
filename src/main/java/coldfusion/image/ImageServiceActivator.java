/*
 * Starts the image bundle: it registers an ImageService implementation through FelixUtil and keeps
 * the returned registration for stop. It then adds Image I/O stream, reader and writer plugins to
 * the JVM-wide default IIORegistry, so ImageIO lookups such as those in ImageReader can find them.
 * Stop hands the same registration back to FelixUtil.
 */
package coldfusion.image;

import coldfusion.osgi.services.ImageService;
import coldfusion.server.felix.FelixUtil;

import com.luciad.imageio.webp.WebPImageReaderSpi;
import com.luciad.imageio.webp.WebPImageWriterSpi;
import com.sun.media.imageioimpl.plugins.bmp.BMPImageReaderSpi;
import com.sun.media.imageioimpl.plugins.bmp.BMPImageWriterSpi;
import com.sun.media.imageioimpl.plugins.gif.GIFImageWriterSpi;
import com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReaderSpi;
import com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageWriterSpi;
import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderCodecLibSpi;
import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderSpi;
import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriterCodecLibSpi;
import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriterSpi;
import com.sun.media.imageioimpl.plugins.png.CLibPNGImageReaderSpi;
import com.sun.media.imageioimpl.plugins.png.CLibPNGImageWriterSpi;
import com.sun.media.imageioimpl.plugins.pnm.PNMImageReaderSpi;
import com.sun.media.imageioimpl.plugins.pnm.PNMImageWriterSpi;
import com.sun.media.imageioimpl.plugins.raw.RawImageReaderSpi;
import com.sun.media.imageioimpl.plugins.raw.RawImageWriterSpi;
import com.sun.media.imageioimpl.plugins.tiff.TIFFImageReaderSpi;
import com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi;
import com.sun.media.imageioimpl.plugins.wbmp.WBMPImageReaderSpi;
import com.sun.media.imageioimpl.plugins.wbmp.WBMPImageWriterSpi;
import com.sun.media.imageioimpl.stream.ChannelImageInputStreamSpi;
import com.sun.media.imageioimpl.stream.ChannelImageOutputStreamSpi;
import com.sun.media.jai.imageioimpl.ImageReadWriteSpi;

import javax.imageio.spi.IIORegistry;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ImageServiceActivator implements BundleActivator {

	/**
	 * Set by start and passed to FelixUtil.stopBundle in stop, so it stays null if stop runs
	 * without a prior start.
	 */
	private ServiceRegistration serviceReg = null;
	// Name of the bundle passed to FelixUtil
	private String bundleName = "image";

	public ImageServiceActivator() {
	}

	/**
	 * It will start the bundle and start the service implementation
	 */
	@Override
	public void start(BundleContext context) {
		// The service is registered before any plugin, so it stays available even if plugin
		// registration below throws.
		serviceReg = FelixUtil.startBundle(context, bundleName, ImageService.class.getName(), new ImageServiceImpl(), null);
		try {

			// Register the Image I/O stream and reader/writer plugins with the default registry.

			IIORegistry.getDefaultInstance().registerServiceProvider(new ChannelImageInputStreamSpi());
			// Each provider is added to the single default registry shared by all ImageIO callers
			// in this JVM, not to a bundle-local registry.
			IIORegistry.getDefaultInstance().registerServiceProvider(new ChannelImageOutputStreamSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new ImageReadWriteSpi());

			// Reader providers follow. ImageReader.getJpegImageReader passes over the
			// CLibJPEGImageReader this provider creates whenever another JPEG reader is listed
			// after it, so this one is used only as a last resort.
			IIORegistry.getDefaultInstance().registerServiceProvider(new CLibJPEGImageReaderSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new CLibPNGImageReaderSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new J2KImageReaderSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new J2KImageReaderCodecLibSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new WBMPImageReaderSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new BMPImageReaderSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new PNMImageReaderSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new RawImageReaderSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new TIFFImageReaderSpi());
			// The WebP reader lets ImageReader.readImage decode WebP through its non-JPEG path,
			// which asks ImageIO.getImageReaders for a match.
			IIORegistry.getDefaultInstance().registerServiceProvider(new WebPImageReaderSpi());

			// Writer providers mirror the readers above, plus a GIF writer.
			IIORegistry.getDefaultInstance().registerServiceProvider(new CLibJPEGImageWriterSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new CLibPNGImageWriterSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new J2KImageWriterSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new J2KImageWriterCodecLibSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new WBMPImageWriterSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new BMPImageWriterSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new GIFImageWriterSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new PNMImageWriterSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new RawImageWriterSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new TIFFImageWriterSpi());
			IIORegistry.getDefaultInstance().registerServiceProvider(new WebPImageWriterSpi());

		} catch (Exception e) {
			// The exception is only printed, so start returns normally; providers registered
			// before the failure remain, and those after it are skipped.
			e.printStackTrace();
		}

	}

	/**
	 * It will stop the bundle and also stop the registered service implementation
	 */
	@Override
	public void stop(BundleContext context) {
		// Reuses the registration saved by start, so the same activator instance must handle both
		// calls.
		FelixUtil.stopBundle(bundleName, context, serviceReg);

	}

}
