package coldfusion.orm.hibernate;

import coldfusion.orm.ORMUtils;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.VariableScope;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.property.access.spi.Getter;
import org.hibernate.type.Type;

/**
 * Reads a mapped property straight from the CFC's variables scope (the twin of CFCPropertySetter).
 * No CFC getter function is invoked. Values of simple mapped types are converted to the type's
 * Java class when they are held in another form (for example the string "5" of an integer
 * column), so that Hibernate binds and compares typed values; an empty string of a non-string
 * type counts as null.
 */
public class CFCPropertyGetter implements Getter {
	private final String propertyName;
	private final Type type;
	/** entity name, or the component class name for an embedded component */
	private final String entityName;

	public CFCPropertyGetter(String propertyName, Type type, String entityName) {
		this.propertyName = propertyName;
		this.type = type;
		this.entityName = entityName;
	}

	public Object get(Object owner) throws HibernateException {
		Object value;
		try {
			if (owner instanceof PersistentTemplateProxy) {
				value = ((PersistentTemplateProxy) owner).getProperty(propertyName);
			} else if (owner instanceof TemplateProxy) {
				VariableScope scope = ((TemplateProxy) owner).getVariableScope();
				value = scope == null ? null : scope.get(propertyName);
			} else if (owner instanceof Map) {
				value = ((Map) owner).get(propertyName);
			} else {
				throw new HibernateException("Property : " + propertyName + " of " + entityName
						+ " - not a component instance: " + (owner == null ? "null" : owner.getClass().getName()));
			}
		} catch (HibernateException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new HibernateException("Property : " + propertyName + " of " + entityName + " - " + ex.getMessage(), ex);
		}
		return toMappedType(value);
	}

	/**
	 * Converts a value of a simple type to the type's class. Associations, collections and
	 * components are returned unchanged, and so is a value that cannot be converted (Hibernate
	 * then reports it).
	 */
	private Object toMappedType(Object value) {
		if (value == null || type == null || type.isAssociationType() || type.isComponentType()) {
			return value;
		}
		Class returnType = getReturnType();
		if (returnType == Object.class || returnType.isInstance(value)) {
			return value;
		}
		if (value instanceof String && ((String) value).length() == 0
				&& !CharSequence.class.isAssignableFrom(returnType)) {
			return null;
		}
		try {
			Object converted = ORMUtils.getTypedValue(value, returnType);
			return converted == null ? value : converted;
		} catch (RuntimeException e) {
			return value;
		}
	}

	public Object getForInsert(Object owner, Map mergeMap, SharedSessionContractImplementor session) {
		return get(owner);
	}

	/**
	 * The Java class of the mapped type; Object when the property has no type.
	 */
	public Class getReturnType() {
		return CFCMetadataImpl.getReturnedClass(type);
	}

	/**
	 * No Java member backs the property, so the member accessors report null.
	 */
	public Member getMember() {
		return null;
	}

	public String getMethodName() {
		return null;
	}

	public Method getMethod() {
		return null;
	}
}
