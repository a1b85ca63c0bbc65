package com.sun.media.imageioimpl.plugins.png;

import com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageWriterSpi;

/**
 * Stand-in for the plug-in of this name in Sun's JAI Image I/O 1.1, which needs a native codec
 * library that isn't available here: like that plug-in without its library, it takes itself
 * out of the registry when registered.
 */
public class CLibPNGImageWriterSpi extends CLibJPEGImageWriterSpi {
}
