/*
 * Registers a service object under a class name with an OSGi bundle context, and later unregisters
 * it through the returned registration.
 */
package coldfusion.server.felix;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {

	public static ServiceRegistration startBundle(BundleContext context, String bundleName, String serviceClassName, Object service, Dictionary properties) {
		return context.registerService(serviceClassName, service, properties);
	}

	public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
		// A null registration is ignored, so stopping without one does nothing.
		if (registration != null)
			registration.unregister();
	}
}
