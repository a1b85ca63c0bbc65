package coldfusion.util;

import coldfusion.server.ServiceFactory;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Serves the files under the temp cache folder's CFFileServlet/ at /CFFileServlet/..., and
 * deletes them once they expire.
 */
public class CFFileServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "CFFileServlet cleanup");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Deletes the file once the given number of minutes has passed.
	 */
	public static void submitTaskForCleanup(final File file, int minutes) {
		cleaner.schedule(new Runnable() {
			public void run() {
				file.delete();
			}
		}, minutes, TimeUnit.MINUTES);
	}

	/**
	 * Deletes the files in the folder that are older than the given number of minutes.
	 */
	public static void cleanupTempCache(File folder, int minutes) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		long oldest = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes);
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].lastModified() < oldest)
				files[i].delete();
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo();
		File file = new File(new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), "CFFileServlet"), path == null ? "" : path);
		if (path == null || !file.isFile()) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String type = MimeTypeUtils.guessMimeType(file.getName());
		if (type != null)
			resp.setContentType(type);
		resp.setContentLengthLong(file.length());
		Files.copy(file.toPath(), resp.getOutputStream());
	}
}
