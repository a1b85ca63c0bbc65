/*
 * Exercises the image service's geometry operations on small solid canvases. Each operation
 * changes the image in place and is checked by its new size and a few pixels. Bad arguments must
 * raise InvalidArgumentException.
 */
package coldfusion.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import coldfusion.image.core.ImageExceptions;

import org.junit.Test;

public class ImageGeometryTest extends ImageServiceTestBase {

	private static void assertSize(int width, int height, Object image) {
		assertEquals(width + "x" + height, width, service.getWidth(image));
		assertEquals(width + "x" + height, height, service.getHeight(image));
	}

	/**
	 * A red image whose right half is blue, 40 by 20.
	 */
	private static Object halves() {
		Object image = canvas(40, 20, "red");
		service.setColor(image, "blue");
		service.drawRect(image, 20, 0, 20, 20, true);
		return image;
	}

	@Test
	public void resizes() {
		Object image = halves();
		// Steps chain on one image: 20x10 first, then 200% gives 40x20, then height 5 alone keeps
		// the 2:1 ratio and gives 10x5.
		service.resize(image, "20", "10", "bilinear");
		assertSize(20, 10, image);
		service.resize(image, "200%", "", null);
		assertSize(40, 20, image);
		service.resize(image, "", "5", "nearest");
		assertSize(10, 5, image);
		Object sharp = halves(), blurred = halves();
		// The last argument sets the blur. At 1, x=39 beside the red-blue boundary at 40 stays
		// pure red. At 5, blue mixes into it.
		service.resize(sharp, "80", "40", "nearest", 1);
		service.resize(blurred, "80", "40", "nearest", 5);
		assertEquals(0xFF0000, rgb(sharp, 39, 20));
		assertEquals(0xF00000, rgb(blurred, 10, 20) & 0xF0F0F0);
		int mixed = rgb(blurred, 39, 20);
		assertEquals(Integer.toHexString(mixed), true, (mixed & 0xFF) > 0 && (mixed >> 16) < 0xFF);
		// The rows are refused in turn: a non-numeric width, an unknown interpolation, both sizes
		// empty, and a zero width.
		for (String[] bad : new String[][] { { "abc", "10", "bilinear" }, { "10", "10", "sharpest" }, { "", "", "bilinear" }, { "0", "10", "bilinear" } }) {
			try {
				service.resize(image, bad[0], bad[1], bad[2]);
				fail(bad[0] + " " + bad[2]);
			}
			catch (ImageExceptions.InvalidArgumentException e) {
			}
		}
		try {
			// A blur of 11 is refused, while 1 and 5 above are accepted.
			service.resize(image, "10", "10", "bicubic", 11);
			fail();
		}
		catch (ImageExceptions.InvalidArgumentException e) {
		}
	}

	@Test
	public void scalesToFit() {
		Object image = halves();
		// The ratio is kept inside the box. 100x20 allows only scale 1, 20x100 halves the image to
		// 20x10, and height 30 alone triples it to 60x30, so the image can also grow.
		service.scaleToFit(image, "100", "20", "highQuality");
		assertSize(40, 20, image);
		service.scaleToFit(image, "20", "100", Image.HIGHESTQUALITY, 2);
		assertSize(20, 10, image);
		service.scaleToFit(image, "", "30", "highestPerformance");
		assertSize(60, 30, image);
	}

	@Test
	public void rotates() {
		Object image = canvas(100, 50, "white");
		service.drawPoint(image, 0, 0);
		// The black point moves from (0,0) to (49,0), so the turn is clockwise.
		service.rotate(image, 90, null);
		assertSize(50, 100, image);
		assertEquals(0x000000, rgb(image, 49, 0));
		assertEquals(0xFFFFFF, rgb(image, 0, 0));
		service.rotate(image, 10, 10, 90, "bicubic");
		assertSize(100, 50, image);

		Object opaque = canvas(100, 50, "white"), translucent = service.imageNew("", 100, 50, "argb", "white");
		service.rotate(opaque, 45, "bilinear");
		service.rotate(translucent, 0, 0, 45, "nearest");
		// The box side is (100+50)·cos 45°, about 106.07, kept as 106. Uncovered corners are black
		// when opaque and fully transparent in ARGB.
		assertSize(106, 106, opaque);
		assertSize(106, 106, translucent);
		assertEquals(0x000000, rgb(opaque, 0, 0));
		assertEquals(0xFFFFFF, rgb(opaque, 53, 53));
		assertEquals(0, alpha(translucent, 0, 0));
		assertEquals(255, alpha(translucent, 53, 53));
	}

	@Test
	public void flipsEachWay() {
		// Each row gives a flip and where the point at (1,0) of the 4x3 image must land. For
		// example, "antidiagonal" maps (x,y) to (2-y, 3-x) = (2,2).
		Object[][] cases = { { "vertical", 1, 2 }, { "horizontal", 2, 0 }, { "diagonal", 0, 1 }, { "antidiagonal", 2, 2 }, { "90", 2, 1 }, { "180", 2, 2 }, { "270", 0, 2 } };
		for (Object[] c : cases) {
			Object image = canvas(4, 3, "white");
			service.drawPoint(image, 1, 0);
			service.flip(image, (String)c[0]);
			assertEquals((String)c[0], 0x000000, rgb(image, (Integer)c[1], (Integer)c[2]));
		}
		try {
			service.flip(canvas(4, 3, "white"), "sideways");
			fail();
		}
		catch (ImageExceptions.InvalidArgumentException e) {
		}
	}

	@Test
	public void shearsTranslatesAndCrops() {
		Object image = canvas(40, 20, "white");
		// The width grows by 0.5 x 20 = 10 to 50, which leaves the bottom-left pixel outside the
		// shifted content.
		service.shear(image, 0.5f, "horizontal", "bilinear");
		assertSize(50, 20, image);
		assertEquals(0x000000, rgb(image, 0, 19));
		assertEquals(0xFFFFFF, rgb(image, 0, 0));
		image = canvas(40, 20, "white");
		service.shear(image, 0.5f, "vertical", null);
		assertSize(40, 40, image);

		image = canvas(40, 20, "white");
		service.drawPoint(image, 0, 0);
		// The size is kept. The point moves to (5,3), and the uncovered strips, (39,0) included,
		// turn black.
		service.translate(image, 5, 3, "nearest");
		assertSize(40, 20, image);
		assertEquals(0x000000, rgb(image, 5, 3));
		assertEquals(0x000000, rgb(image, 39, 0));
		assertEquals(0xFFFFFF, rgb(image, 6, 3));

		image = halves();
		// The crop spans source x 15 to 24, so local x 4 is source 19 (red) and local x 5 is
		// source 20 (blue).
		service.crop(image, 15, 5, 10, 8);
		assertSize(10, 8, image);
		assertEquals(0xFF0000, rgb(image, 4, 0));
		assertEquals(0x0000FF, rgb(image, 5, 0));
		// A crop reaching past the edge is clipped to 5x4. A start at x 5, equal to the width, is
		// refused.
		service.crop(image, 5, 4, 50, 50);
		assertSize(5, 4, image);
		try {
			service.crop(image, 5, 0, 2, 2);
			fail();
		}
		catch (ImageExceptions.InvalidArgumentException e) {
		}
	}
}
