/*
 * Plugs ColdFusion components into Hibernate as embedded (component) values. Hibernate asks this
 * tuplizer for per-property getters, setters and an instantiator, and each one is built from the
 * mapping's property name or component class name. Instances are created through
 * ComponentProxyFactory in the current request's page context and must come back as
 * PersistentTemplateProxy, which is also what getMappedClass reports. isInstance walks a
 * component's metadata inheritance chain to match the configured component name.
 */
package coldfusion.orm.hibernate;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.util.Key;

import java.io.Serializable;

import org.hibernate.mapping.Component;
import org.hibernate.mapping.Property;
import org.hibernate.property.access.spi.Getter;
import org.hibernate.property.access.spi.Setter;
import org.hibernate.tuple.Instantiator;
import org.hibernate.tuple.component.AbstractComponentTuplizer;
import org.hibernate.type.Type;

/**
 * This class handles property access to embedded CFC
 */
public class ComponentTuplizer extends AbstractComponentTuplizer {
	private Class componentClass;
	public ComponentTuplizer(Component component) {
		super(component);
	}

	@Override
	protected Getter buildGetter(Component component, Property prop) {
		// The type stays null when the property has no value, so the getter is then built without
		// a type.
		Type type = null;
		if (prop.getValue() != null) {
			type = prop.getType();
		}
		return new CFCPropertyGetter(prop.getName(), type, component.getComponentClassName());
	}

	protected void setComponentClass(Component component) {
		componentClass = PersistentTemplateProxy.class;
	}

	@Override
	protected Instantiator buildInstantiator(Component component) {
		return new ComponentInstantiator(component.getComponentClassName());
	}

	@Override
	protected Setter buildSetter(Component component, Property prop) {
		return new CFCPropertySetter(prop.getName());
	}

	@Override
	public Class getMappedClass() {
		return PersistentTemplateProxy.class;
	}

	public static class ComponentInstantiator implements Instantiator {
		private String cfcName;

		public ComponentInstantiator(String cfcName) {
			this.cfcName = cfcName;
		}

		/**
		 * Needs FusionContext.getCurrent() to be set, so this only works on a thread serving a
		 * ColdFusion request. NeoException is rethrown unchanged so ColdFusion errors keep their
		 * own message; any other throwable is wrapped together with the component name.
		 */
		public Object instantiate() {
			Object obj;
			try {
				obj = ComponentProxyFactory.getProxy(cfcName, FusionContext.getCurrent().pageContext, null, null);
			} catch (NeoException ne) {
				throw ne;
			} catch (Throwable throwable) {
				throw new ComponentInstantiationException(cfcName, throwable);
			}

			// A proxy that is not persistent is rejected with a null cause, and getDetail then
			// picks the plain "detail" message.
			if (obj instanceof PersistentTemplateProxy) {
				return obj;
			}
			throw new ComponentInstantiationException(cfcName, null);
		}

		/**
		 * The id is ignored, so each call returns a fresh, empty instance.
		 */
		public Object instantiate(Serializable id) {
			return instantiate();
		}

		/**
		 * Walks from the object's own metadata up through EXTENDS until the base component or the
		 * end of the chain. For example, with object type a.Child extending a.Parent and cfcName
		 * "A.PARENT", a.Child does not match, the parent's metadata is taken, and a.Parent matches
		 * ignoring case, giving true. A non-TemplateProxy has no metadata and yields false.
		 */
		public boolean isInstance(Object object) {
			AttributeCollection metadata = null;
			if (object instanceof TemplateProxy) {
				TemplateProxy cfc = (TemplateProxy) object;
				metadata = (AttributeCollection) cfc.getMetadata();
			}

			while (metadata != null && !metadata.get(Key.NAME).equals("WEB-INF.cftags.component")) {
				if (cfcName.equalsIgnoreCase((String) metadata.get(Key.FULLNAME))) {
					return true;
				} else {
					metadata = (AttributeCollection) metadata.get(Key.EXTENDS);
				}
			}
			return false;
		}
	}

	public static class ComponentInstantiationException extends NeoException {
		public String cfcName;

		public ComponentInstantiationException(String cfcName, Throwable throwable) {
			super(throwable);
			this.cfcName = cfcName;
		}

		/**
		 * The detail text is resolved once and cached; the message key depends on whether a root
		 * cause was given.
		 */
		public String getDetail() {
			if (detail == null) {
				if (rootCause != null) {
					detail = getString(this, "detailException", locale);
				} else {
					detail = getString(this, "detail", locale);
				}
			}
			return detail;
		}
	}
}
