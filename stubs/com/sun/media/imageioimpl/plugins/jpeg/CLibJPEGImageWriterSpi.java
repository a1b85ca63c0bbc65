package com.sun.media.imageioimpl.plugins.jpeg;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;

/**
 * Stand-in for the plug-in of this name in Sun's JAI Image I/O 1.1, which needs a native codec
 * library that isn't available here: like that plug-in without its library, it takes itself
 * out of the registry when registered.
 */
public class CLibJPEGImageWriterSpi extends ImageWriterSpi {

	public void onRegistration(ServiceRegistry registry, Class category) {
		registry.deregisterServiceProvider(this, category);
	}

	public boolean canEncodeImage(ImageTypeSpecifier type) {
		return false;
	}

	public ImageWriter createWriterInstance(Object extension) {
		return null;
	}

	public String getDescription(java.util.Locale locale) {
		return getClass().getSimpleName() + " (native codec library not available)";
	}
}
