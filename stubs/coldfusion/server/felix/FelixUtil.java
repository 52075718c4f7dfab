// Stand-in for the host application server's FelixUtil: stops what a bundle registered when the
// bundle stops.
package coldfusion.server.felix;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public final class FelixUtil {
	private FelixUtil() {
	}

	/** Unregisters the bundle's service registration, if there is one and it is still registered. */
	public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
		if (registration != null) {
			try {
				registration.unregister();
			} catch (IllegalStateException alreadyUnregistered) {
				// the framework removed it already
			}
		}
	}
}
