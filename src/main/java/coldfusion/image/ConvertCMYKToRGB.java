package coldfusion.image;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

public class ConvertCMYKToRGB {

	/**
	 * Reads the raster of the first image with a JPEG reader and converts its CMYK samples to RGB.
	 * The samples are stored inverted, as Adobe writes CMYK JPEGs and as Java's reader takes them.
	 */
	public static BufferedImage returnRGBImage(ImageInputStream input) throws IOException {
		javax.imageio.ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
		Raster raster;
		try {
			reader.setInput(input, true, true);
			raster = reader.readRaster(0, null);
		}
		finally {
			reader.dispose();
			input.close();
		}
		int w = raster.getWidth(), h = raster.getHeight();
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] cmyk = new int[4];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, cmyk);
				int r = cmyk[0] * cmyk[3] / 255;
				int g = cmyk[1] * cmyk[3] / 255;
				int b = cmyk[2] * cmyk[3] / 255;
				rgb.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		}
		return rgb;
	}
}
