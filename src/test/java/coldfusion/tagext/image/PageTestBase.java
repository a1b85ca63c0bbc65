/*
 * Starts a web container for the subclass's tests on a new temporary folder that holds only the
 * tag library descriptor. Tests then write a JSP into that folder and fetch it over HTTP. Every
 * page is prefixed with HEAD, which declares the cf tag prefix and looks up ImageService from the
 * OSGi bundle context stored as an application attribute. startWeb must run before url, get or
 * page, since they read the static web and tomcat fields; stopWeb stops and destroys the container
 * afterwards.
 */
package coldfusion.tagext.image;

import coldfusion.image.ImageServiceTestBase;
import coldfusion.server.ImageServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Serves pages from a web folder of their own through the launcher's web container.
 */
public abstract class PageTestBase extends ImageServiceTestBase {

	protected static final String HEAD = "<%@ taglib prefix=\"cf\" uri=\"/WEB-INF/image.tld\" %>"
			+ "<%@ page import=\"coldfusion.osgi.services.ImageService, org.osgi.framework.BundleContext\" %>"
			+ "<% BundleContext bc = (BundleContext)application.getAttribute(\"osgi-bundlecontext\");"
			+ " ImageService images = (ImageService)bc.getService(bc.getServiceReference(ImageService.class.getName())); %>";

	protected static File web;
	private static Tomcat tomcat;

	@BeforeClass
	public static void startWeb() throws Exception {
		web = Files.createTempDirectory("web").toFile();
		new File(web, "WEB-INF").mkdir();
		Files.copy(Paths.get("src/main/webapp/WEB-INF/image.tld"), new File(web, "WEB-INF/image.tld").toPath());
		// Port 0 lets the container pick any free port, so url reads the actual port back from the
		// connector.
		tomcat = ImageServer.startWeb(framework.getBundleContext(), 0, web);
	}

	@AfterClass
	public static void stopWeb() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	protected static String url(String path) {
		return "http://localhost:" + tomcat.getConnector().getLocalPort() + path;
	}

	/**
	 * The body, after "HTTP " and the status when that isn't 200.
	 */
	protected static String get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url(path)).openConnection();
		int status = connection.getResponseCode();
		// For a status other than 200, getInputStream throws, so the error stream is read instead;
		// that stream can be null, which gives an empty body. ISO-8859-1 maps every byte to one
		// char, so decoding never fails.
		InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1");
		return status == 200 ? body : "HTTP " + status + "\n" + body;
	}

	protected static String page(String name, String body) throws IOException {
		// Files.write replaces any earlier page of the same name. trim drops the whitespace that
		// the directives in HEAD leave in the output.
		Files.write(new File(web, name).toPath(), (HEAD + body).getBytes("UTF-8"));
		return get("/" + name).trim();
	}
}
