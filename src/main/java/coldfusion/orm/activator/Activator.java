/*
 * Starts and stops the ORM service as an OSGi bundle. start registers an ORMServiceImpl under the
 * ORMService interface name. stop removes the request event listener from the default provider,
 * then hands the saved registration to FelixUtil to stop the bundle.
 */
package coldfusion.orm.activator;

import coldfusion.orm.ORMProvider;
import coldfusion.orm.ORMServiceImpl;
import coldfusion.orm.hibernate.HibernateProvider;
import coldfusion.server.ORMService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    private ServiceRegistration serviceReg;

    public void start(BundleContext context) {
        try {
            // If registration throws, only the stack trace is printed, and serviceReg stays null
            // when stop later passes it on.
            serviceReg = context.registerService(ORMService.class.getName(),new ORMServiceImpl(), null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void stop(BundleContext context) {
    	// The cast requires the default provider to be a HibernateProvider; anything else throws
    	// ClassCastException before the bundle is stopped.
    	HibernateProvider hb = (HibernateProvider) ORMProvider.getDefault();
    	hb.removeRequestEventListener();
    	FelixUtil.stopBundle("orm", context, serviceReg);
    }
}
