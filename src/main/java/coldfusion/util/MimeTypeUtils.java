package coldfusion.util;

import java.net.URLConnection;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class MimeTypeUtils {

	/**
	 * The MIME type for the file name's extension, or null when it is unknown.
	 */
	public static String guessMimeType(String path) {
		String suffix = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(suffix);
		if (readers.hasNext()) {
			String[] types = readers.next().getOriginatingProvider().getMIMETypes();
			if (types != null && types.length > 0)
				return types[0];
		}
		return URLConnection.guessContentTypeFromName(path);
	}
}
