/*
 * Holds the Metadata and service registry that Hibernate passes to integrate while building a
 * session factory, so that callers can read them afterwards through the getters. Both stay null
 * until integrate runs and go back to null on disintegrate.
 */
package coldfusion.orm.hibernate;

import org.hibernate.boot.Metadata;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * Integrator that captures the Metadata and ServiceRegistry handed to it
 * when Hibernate builds a SessionFactory.
 */
public class MetadataExtractorIntegrator implements Integrator {
	private Metadata metadata = null;
	private ServiceRegistry serviceRegistry = null;

	public Metadata getMetadata() {
		return metadata;
	}
	
	public ServiceRegistry getServiceRegistry() {
		return serviceRegistry;
	}

	@Override
	public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
		this.metadata = metadata;
		this.serviceRegistry = serviceRegistry;
	}

	@Override
	public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
		// Because of this clearing, the getters return null once Hibernate has disintegrated this
		// integrator from the session factory.
		this.metadata = null;
		this.serviceRegistry = null;
	}

}
