package coldfusion.orm;

import coldfusion.runtime.ApplicationException;

/**
 * Thrown when a component has no entity mapping in the current ORM configuration. The name may be
 * null when the object is not a component.
 */
public class EntityMappingNotFoundException extends ApplicationException {
    public String cfcName;

    public EntityMappingNotFoundException(String cfcName) {
        this.cfcName = cfcName;
    }
}
