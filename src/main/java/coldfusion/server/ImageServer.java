package coldfusion.server;

import coldfusion.image.ImageServiceActivator;
import coldfusion.util.CFFileServlet;

import jakarta.servlet.ServletContainerInitializer;
import jakarta.servlet.ServletContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts an OSGi framework with the image bundle, which loads its classes from the class path,
 * and a web container whose pages reach the framework through the servlet context.
 */
public class ImageServer {

	public static Framework startFramework(File storage) throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
		// The web container sets the JVM's one URL stream handler factory.
		config.put("felix.service.urlhandlers", "false");
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();

		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "image");
		attributes.putValue(Constants.BUNDLE_ACTIVATOR, ImageServiceActivator.class.getName());
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		framework.getBundleContext().installBundle("image", new ByteArrayInputStream(jar.toByteArray())).start();
		return framework;
	}

	/**
	 * Serves the web folder at the root context on the port (0 for a free one), with the file
	 * servlet at /CFFileServlet/*.
	 */
	public static Tomcat startWeb(final BundleContext context, int port, File webFolder) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("image-tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		Context webapp = tomcat.addWebapp("", webFolder.getAbsolutePath());
		webapp.setParentClassLoader(ImageServer.class.getClassLoader());
		webapp.addServletContainerInitializer(new ServletContainerInitializer() {
			public void onStartup(Set<Class<?>> classes, ServletContext servletContext) {
				// A fresh tag handler for each use: ImageTag keeps values it computes in its fields.
				servletContext.getServletRegistration("jsp").setInitParameter("enablePooling", "false");
				servletContext.setAttribute("osgi-bundlecontext", context);
				servletContext.addServlet("CFFileServlet", new CFFileServlet()).addMapping("/CFFileServlet/*");
			}
		}, null);
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		final Framework framework = startFramework(new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), "image-felix-cache"));
		final Tomcat tomcat = startWeb(framework.getBundleContext(), Integer.getInteger("coldfusion.http.port", 8500).intValue(), new File(System.getProperty("coldfusion.webroot", "src/main/webapp")));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					tomcat.stop();
					framework.stop();
					framework.waitForStop(10000);
				}
				catch (Exception e) {
				}
			}
		});
		System.out.println("Image service started; pages at http://localhost:" + tomcat.getConnector().getLocalPort() + "/");
		framework.waitForStop(0);
	}
}
