/*
 * Exercises the service's pixel operations on tiny canvases and checks single pixels afterwards:
 * filters, colour changes, alpha, compositing, area copies and borders. Bad arguments go through
 * refused, which accepts any ImageException.
 */
package coldfusion.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class ImagePixelTest extends ImageServiceTestBase {

	/**
	 * White, with red, green and blue points along the top row.
	 */
	private static Object marked() {
		Object image = canvas(3, 2, "white");
		String[] colors = { "red", "green", "blue" };
		for (int x = 0; x < 3; x++) {
			service.setColor(image, colors[x]);
			service.drawPoint(image, x, 0);
		}
		return image;
	}

	@Test
	public void blursAndSharpens() {
		final Object image = canvas(20, 20, "white");
		service.drawRect(image, 10, 0, 10, 20, true);
		// Blurring with 3 is accepted and 2 is refused below. The edge pixel at x=10 must end up
		// neither black nor white.
		service.blur(image, 3);
		int edge = rgb(image, 10, 10);
		assertTrue(Integer.toHexString(edge), edge != 0 && edge != 0xFFFFFF);
		Object sharp = canvas(20, 20, "gray");
		service.drawRect(sharp, 10, 0, 10, 20, true);
		// Sharpening by 0 leaves gray at 0x808080. By 1, the pixel beside the rectangle overshoots
		// above 0x90 in blue, while x=2, far from the edge, stays within 1 of 0x80.
		service.sharpen(sharp, 0);
		assertEquals(0x808080, rgb(sharp, 9, 10));
		service.sharpen(sharp, 1);
		assertTrue(Integer.toHexString(rgb(sharp, 9, 10)), (rgb(sharp, 9, 10) & 0xFF) > 0x90);
		assertEquals(0x80, rgb(sharp, 2, 10) & 0xFF, 1);
		refused(new Runnable() { public void run() { service.blur(image, 2); } });
		refused(new Runnable() { public void run() { service.sharpen(image, 2.5f); } });
	}

	@Test
	public void grayscalesAndInverts() throws Exception {
		final Object image = marked();
		service.grayscale(image);
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, service.getBufferedImage(image).getType());
		// Writing this grayscale image as WEBP with the fourth flag set is refused. PNG and JPEG
		// with the flag clear read back at width 3.
		refused(new Runnable() { public void run() { service.write(image, file("g.webp").getPath(), 1, true, null, false); } });
		for (String format : new String[] { "png", "jpg" }) {
			service.write(image, file("g." + format).getPath(), 1, false, null, false);
			assertEquals(3, service.getWidth(service.imageRead(file("g." + format).getPath(), null)));
		}
		Object inverted = service.imageNew("", 2, 2, "argb", "");
		service.getBufferedImage(inverted).setRGB(0, 0, 0x80102030);
		service.invert(inverted);
		// Alpha 0x80 is kept and each colour becomes 255 minus itself: 0x10, 0x20 and 0x30 become
		// 0xEF, 0xDF and 0xCF.
		assertEquals(0x80EFDFCF, service.getBufferedImage(inverted).getRGB(0, 0));
	}

	@Test
	public void makesTranslucentAndTransparentCopies() {
		Object image = marked();
		// The result is a copy. 25% gives alpha 255 x 0.75 = 191.25, kept as 191, and the source
		// stays opaque red.
		Object translucent = service.makeTranslucent(image, 25);
		assertEquals(191, alpha(translucent, 2, 1));
		assertEquals(0xFFFFFF, rgb(translucent, 2, 1));
		Object one = service.makeColorTransparent(image, "red");
		// One colour or a list, given by name or hex, can be cleared. Other colours keep alpha
		// 255.
		Object two = service.makeColorTransparent(image, Arrays.asList("red", "#0000FF"));
		assertEquals(0, alpha(one, 0, 0));
		assertEquals(255, alpha(one, 2, 0));
		assertEquals(0, alpha(two, 0, 0));
		assertEquals(0, alpha(two, 2, 0));
		assertEquals(255, alpha(two, 1, 0));
		assertEquals(255, alpha(image, 0, 0));
		assertEquals(0xFF0000, rgb(image, 0, 0));
		refused(new Runnable() { public void run() { service.makeTranslucent(canvas(1, 1, "red"), 101); } });
	}

	@Test
	public void overlaysAndPastes() {
		Object base = canvas(10, 10, "red"), top = canvas(10, 10, "blue");
		// Blue at 0.5 over red yields about 127 red and 128 blue, checked within 3. Rule names
		// ignore case, and "DST" leaves the base unchanged.
		service.overlay(base, top, "src_over", "0.5");
		int mixed = rgb(base, 5, 5);
		assertTrue(Integer.toHexString(mixed), Math.abs((mixed >> 16) - 127) < 3 && Math.abs((mixed & 0xFF) - 128) < 3);
		service.overlay(base, canvas(10, 10, "green"), "DST", null);
		assertEquals(mixed, rgb(base, 5, 5));
		final Object target = base;
		refused(new Runnable() { public void run() { service.overlay(target, canvas(1, 1, "red"), "UNDER", "1"); } });
		refused(new Runnable() { public void run() { service.overlay(target, canvas(1, 1, "red"), "SRC", "2"); } });

		Object image = canvas(10, 10, "white");
		// Pastes are clipped at the edge. The 2x2 at (3,2) covers x 3 and 4, so (5,3) stays white.
		service.paste(image, canvas(4, 4, "black"), 8, 8);
		service.paste(image, canvas(2, 2, "blue"), 3, 2);
		assertEquals(0x000000, rgb(image, 9, 9));
		assertEquals(0xFFFFFF, rgb(image, 7, 7));
		assertEquals(0x0000FF, rgb(image, 4, 3));
		assertEquals(0xFFFFFF, rgb(image, 5, 3));
	}

	@Test
	public void copiesAreas() {
		final Object image = canvas(10, 10, "white");
		service.drawPoint(image, 1, 1);
		Object area = service.copyArea(image, 0, 0, 3, 3);
		assertEquals(3, service.getWidth(area));
		assertEquals(0x000000, rgb(area, 1, 1));
		assertEquals(0xFFFFFF, rgb(image, 6, 6));
		// The five-argument form only returns the area. This form also draws it 5 right and down,
		// so (1,1) shows at (6,6).
		area = service.copyArea(image, 0, 0, 3, 3, 5, 5);
		assertEquals(0x000000, rgb(area, 1, 1));
		assertEquals(0x000000, rgb(image, 6, 6));
		refused(new Runnable() { public void run() { service.copyArea(image, 8, 8, 3, 3); } });
	}

	@Test
	public void addsBorders() {
		// the pixels two and one to the left of the top-left corner
		Object[][] cases = { { "CONSTANT", 0xFFFF00, 0xFFFF00 }, { "zero", 0, 0 }, { "copy", 0xFF0000, 0xFF0000 }, { "Reflect", 0x00FF00, 0xFF0000 }, { "wrap", 0x00FF00, 0x0000FF } };
		// A border of 2 turns 3x2 into 7x6, and row 2 is the source top row. "Reflect" mirrors
		// green then red there, and "wrap" brings green then blue from the far side.
		for (Object[] c : cases) {
			Object image = marked();
			service.addBorder(image, 2, "yellow", (String)c[0]);
			assertEquals(7, service.getWidth(image));
			assertEquals(6, service.getHeight(image));
			assertEquals((String)c[0], c[1], rgb(image, 0, 2));
			assertEquals((String)c[0], c[2], rgb(image, 1, 2));
			assertEquals(0xFF0000, rgb(image, 2, 2));
		}
		// An unknown type and a negative thickness are refused.
		refused(new Runnable() { public void run() { service.addBorder(marked(), 2, "", "dotted"); } });
		refused(new Runnable() { public void run() { service.addBorder(marked(), -1, "", "zero"); } });
	}
}
