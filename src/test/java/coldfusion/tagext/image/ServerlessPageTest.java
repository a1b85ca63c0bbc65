/*
 * Checks that writetobrowser inlines images as base64 data URIs, for a file given by absolute
 * path, for one given by relative path, and for an image variable converted to JPEG.
 */
package coldfusion.tagext.image;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Runs with AWS_LAMBDA_FUNCTION_NAME set (see the pom).
 */
public class ServerlessPageTest extends PageTestBase {

	@Test
	public void writesSourceAsDataUri() throws Exception {
		File source = new File(web, "s.png");
		// The 6×4 PNG is written into the web folder, so the page can reach it by absolute path
		// and by the plain name relative to itself.
		ImageIO.write(service.getBufferedImage(canvas(6, 4, "red")), "png", source);
		String html = page("serverless.jsp", "<cf:image action=\"writetobrowser\" source=\"" + source.getPath() + "\" width=\"6\"/>");
		assertTrue(html, html.startsWith("<img src=\"data:image/png;base64,iVBOR"));
		assertTrue(html, html.endsWith(" width=\"6\" alt=\"\" />"));
		html = page("loaded.jsp", "<cf:image action=\"read\" source=\"s.png\" name=\"pic\"/><cf:image action=\"writetobrowser\" source=\"s.png\"/>"
				+ "<cf:image action=\"writetobrowser\" source=\"${pic}\" format=\"jpg\"/>");
		// iVBOR and /9j/ begin the base64 of the PNG and JPEG signatures, so this checks each
		// image's real format in order; (?s) lets .* span line breaks.
		assertTrue(html, html.matches("(?s)<img src=\"data:image/png;base64,iVBOR.*<img src=\"data:image/jpeg;base64,/9j/.*"));
	}
}
