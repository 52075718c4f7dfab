package coldfusion.orm;

/**
 * The ORM state of one application: its entity mappings and session factories. Implementations
 * are used as map keys with identity equality.
 */
public interface ORMConfiguration {

    /**
     * Metadata of the entity mapped for the component, or null when the component is not mapped.
     */
    CFCMetadata getCFCMetadata(String cfcName);

    /**
     * The component name of an entity, or null for an unknown entity.
     */
    String getCFCName(String entityName);

    /**
     * The session factory of the default datasource.
     */
    Object getSessionFactory();

    Object getSessionFactory(String datasource);
}
