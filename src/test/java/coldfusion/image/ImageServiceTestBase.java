/*
 * Gives each test class one framework in a fresh temporary folder and stops it after the class,
 * waiting up to ten seconds. Subclasses share its static service and the helpers below.
 */
package coldfusion.image;

import static org.junit.Assert.fail;

import coldfusion.image.core.ImageExceptions;
import coldfusion.osgi.services.ImageService;
import coldfusion.server.ImageServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts the framework with the image bundle and reaches the service as a caller would.
 */
public abstract class ImageServiceTestBase {

	/**
	 * Static, so one framework serves every test of a class. Both fields are set before any test
	 * runs.
	 */
	protected static Framework framework;
	protected static ImageService service;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startFramework() throws Exception {
		framework = ImageServer.startFramework(Files.createTempDirectory("felix").toFile());
		service = (ImageService)lookup(framework.getBundleContext());
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * Returns null once no ImageService is registered, for example after its bundle stops.
	 */
	protected static Object lookup(BundleContext context) {
		return context.getServiceReference(ImageService.class.getName()) == null ? null : context.getService(context.getServiceReference(ImageService.class.getName()));
	}

	protected static Object canvas(int width, int height, String color) {
		return service.imageNew("", width, height, "rgb", color);
	}

	/**
	 * Drops alpha, so colours compare as 0xRRGGBB.
	 */
	protected static int rgb(Object image, int x, int y) {
		return service.getBufferedImage(image).getRGB(x, y) & 0xFFFFFF;
	}

	/**
	 * The unsigned shift keeps alpha in the range 0 to 255.
	 */
	protected static int alpha(Object image, int x, int y) {
		return service.getBufferedImage(image).getRGB(x, y) >>> 24;
	}

	/**
	 * Passes only if an ImageException is thrown. fail's AssertionError is not one, so a call that
	 * returns still fails.
	 */
	protected static void refused(Runnable call) {
		try {
			call.run();
			fail();
		}
		catch (ImageExceptions.ImageException e) {
		}
	}

	protected File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	/**
	 * How many of this process's open files have a path that starts with the prefix (Linux).
	 */
	protected static int openFiles(String prefix) throws IOException {
		int count = 0;
		// Resolves each descriptor link. Links that vanish or can't be read meanwhile are skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(prefix))
					count++;
			}
			catch (IOException e) {
			}
		}
		return count;
	}
}
