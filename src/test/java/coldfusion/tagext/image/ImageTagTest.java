/*
 * Drives the image tag through rendered JSP pages. Each test checks the page output, files written
 * into the web folder and images served under /CFFileServlet. A fresh 30x20 blue a.png is written
 * before every test, and a failed tag use shows as an "HTTP 500" response.
 */
package coldfusion.tagext.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

public class ImageTagTest extends PageTestBase {

	private File source;

	@Before
	public void writeSource() throws Exception {
		source = new File(web, "a.png");
		ImageIO.write(service.getBufferedImage(canvas(30, 20, "blue")), "png", source);
	}

	private static void assertRefused(String html) {
		assertTrue(html, html.startsWith("HTTP 500"));
	}

	/**
	 * Fetches the src of the page's img tag.
	 */
	private static BufferedImage fetchImg(String html, String folder) throws Exception {
		// The src must lie under the given folder. Its path is turned into a full URL and fetched
		// over HTTP.
		Matcher src = Pattern.compile("<img src=\"(/CFFileServlet/" + folder + "/[^\"]+)\"").matcher(html);
		assertTrue(html, src.find());
		return ImageIO.read(new URL(url(src.group(1))));
	}

	@Test
	public void readsEverySource() throws Exception {
		String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(source.toPath()));
		// Six sources in order: a web-relative path, an absolute path with action read, a URL, an
		// image object, raw bytes, and base64 with isBase64. Each prints one dimension.
		String html = page("read.jsp", "<% pageContext.setAttribute(\"bytes\", java.nio.file.Files.readAllBytes(new java.io.File(\"" + source.getPath() + "\").toPath()));"
				+ " pageContext.setAttribute(\"img\", images.imageRead(\"" + source.getPath() + "\", null)); %>"
				+ "<cf:image source=\"a.png\" name=\"r1\"/><cf:image action=\"read\" source=\"" + source.getPath() + "\" name=\"r2\"/>"
				+ "<cf:image source=\"" + url("/a.png") + "\" name=\"r3\"/><cf:image source=\"${img}\" name=\"r4\"/>"
				+ "<cf:image source=\"${bytes}\" name=\"r5\"/><cf:image source=\"" + base64 + "\" isBase64=\"true\" name=\"r6\"/>"
				+ "${r1.width} ${r2.height} ${r3.width} ${r4.height} ${r5.width} ${r6.height}");
		assertEquals("30 20 30 20 30 20", html);
		// A name starting with a digit and an empty source both fail the page.
		assertRefused(page("badname.jsp", "<cf:image source=\"a.png\" name=\"1abc\"/>"));
		assertRefused(page("nosource.jsp", "<cf:image source=\"\" name=\"x\"/>"));
	}

	@Test
	public void writesAndConverts() throws Exception {
		page("write.jsp", "<cf:image action=\"write\" source=\"a.png\" destination=\"w.jpg\" quality=\"0.5\"/>"
				+ "<cf:image action=\"convert\" source=\"a.png\" destination=\"c.gif\"/>");
		assertEquals(30, ImageIO.read(new File(web, "w.jpg")).getWidth());
		assertEquals(20, ImageIO.read(new File(web, "c.gif")).getHeight());
		// The GIF is confirmed by its leading bytes, read as ISO-8859-1 text.
		assertTrue(new String(Files.readAllBytes(new File(web, "c.gif").toPath()), "ISO-8859-1").startsWith("GIF"));
		// Requesting the page again fails because w.jpg now exists. The page after it writes with
		// overwrite="true".
		assertRefused(get("/write.jsp"));
		page("overwrite.jsp", "<cf:image action=\"write\" source=\"a.png\" destination=\"w.jpg\" overwrite=\"true\"/>");
	}

	@Test
	public void putsInfoInStruct() throws Exception {
		// Struct keys match regardless of case.
		assertEquals("30x20", page("info.jsp", "<cf:image action=\"info\" source=\"a.png\" structname=\"i\"/>${i.width}x${i.HEIGHT}"));
	}

	@Test
	public void resizesBordersAndRotates() throws Exception {
		// An empty height keeps the ratio, so width 15 gives 15x10. A border of 3 makes the width
		// 36, with red at (1,1) and the blue source from (3,3). Rotating by 90 gives 20x30.
		String html = page("ops.jsp", "<cf:image action=\"resize\" source=\"a.png\" width=\"15\" height=\"\" destination=\"r.png\" name=\"r\"/>"
				+ "<cf:image action=\"border\" source=\"a.png\" thickness=\"3\" color=\"red\" destination=\"b.png\"/>"
				+ "<cf:image action=\"rotate\" source=\"a.png\" angle=\"90\" name=\"t\"/>${r.width}x${r.height} ${t.width}x${t.height}");
		assertEquals("15x10 20x30", html);
		assertEquals(15, ImageIO.read(new File(web, "r.png")).getWidth());
		BufferedImage bordered = ImageIO.read(new File(web, "b.png"));
		assertEquals(36, bordered.getWidth());
		assertEquals(0xFF0000, bordered.getRGB(1, 1) & 0xFFFFFF);
		assertEquals(0x0000FF, bordered.getRGB(3, 3) & 0xFFFFFF);
	}

	@Test
	public void writesToBrowser() throws Exception {
		// Collection names come out in lower case, and the collection's src does not replace the
		// served one.
		String html = page("browser.jsp", "<% java.util.Map extras = new java.util.HashMap(); extras.put(\"CLASS\", \"pic\"); extras.put(\"src\", \"x\");"
				+ " pageContext.setAttribute(\"extras\", extras); %>"
				+ "<cf:image action=\"writetobrowser\" source=\"a.png\" format=\"jpg\" height=\"20\" width=\"30\" attributecollection=\"${extras}\"/>");
		assertTrue(html, html.matches("<img src=\"/CFFileServlet/_cf_image/_cfimg-?\\d+\\.jpg\" class=\"pic\" height=\"20\" width=\"30\" alt=\"\" />"));
		assertEquals(30, fetchImg(html, "_cf_image").getWidth());
		// A missing file under the servlet gives 404.
		assertTrue(get("/CFFileServlet/_cf_image/missing.png").startsWith("HTTP 404"));
	}

	@Test
	public void makesCaptchas() throws Exception {
		// Only the named captcha's sizes print, so the output begins "150x50<img src=". The
		// default "abc" captcha is 79 wide both in cap.png and as served from _cf_captcha.
		String html = page("captcha.jsp", "<cf:image action=\"captcha\" text=\"abc\" difficulty=\"low\" destination=\"cap.png\"/>"
				+ "<cf:image action=\"captcha\" text=\"abc\" difficulty=\"medium\" width=\"150\" height=\"50\" name=\"cap\"/>${cap.width}x${cap.height}"
				+ "<cf:image action=\"captcha\" text=\"abc\" difficulty=\"high\" fonts=\"DejaVu Sans, DejaVu Serif\"/>");
		assertTrue(html, html.startsWith("150x50<img src="));
		assertEquals(79, ImageIO.read(new File(web, "cap.png")).getWidth());
		assertEquals(79, fetchImg(html, "_cf_captcha").getWidth());
		// The automatic width follows the text: "ab" is 53 and ten letters give 260.
		assertEquals("53 260", page("sizes.jsp", "<cf:image action=\"captcha\" text=\"ab\" name=\"a\"/>"
				+ "<cf:image action=\"captcha\" text=\"abcdefghij\" name=\"b\"/>${a.width} ${b.width}"));
		// Too narrow a width, blank text, an unknown difficulty and an unknown action each fail
		// the page.
		assertRefused(page("small.jsp", "<cf:image action=\"captcha\" text=\"abcdef\" width=\"10\"/>"));
		assertRefused(page("notext.jsp", "<cf:image action=\"captcha\" text=\" \"/>"));
		assertRefused(page("extreme.jsp", "<cf:image action=\"captcha\" text=\"abc\" difficulty=\"extreme\"/>"));
		assertRefused(page("sparkle.jsp", "<cf:image action=\"sparkle\" source=\"a.png\"/>"));
	}
}
