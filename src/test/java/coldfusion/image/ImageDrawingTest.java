/*
 * Drives the service's drawing calls on small blank canvases and checks single pixel colours to
 * prove where and how shapes, strokes, axis transforms and text land. Colour, transparency, XOR
 * mode, stroke and axis settings persist on an image and change later drawing, so the steps in
 * each test run in a fixed order. Bad arguments are passed through refused.
 */
package coldfusion.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.runtime.Struct;

import java.util.Arrays;

import org.junit.Test;

public class ImageDrawingTest extends ImageServiceTestBase {

	/**
	 * Counts the pixels exactly equal to color by scanning every row and column; 0 is black and
	 * 0xFFFFFF is white.
	 */
	private static int count(Object image, int color) {
		int n = 0;
		for (int y = 0; y < service.getHeight(image); y++) {
			for (int x = 0; x < service.getWidth(image); x++)
				n += rgb(image, x, y) == color ? 1 : 0;
		}
		return n;
	}

	@Test
	public void stateChangesLaterDrawing() {
		final Object image = canvas(20, 20, "white");
		// With no colour set yet, a point draws black.
		service.drawPoint(image, 0, 0);
		assertEquals(0x000000, rgb(image, 0, 0));
		service.setColor(image, "255,0,0");
		service.drawPoint(image, 1, 0);
		assertEquals(0xFF0000, rgb(image, 1, 0));
		service.setBackground(image, "#00FF00");
		service.clearRect(image, 0, 5, 5, 5);
		assertEquals(0x00FF00, rgb(image, 2, 7));
		service.setColor(image, "0000FF");
		service.setDrawingTranparency(image, 50);
		service.drawRect(image, 10, 0, 5, 5, true);
		int mixed = rgb(image, 12, 2);
		// Blue at 50 percent over white: red and green drop to about 255 × 0.5 ≈ 127 while blue
		// stays 0xFF; the red byte is allowed to be off by up to 2 for rounding.
		assertTrue(Integer.toHexString(mixed), Math.abs((mixed >> 16) - 127) < 3 && (mixed & 0xFF) == 0xFF);
		service.setXorMode(image, "white");
		service.setDrawingTranparency(image, 0);
		service.setColor(image, "black");
		// In XOR mode the pixel becomes white ^ black ^ white = 0x000000 over these still-white
		// pixels, not plain black paint.
		service.drawRect(image, 0, 15, 5, 5, true);
		assertEquals(0x000000, rgb(image, 2, 17));
		service.setAntiAliasing(image, "on");
		// An unknown colour name, an unknown hint and a transparency above 100 are each expected
		// to be refused.
		refused(new Runnable() { public void run() { service.setColor(image, "mauve"); } });
		refused(new Runnable() { public void run() { service.setAntiAliasing(image, "maybe"); } });
		refused(new Runnable() { public void run() { service.setDrawingTranparency(image, 120); } });
	}

	@Test
	public void strokesWideAndDashed() {
		Object thin = canvas(40, 20, "white"), wide = canvas(40, 20, "white"), dashed = canvas(40, 20, "white");
		Struct settings = new Struct();
		// Keys in mixed case, since Struct ignores key case.
		settings.put("WIDTH", 5);
		settings.put("endCaps", "butt");
		settings.put("linejoins", "round");
		service.setDrawingStroke(wide, settings);
		settings = new Struct();
		// A dash array may mix numbers and numeric strings.
		settings.put("dashArray", Arrays.asList(4, "4"));
		service.setDrawingStroke(dashed, settings);
		for (Object image : new Object[] { thin, wide, dashed })
			service.drawLine(image, 2, 10, 37, 10);
		// The line runs along y = 10, so y = 8 is covered only by the 5-pixel stroke, which spans
		// about 7.5 to 12.5.
		assertEquals(0xFFFFFF, rgb(thin, 20, 8));
		assertEquals(0x000000, rgb(wide, 20, 8));
		assertEquals(0x000000, rgb(dashed, 2, 10));
		// Dashes of 4 on and 4 off from x = 2 paint 2 to 5 and leave 6 to 9 blank, so x = 8 stays
		// white.
		assertEquals(0xFFFFFF, rgb(dashed, 8, 10));
		assertTrue(count(dashed, 0) < count(thin, 0));
		final Struct bad = new Struct();
		// An unknown end cap and a negative width are each expected to be refused.
		bad.put("endcaps", "pointed");
		refused(new Runnable() { public void run() { service.setDrawingStroke(canvas(1, 1, "white"), bad); } });
		bad.clear();
		bad.put("width", -1);
		refused(new Runnable() { public void run() { service.setDrawingStroke(canvas(1, 1, "white"), bad); } });
	}

	@Test
	public void axisTransformsMoveDrawing() {
		Object image = canvas(40, 40, "white");
		// After translating by (10, 5), the 4 by 4 rectangle at the origin lands on 10..13 by
		// 5..8.
		service.translateAxis(image, 10, 5);
		service.drawRect(image, 0, 0, 4, 4, true);
		assertEquals(0x000000, rgb(image, 11, 6));
		assertEquals(0xFFFFFF, rgb(image, 1, 1));
		image = canvas(40, 40, "white");
		// A 180-degree turn about (20, 20) maps the pixel square 30..31 by 20..21 to 9..10 by
		// 19..20, hence pixel (9, 19).
		service.rotateAxis(image, 20, 20, 180);
		service.drawPoint(image, 30, 20);
		assertEquals(0x000000, rgb(image, 9, 19));
		image = canvas(40, 40, "white");
		service.translateAxis(image, 20, 0);
		// Translate then rotate 90: (x, y) becomes (20 − y, x), so the rectangle 2..6 by 2..6
		// covers x 14..18 and y 2..6, which holds (16, 4).
		service.rotateAxis(image, 90);
		service.drawRect(image, 2, 2, 4, 4, true);
		assertEquals(0x000000, rgb(image, 16, 4));
		image = canvas(40, 40, "white");
		// A horizontal shear of 1 adds y to x: (0, 20) moves to (20, 20).
		service.shearAxis(image, 1, 0);
		service.drawPoint(image, 0, 20);
		assertEquals(0x000000, rgb(image, 20, 20));
	}

	@Test
	public void drawsShapes() {
		final Object image = canvas(100, 100, "white");
		int black = count(image, 0);
		// Shapes sit in separate 20-pixel cells, in rows at y 0, 20, 40 and 60, so each probe
		// below hits just one shape.
		service.drawRect(image, 0, 0, 10, 10, false);
		service.drawRoundRect(image, 20, 0, 10, 10, 4, 4, true);
		service.draw3DRect(image, 40, 0, 10, 10, true, true);
		service.draw3DRect(image, 60, 0, 10, 10, false, false);
		service.drawOval(image, 0, 20, 10, 10, true);
		service.drawArc(image, 20, 20, 10, 10, 0, 90, true);
		service.drawArc(image, 40, 20, 10, 10, 0, 180, false);
		service.drawLines(image, new int[] { 0, 10, 5 }, new int[] { 40, 40, 50 }, true, true);
		service.drawLines(image, new int[] { 20, 30, 25 }, new int[] { 40, 40, 50 }, false, false);
		service.drawCubicCurve(image, 0, 60, 3, 70, 6, 50, 10, 60);
		service.drawQuadraticCurve(image, 20, 60, 25, 70, 30, 60);
		service.drawPoint(image, 90, 90);
		assertEquals(0x000000, rgb(image, 0, 5));
		assertEquals(0xFFFFFF, rgb(image, 5, 5));
		assertEquals(0x000000, rgb(image, 25, 5));
		// The filled 3D rectangle is only checked to be not white, since its fill shade is not
		// asserted exactly.
		assertNotEquals(0xFFFFFF, rgb(image, 45, 5));
		assertEquals(0xFFFFFF, rgb(image, 65, 5));
		assertEquals(0x000000, rgb(image, 5, 25));
		// Arc angles start at three o'clock and run counter-clockwise, so 0 to 90 fills the
		// upper-right quarter about (25, 25): (27, 23) lies inside it and (23, 27) does not.
		assertEquals(0x000000, rgb(image, 27, 23));
		assertEquals(0xFFFFFF, rgb(image, 23, 27));
		assertEquals(0x000000, rgb(image, 5, 42));
		// The polyline is neither closed nor filled, so (25, 42) inside its outline stays white
		// while (25, 40) on its first segment is black.
		assertEquals(0xFFFFFF, rgb(image, 25, 42));
		assertEquals(0x000000, rgb(image, 25, 40));
		assertEquals(0x000000, rgb(image, 90, 90));
		// A point fills one pixel only.
		assertEquals(0xFFFFFF, rgb(image, 91, 90));
		assertTrue(count(image, 0) > black + 300);
		// Point arrays of unequal length are expected to be refused.
		refused(new Runnable() { public void run() { service.drawLines(image, new int[] { 1, 2 }, new int[] { 1 }, false, false); } });
	}

	@Test
	public void drawsText() {
		final Object image = canvas(200, 60, "white");
		// Null settings draw with defaults; the returned Struct carries the text's width and
		// height.
		Struct plain = service.drawString(image, "Hello", 5, 20, null);
		assertTrue(count(image, 0xFFFFFF) < 200 * 60);
		Struct settings = new Struct();
		settings.put("font", "DejaVu Sans");
		settings.put("Size", 20);
		settings.put("style", "bold");
		settings.put("underline", "yes");
		Struct bold = service.drawString(image, "Hello", 5, 50, settings);
		assertTrue(((Integer)bold.get("width")) > (Integer)plain.get("width"));
		// Struct matches HEIGHT and height alike.
		assertTrue(((Integer)bold.get("HEIGHT")) > (Integer)plain.get("height"));
		// "Hello" has no descenders: only an underline reaches the baseline
		assertEquals(0x000000, rgb(image, 30, 50));
		// The plain text has no underline, so its baseline at (8, 20) stays white.
		assertEquals(0xFFFFFF, rgb(image, 8, 20));
		// Empty text and an unknown style are each expected to be refused.
		refused(new Runnable() { public void run() { service.drawString(image, "", 5, 20, null); } });
		final Struct bad = new Struct();
		bad.put("style", "wavy");
		refused(new Runnable() { public void run() { service.drawString(image, "x", 5, 20, bad); } });
	}
}
