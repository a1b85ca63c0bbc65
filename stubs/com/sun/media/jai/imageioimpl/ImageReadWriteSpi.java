package com.sun.media.jai.imageioimpl;

/**
 * Stand-in for the operation registration of Sun's JAI Image I/O 1.1. JAI itself isn't available
 * and nothing here uses its operations, so this is a plain class.
 */
public class ImageReadWriteSpi {
}
