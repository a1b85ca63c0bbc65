package com.sun.media.imageioimpl.stream;

/**
 * Stand-in for the plug-in of this name in Sun's JAI Image I/O 1.1, which no registry serves:
 * hands on to its counterpart in jai-imageio.
 */
public class ChannelImageOutputStreamSpi extends com.github.jaiimageio.impl.stream.ChannelImageOutputStreamSpi {
}
