package coldfusion.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.io.File;

public class Utils {

	/**
	 * An absolute path is kept; a relative one resolves against the folder of the current page.
	 */
	public static String getFileFullPath(String path, PageContext pageContext, boolean isFile) {
		if (path == null || path.trim().length() == 0 || new File(path).isAbsolute() || pageContext == null)
			return path;
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		File page = new File(pageContext.getServletContext().getRealPath(req.getServletPath()));
		return new File(page.getParentFile(), path).getPath();
	}
}
