/*
 * Tells Hibernate how to handle component entities in MAP mode. It supplies per-property getters
 * and setters, an instantiator and a proxy factory. The instantiator creates components through
 * ComponentProxyFactory and runs their init method. Embedded (composite) identifiers are set and
 * read as maps of key field names to values through PersistentTemplateProxy. Entity and component
 * names are mapped both ways through the current configuration, which must be a
 * HibernateConfiguration.
 */
package coldfusion.orm.hibernate;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMProvider;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.hibernate.EntityMode;
import org.hibernate.EntityNameResolver;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.property.access.spi.Getter;
import org.hibernate.property.access.spi.Setter;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.ProxyFactory;
import org.hibernate.tuple.Instantiator;
import org.hibernate.tuple.entity.AbstractEntityTuplizer;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.CompositeType;
import org.hibernate.type.Type;

public class CFCTuplizer extends AbstractEntityTuplizer {

    /**
     * One shared empty argument array is used for every init call.
     */
    private static final Object[] noArgs = new Object[0]; 

    public CFCTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappingInfo) {
        super(entityMetamodel, mappingInfo);
    }

    public EntityMode getEntityMode() {
        return EntityMode.MAP;
    }

    protected Getter buildPropertyGetter(Property mappedProperty, PersistentClass mappedEntity) {
        Type type = null;
        // The type stays null for a property that has no value mapping.
        if (mappedProperty.getValue() != null)
            type = mappedProperty.getType();
        return new CFCPropertyGetter(mappedProperty.getName(), type, mappedEntity.getEntityName());
    }

    protected Setter buildPropertySetter(Property mappedProperty, PersistentClass mappedEntity) {
        return new CFCPropertySetter(mappedProperty.getName());
    }

    protected Instantiator buildInstantiator(PersistentClass mappingInfo) {
        return new CFCinstantiator(mappingInfo);
    }

    public void setIdentifier(Object entity, Serializable id, SharedSessionContractImplementor session) {
        // For an embedded id, the id must be a map, and each entry is written as a property; for
        // example, {orderId=7, lineNo=2} sets both fields. Any other case goes to the base
        // tuplizer.
        if (getEntityMetamodel().getIdentifierProperty().isEmbedded() && entity instanceof PersistentTemplateProxy) {
            PersistentTemplateProxy templateProxy = (PersistentTemplateProxy) entity;
            Map<String, Object> idObj = (Map<String, Object>) id;
            Set<Map.Entry<String, Object>> entries = idObj.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                templateProxy.setProperty(entry.getKey(), entry.getValue());
            }
        } else {
            super.setIdentifier(entity, id, session);
        }

    }

    public Serializable getIdentifier(Object entity, SharedSessionContractImplementor session) {

        // Embedded ids come back as the map built by getIdentifier, or null if the component has
        // no key fields.
        if (getEntityMetamodel().getIdentifierProperty().isEmbedded() && entity instanceof PersistentTemplateProxy) {
            PersistentTemplateProxy templateProxy = (PersistentTemplateProxy) entity;
            return templateProxy.getIdentifier();
        } else {
            return super.getIdentifier(entity, session);
        }
    }

    protected ProxyFactory buildProxyFactory(PersistentClass mappingInfo, Getter idGetter, Setter idSetter) {
        // The id getter and setter are ignored, because proxies are built only from entity name,
        // id and session.
        return new CFCProxyFactory(getEntityName());
    }

    public Class getConcreteProxyClass() {
        // The same class is reported for every entity, because entities are told apart by entity
        // name.
        return PersistentTemplateProxy.class;
    }

    public boolean isInstrumented() {
        return false;
    }

    public Class getMappedClass() {
        return PersistentTemplateProxy.class;
    }

    public EntityNameResolver[] getEntityNameResolvers() {
        return null;
    }

    /**
     * Maps an instance to its entity name through the metadata FULLNAME and the configuration; a
     * non-component yields null.
     */
    public String determineConcreteSubclassEntityName(Object entityInstance, SessionFactoryImplementor factory) {
        if (entityInstance instanceof TemplateProxy) {
            TemplateProxy cfc = (TemplateProxy) entityInstance;
            AttributeCollection metadata = (AttributeCollection) cfc.getMetadata();
            String cfcName = (String) metadata.get(Key.FULLNAME);
            HibernateConfiguration config = (HibernateConfiguration) ORMProvider.getDefault()
                    .getCurrentConfiguration();
            return config.getEntityName(cfcName);
        } else {
            return null;
        }

    }

    protected Instantiator buildInstantiator(EntityMetamodel metamodel, PersistentClass mappingInfo) {
        return new CFCinstantiator(mappingInfo);
    }

    /**
     * Creates component instances for one entity, remembering whether its id is embedded.
     */
    public static class CFCinstantiator implements Instantiator {
        private String entityName;
        private boolean embeddedIdentifier = false;

        public CFCinstantiator(PersistentClass mappingInfo) {
            entityName = mappingInfo.getEntityName();
            embeddedIdentifier = mappingInfo.hasEmbeddedIdentifier();
        }

        public Object instantiate(Serializable id) {
            // An id that is already a component is returned as is, with nothing new created.
            if (id instanceof TemplateProxy)
                return id;
            Object obj = instantiate();
            // For an embedded id map, each key field is copied onto the new instance, so it
            // carries its identity before Hibernate fills in the rest.
            if (embeddedIdentifier && id instanceof Map) {
                Map<String, Object> idObj = (Map<String, Object>) id;
                for (Map.Entry<String, Object> pkField : idObj.entrySet()) {                   
                    if(obj instanceof PersistentTemplateProxy)
                    	((PersistentTemplateProxy)obj).setProperty(pkField.getKey(), pkField.getValue());
                }
            }
            return obj;
        }

        /**
         * Resolves the component name for the entity and builds it with the current request's page
         * context, so a FusionContext must be active.
         */
        public Object instantiate() {
            HibernateConfiguration config = (HibernateConfiguration) ORMProvider.getDefault()
                    .getCurrentConfiguration();
            String cfcName = config.getCFCName(entityName);
            Object obj;
            NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
            try {
                obj = ComponentProxyFactory.getProxy(cfcName, pageContext, null, null);

                if (obj instanceof PersistentTemplateProxy) {
                    TemplateProxy cfc = (TemplateProxy) obj;
                    Map metadata = (Map) cfc.getMetadata();
                    String initMethod = (String) metadata.get("initmethod");
                    // Uses the metadata initmethod if one is set, else "init"; it is invoked with
                    // no arguments, and only if that name resolves to a UDFMethod.
                    initMethod = (initMethod == null) ? "init" : initMethod;
                    if (cfc.get(initMethod) instanceof UDFMethod)
                        cfc.invoke(initMethod, noArgs, pageContext);
                }
            } catch (NeoException ne) {
                // Component runtime errors pass through unchanged; any other failure is wrapped
                // with the component name.
                throw ne;
            } catch (Throwable throwable) {
                throw new CFCInstantiationException(cfcName, throwable);
            }

            // A result that is not a PersistentTemplateProxy is rejected with a cause-less
            // exception.
            if (obj instanceof PersistentTemplateProxy)
                return obj;
            else
                throw new CFCInstantiationException(cfcName, null);
        }

        /**
         * Walks the extends chain until the root WEB-INF.cftags.component, comparing full names
         * case-insensitively. For an entity component models.Animal, an object of models.Dog
         * extending it fails at Dog and then matches at Animal, giving true. A non-component
         * object has no metadata, so it returns false.
         */
        public boolean isInstance(Object object) {
            HibernateConfiguration config = (HibernateConfiguration) ORMProvider.getDefault()
                    .getCurrentConfiguration();
            String cfcName = config.getCFCName(entityName);
            AttributeCollection metadata = null;
            if (object instanceof TemplateProxy) {
                TemplateProxy cfc = (TemplateProxy) object;
                metadata = (AttributeCollection) cfc.getMetadata();
            }
            while (metadata != null && !metadata.get(Key.NAME).equals("WEB-INF.cftags.component")) {
                if (cfcName.equalsIgnoreCase((String) metadata.get(Key.FULLNAME)))
                    return true;
                else
                    metadata = (AttributeCollection) metadata.get(Key.EXTENDS);
            }
            return false;
        }

    }

    /**
     * Gives Hibernate a new CFCObjectProxy for each requested id of this entity.
     */
    public static class CFCProxyFactory implements ProxyFactory {

        private String entityName;

        public CFCProxyFactory(String entityName) {
            this.entityName = entityName;
        }

        public HibernateProxy getProxy(Serializable id, SharedSessionContractImplementor session) throws HibernateException {
            return new CFCObjectProxy(entityName, id, session);
        }

        /**
         * Nothing is prepared here, because each proxy is built only from name, id and session.
         */
        public void postInstantiate(String entityName, Class persistentClass, Set interfaces, Method getIdentifierMethod, Method setIdentifierMethod, CompositeType componentIdType) throws HibernateException {

        }
    }

    public static class CFCInstantiationException extends ApplicationException {
        public String cfcName;

        public CFCInstantiationException(String cfcName, Throwable throwable) {
            super(throwable);
            this.cfcName = cfcName;
        }

        /**
         * The detail is computed once and cached: the "detailException" message is used when there
         * is a root cause, else "detail".
         */
        public String getDetail() {
            if (detail == null) {
                if (rootCause != null)
                    detail = getString(this, "detailException", locale);
                else
                    detail = getString(this, "detail", locale);
            }

            return detail;
        }

    }
}
