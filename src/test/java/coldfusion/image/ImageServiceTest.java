/*
 * Covers the image service end to end. It checks bundle registration and supported formats, and
 * reading from files, URLs, bytes, buffered images and base64, including CMYK JPEGs. It also
 * checks writing by extension with metadata and overwrite rules, info structs, EXIF and IPTC
 * lookups, and captchas. Test files go to the per-test temporary folder, and open handles are
 * counted through /proc to catch streams left open.
 */
package coldfusion.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.image.core.ImageExceptions;
import coldfusion.runtime.Struct;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.server.ImageServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

public class ImageServiceTest extends ImageServiceTestBase {

	/**
	 * Writes a solid blue canvas of the given size as a PNG and returns the file.
	 */
	private File png(String name, int width, int height) throws Exception {
		File file = file(name);
		ImageIO.write(service.getBufferedImage(canvas(width, height, "blue")), "png", file);
		return file;
	}

	/**
	 * Builds a 40x30 red JPEG in memory and adds an EXIF Artist "Tester" losslessly. It then
	 * writes the image to meta.jpg with an IPTC caption "A caption", so the metadata tests have
	 * known values.
	 */
	private File jpegWithMetadata() throws Exception {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageIO.write(service.getBufferedImage(canvas(40, 30, "red")), "jpg", plain);
		TiffOutputSet exif = new TiffOutputSet();
		exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ARTIST, "Tester");
		ByteArrayOutputStream withExif = new ByteArrayOutputStream();
		new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), withExif, exif);
		File file = file("meta.jpg");
		new JpegIptcRewriter().writeIPTC(withExif.toByteArray(), Files.newOutputStream(file.toPath()), new PhotoshopApp13Data(Arrays.asList(new IptcRecord(IptcTypes.CAPTION_ABSTRACT, "A caption")), new ArrayList()));
		return file;
	}

	@Test
	public void bundleRegistersServiceAndPluginsAndStops() throws Exception {
		// A second framework in its own folder leaves the shared service untouched when one of its
		// bundles stops below.
		Framework own = ImageServer.startFramework(tmp.newFolder());
		assertTrue(lookup(own.getBundleContext()) != null);
		String readable = service.getReadableFormats(), writable = service.getWriteableFormats();
		for (String format : new String[] { "WEBP", "TIFF", "BMP", "PNM", "WBMP", "JPEG2000" }) {
			assertTrue(format, readable.contains(format));
			assertTrue(format, writable.contains(format));
		}
		// After the bundle at index 1 stops, no ImageService reference remains, so lookup returns
		// null.
		own.getBundleContext().getBundles()[1].stop();
		assertNull(lookup(own.getBundleContext()));
		own.stop();
	}

	@Test
	public void readsAndCreatesFromEverySource() throws Exception {
		File file = png("a.png", 30, 20);
		// Open files under the temp directory's imageio folder are counted before reading. The
		// count must not rise, so no source may leave such a file open.
		String cache = new File(System.getProperty("java.io.tmpdir"), "imageio").getPath();
		int cached = openFiles(cache);
		assertEquals(30, service.getWidth(service.imageRead(file.getPath(), null)));
		assertEquals(20, service.getHeight(service.newImage(file.toURI().toURL().toString(), null)));
		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals(30, service.getWidth(service.newImage(bytes, null)));
		BufferedImage buffered = new BufferedImage(5, 6, BufferedImage.TYPE_INT_RGB);
		assertEquals(6, service.getHeight(service.newImage(buffered, null)));
		assertEquals(5, service.getWidth(service.newImage(new JavaProxy(buffered), null)));
		assertTrue(openFiles(cache) <= cached);

		Object original = service.imageRead(file.getPath(), null);
		// newImage copies the image: painting the copy red leaves the original blue.
		Object copy = service.newImage(original, null);
		service.getBufferedImage(copy).setRGB(0, 0, 0xFF0000);
		assertEquals(0x0000FF, rgb(original, 0, 0));

		Object created = service.imageNew("", 7, 8, "argb", "#00FF00");
		assertEquals(0x00FF00, rgb(created, 3, 3));
		assertEquals(255, alpha(created, 3, 3));
		// Type names ignore case, so "GrayScale" gives TYPE_BYTE_GRAY, while "cmyk" is refused.
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, service.getBufferedImage(service.imageNew(null, 4, 4, "GrayScale")).getType());
		try {
			service.imageNew("", 4, 4, "cmyk");
			fail();
		}
		catch (ImageExceptions.InvalidArgumentException e) {
		}

		assertEquals(30, service.getWidth(service.readBase64("data:image/png;base64," + Base64.getEncoder().encodeToString(bytes))));
		Object converted = service.convertImage(Base64.getEncoder().encodeToString(bytes), true, null);
		assertTrue(service.isImage(converted));
		// convertImage returns a new object even from an image, whereas castImage returns the same
		// one.
		assertNotSame(original, service.convertImage(original, false, null));
		assertSame(original, service.castImage(original));
		assertTrue(service.isImageFile(file.getPath(), null));
		File text = file("a.txt");
		Files.write(text.toPath(), "not an image".getBytes());
		// A non-image file and a missing file both give false rather than an error.
		assertFalse(service.isImageFile(text.getPath(), null));
		assertFalse(service.isImageFile(file("missing.png").getPath(), null));
	}

	@Test
	public void readsCmykJpegAsRgb() throws Exception {
		// Red in inverted CMYK samples, as Adobe writes them
		WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 16, 16, 4, null);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++)
				raster.setPixel(x, y, new int[] { 255, 0, 0, 255 });
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(jpeg);
		writer.setOutput(out);
		writer.write(new IIOImage(raster, null, null));
		out.close();
		byte[] plain = jpeg.toByteArray();
		// An Adobe marker with transform 1, which Java's reader rejects as "Unsupported Image Type"
		byte[] adobe = new byte[plain.length + 16];
		// Keeps the first two bytes, inserts the 16-byte segment, then appends the rest, so the
		// segment sits right after the stream start.
		System.arraycopy(plain, 0, adobe, 0, 2);
		System.arraycopy(new byte[] { (byte)0xFF, (byte)0xEE, 0, 14, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, 1 }, 0, adobe, 2, 16);
		System.arraycopy(plain, 2, adobe, 18, plain.length - 2);
		// Both streams must load as TYPE_INT_RGB, with red above 230 and green and blue below 25.
		for (byte[] data : new byte[][] { plain, adobe }) {
			File file = file("cmyk.jpg");
			Files.write(file.toPath(), data);
			BufferedImage image = service.getBufferedImage(service.imageRead(file.getPath(), null));
			int rgb = image.getRGB(8, 8) & 0xFFFFFF;
			assertEquals(BufferedImage.TYPE_INT_RGB, image.getType());
			assertTrue(Integer.toHexString(rgb), (rgb >> 16) > 230 && (rgb >> 8 & 0xFF) < 25 && (rgb & 0xFF) < 25);
		}
	}

	@Test
	public void writesByExtension() throws Exception {
		Object image = canvas(20, 10, "red");
		// The format follows the extension. Masking with 0xF0F0F0 keeps only the high nibbles, so
		// lossy formats still match.
		for (String format : new String[] { "png", "gif", "bmp", "tiff", "webp" }) {
			File out = file("out." + format);
			service.write(image, out.getPath(), 0.9f, false, null, false);
			Object back = service.imageRead(out.getPath(), null);
			assertEquals(format, 20, service.getWidth(back));
			assertEquals(format, 0xF00000, rgb(back, 5, 5) & 0xF0F0F0);
		}
		File jpg = file("out.jpg");
		// The last argument permits overwriting. Writing the same path again with it false raises
		// FileOverwriteException.
		service.write(image, jpg.getPath(), 0.5f, false, null, true);
		assertEquals(10, service.getHeight(service.imageRead(jpg.getPath(), null)));
		try {
			service.write(image, jpg.getPath(), 0.5f, false, null, false);
			fail();
		}
		catch (ImageExceptions.FileOverwriteException e) {
		}

		Object withExif = service.imageRead(jpegWithMetadata().getPath(), null);
		File copy = file("copy.jpg");
		// With the fourth argument true, EXIF survives the copy to both JPEG and TIFF, and no
		// handle on the TIFF stays open.
		service.write(withExif, copy.getPath(), 0.8f, true, null, false);
		assertEquals("Tester", service.getExifTag(service.imageRead(copy.getPath(), null), "Artist", null));
		File tiff = file("copy.tiff");
		service.write(withExif, tiff.getPath(), 0.8f, true, null, false);
		assertEquals("Tester", service.getExifTag(service.imageRead(tiff.getPath(), null), "Artist", null));
		assertEquals(0, openFiles(tiff.getPath()));
		// A fully transparent copy gets a blue square pasted in. Saved as JPEG, the transparent
		// part turns white and the square stays blue.
		Object clear = service.makeTranslucent(withExif, 100);
		service.paste(clear, canvas(5, 5, "blue"), 0, 0);
		File flat = file("flat.jpg");
		service.write(clear, flat.getPath(), 0.9f, false, null, false);
		Object back = service.imageRead(flat.getPath(), null);
		assertEquals(40, service.getWidth(back));
		assertEquals(0x0000F0, rgb(back, 2, 2) & 0xF0F0F0);
		assertEquals(0xFFFFFF, rgb(back, 30, 20));
		assertTrue(service.getImageBytes(clear).length > 0);

		File base64 = file("b64.txt");
		// With both flags clear, the base64 text reads straight back. With both set, it begins
		// with a JPEG data URL header.
		service.writeBase64(image, base64.getPath(), "png", false, false);
		assertEquals(20, service.getWidth(service.readBase64(new String(Files.readAllBytes(base64.toPath())))));
		service.writeBase64(image, base64.getPath(), "jpg", true, true);
		assertTrue(new String(Files.readAllBytes(base64.toPath())).startsWith("data:image/jpeg;base64,"));
		byte[] bytes = service.getImageBytes(image);
		assertEquals(20, ImageIO.read(new java.io.ByteArrayInputStream(bytes)).getWidth());
	}

	@Test
	public void describesImage() throws Exception {
		File file = png("d.png", 12, 9);
		Object image = service.imageRead(file.getPath(), null);
		// Struct keys ignore case. The PNG from an RGB canvas reports no alpha channel, and
		// "source" holds the path that was read.
		Struct info = service.info(image);
		assertEquals(12, info.get("WIDTH"));
		assertEquals(9, info.get("height"));
		assertEquals(file.getPath(), info.get("source"));
		assertEquals(Boolean.FALSE, ((Map)info.get("colormodel")).get("alpha_channel_support"));
		assertEquals("png", service.getSrcFormat(image));
		assertEquals("jpg", service.getSrcFormat(service.imageRead(jpegWithMetadata().getPath(), null)));
	}

	@Test
	public void readsMetadata() throws Exception {
		Object jpeg = service.imageRead(jpegWithMetadata().getPath(), null);
		// EXIF map keys are lower case, while getExifTag takes the tag name. A missing tag gives
		// an empty string.
		assertEquals("Tester", service.getExifMetadata(jpeg, null).get("artist"));
		assertEquals("Tester", service.getExifTag(jpeg, "Artist", null));
		assertEquals("", service.getExifTag(jpeg, "Model", null));
		assertEquals("A caption", service.getIptcMetadata(jpeg, null).get("Caption/Abstract"));
		assertEquals("A caption", service.getIptcTag(jpeg, "Caption/Abstract", null));
		assertTrue(service.getImageMetadata(jpeg, null).containsKey("Artist"));
		Object png = service.imageRead(png("m.png", 3, 3).getPath(), null);
		// A PNG carries neither EXIF nor IPTC data, so both maps are empty and tags read as "".
		assertTrue(service.getExifMetadata(png, null).isEmpty());
		assertTrue(service.getIptcMetadata(png, null).isEmpty());
		assertEquals("", service.getIptcTag(png, "Caption/Abstract", null));
	}

	@Test(timeout = 60000)
	public void makesCaptchas() {
		for (String difficulty : new String[] { "low", "Medium", "HIGH" }) {
			// Height comes before width: 60, 200 yields a 200x60 image.
			Object captcha = service.createCaptcha(60, 200, "abc12", difficulty, null, 20);
			assertEquals(200, service.getWidth(captcha));
			assertEquals(60, service.getHeight(captcha));
		}
		// Zero sizes let the text set the size: "abc" at size 20 is 66 wide.
		assertEquals(service.getWidth(service.createCaptcha(0, 0, "abc", "low", "DejaVu Sans, DejaVu Serif", 20)), 66);
		// DejaVu has no CJK glyphs
		assertEquals(44, service.getWidth(service.createCaptcha(0, 0, "a\u4e2d", "low", "DejaVu Sans", 20)));
		try {
			service.createCaptcha(60, 200, "abc", "extreme", null, 20);
			fail();
		}
		catch (ImageExceptions.UnsupportedCaptchaDifficultyException e) {
		}
		try {
			service.createCaptcha(60, 200, " ", "low", null, 20);
			fail();
		}
		catch (ImageExceptions.InvalidCaptchaArgumentException e) {
		}
		try {
			// Six characters cannot fit 30 wide at size 20. The refusal message must end with 130.
			service.createCaptcha(60, 30, "abcdef", "low", null, 20);
			fail();
		}
		catch (ImageExceptions.InvalidCaptchaArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("130"));
		}
	}
}
