package com.sun.media.imageioimpl.plugins.jpeg2000;

/**
 * Stand-in for the plug-in of this name in Sun's JAI Image I/O 1.1, which no registry serves:
 * hands on to its counterpart in jai-imageio.
 */
public class J2KImageReaderSpi extends com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi {
}
