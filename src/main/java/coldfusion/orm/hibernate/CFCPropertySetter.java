/*
 * Lets Hibernate write a mapped property into a persistent component by calling its setProperty.
 * Any failure, including a target of the wrong type, is rethrown as a HibernateException that
 * names the property.
 */
package coldfusion.orm.hibernate;

import coldfusion.orm.PersistentTemplateProxy;

import java.lang.reflect.Method;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.property.access.spi.Setter;

public class CFCPropertySetter implements Setter {
    private String propertyName;
    private String setter;
    
    public CFCPropertySetter(String propertyName) {
        this.propertyName = propertyName;
        // For a property named name, this holds "setName"; set writes through setProperty instead.
        this.setter = "set" + propertyName;
    }

    /**
     * A non-PersistentTemplateProxy target fails the cast; that ClassCastException is wrapped like
     * any other error.
     */
    public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
        try {
            PersistentTemplateProxy proxy = (PersistentTemplateProxy) target;
            proxy.setProperty(propertyName, value);
        } catch (Throwable ex) {
            throw new HibernateException("Property : " + propertyName + " - " + ex.getMessage(), ex);
        }
    }

    /**
     * No Java method backs these properties, so both reflective accessors return null.
     */
    public String getMethodName() {
        return null;
    }

    public Method getMethod() {
        return null;
    }

}
