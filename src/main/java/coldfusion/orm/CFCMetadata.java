package coldfusion.orm;

import java.util.Collection;
import java.util.List;

/**
 * Mapping facts about one persistent component. Field names may be given in any case.
 */
public interface CFCMetadata {

    /**
     * The mapped properties stored in columns of the entity, without the key fields, collections
     * and associations.
     */
    Collection<String> getColumnPropertyNames();

    /**
     * The key field names, or null when the entity has no identifier property.
     */
    List<String> getPKFieldNames();

    /**
     * The Java class of the property's values, or null for an unknown property.
     */
    Class getPropertyType(String fieldName);
}
