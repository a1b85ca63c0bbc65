package coldfusion.server;

import coldfusion.image.ImageServiceActivator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts an OSGi framework with the image bundle, which loads its classes from the class path.
 */
public class ImageServer {

	public static Framework startFramework(File storage) throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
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

	public static void main(String[] args) throws Exception {
		final Framework framework = startFramework(new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), "image-felix-cache"));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					framework.stop();
					framework.waitForStop(10000);
				}
				catch (Exception e) {
				}
			}
		});
		System.out.println("Image service started");
		framework.waitForStop(0);
	}
}
