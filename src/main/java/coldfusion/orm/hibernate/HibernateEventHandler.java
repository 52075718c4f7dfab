/*
 * Bridges Hibernate interceptor and event-listener callbacks to ColdFusion event methods. Each
 * callback goes through invokeMethod, which first calls the same-named method on the entity
 * component and then, unless that returned true, the application-level handler component resolved
 * in the constructor. A true result from either becomes the callback's return value. For preInsert
 * and preUpdate, invokeInterceptorMethod then rereads every property from the entity and writes
 * changed values back into Hibernate's state array, so changes made by the handlers are persisted.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.CaseInsensitiveMap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.EmptyInterceptor;
import org.hibernate.HibernateException;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreDeleteEventListener;
import org.hibernate.event.spi.PreLoadEvent;
import org.hibernate.event.spi.PreLoadEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;

/**
 * This class intercepts the Hibernate events like preInsert, PostInsert, PreUpdate etc on one hand and invoke CFC(s) internal
 * methods like postInsert, preInsert etc and also any registered Event listener on the other hand
 */
public class HibernateEventHandler extends EmptyInterceptor implements PostInsertEventListener, PostUpdateEventListener, PreDeleteEventListener, PostDeleteEventListener, PreLoadEventListener, PostLoadEventListener {

	/**
	 * Null when no handler component is configured; then only methods on the entities themselves
	 * run.
	 */
	private TemplateProxy appInterceptor;
	private static String interceptorInterface = "cfide.orm.IEventHandler";

	private static final String PRE_INSERT = "preInsert";
	private static final String POST_INSERT = "postInsert";
	private static final String PRE_DELETE = "preDelete";
	private static final String POST_DELETE = "postDelete";
	private static final String PRE_UPDATE = "preUpdate";
	private static final String POST_UPDATE = "postUpdate";
	private static final String PRE_LOAD = "preLoad";
	private static final String POST_LOAD = "postLoad";
	private static final String PRE_FLUSH = "preFlush";
	private static final String POST_FLUSH = "postFlush";
	/**
	 * Shared empty argument array for entity methods that take no arguments.
	 */
	private final Object[] noArgs = new Object[0];


	/**
	 * The handler name is resolved relative to Application.cfc in the application path, with the
	 * page path pointed at that file during resolution and restored in finally even on failure. A
	 * failed interface check becomes InvalidInterceptorException, and any other failure is wrapped
	 * in InstantiationException. The resolved handler must also implement cfide.orm.IEventHandler.
	 */
	public HibernateEventHandler(String handlerCFC) {
		if (handlerCFC != null) {
			FusionContext context = FusionContext.getCurrent();
			String oldPagePath = context.getPagePath();

			try {
				String applicationPath = context.getApplicationPath();
				File applicationFile = new File(applicationPath, "Application.cfc");
				TemplateProxy appCFCTemplate = TemplateProxyFactory.resolveFile(context.pageContext, applicationFile);

				context.setPagePath(applicationFile.getAbsolutePath());
				appInterceptor = TemplateProxyFactory.resolveName(handlerCFC, appCFCTemplate.page.pageContext);

				// verify interfaces here.
				try {
					appInterceptor.verifyInterfacesImpl(appCFCTemplate.page.pageContext);
				} catch (ApplicationException ae) {
					throw new InvalidInterceptorException(handlerCFC);
				}
			} catch (InvalidInterceptorException iie) {
				throw iie;
			} catch (Throwable th) {
				throw new InstantiationException(handlerCFC, th);
			} finally {
				context.setPagePath(oldPagePath);
			}

			if (!appInterceptor.isInstanceOf(interceptorInterface)) {
				throw new InvalidInterceptorException(handlerCFC);
			}
		}
	}

	/**
	 * The iterator is drained into a List before the call. Because a List is not a
	 * PersistentTemplateProxy, invokeMethod skips the entity step and only the application handler
	 * receives it.
	 */
	public void preFlush(Iterator entities) {
		List dirtyEntities = new ArrayList();
		while (entities.hasNext()) {
			dirtyEntities.add(entities.next());
		}
		invokeMethod(PRE_FLUSH, dirtyEntities, null);
	}

	public void postFlush(Iterator entities) {
		List dirtyEntities = new ArrayList();
		while (entities.hasNext()) {
			dirtyEntities.add(entities.next());
		}
		invokeMethod(POST_FLUSH, dirtyEntities, null);
	}

	/**
	 * Returns true only when the state array was modified, telling Hibernate that the state has
	 * changed.
	 */
	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		return invokeInterceptorMethod(PRE_INSERT, entity, propertyNames, types, state, null);
	}

	/**
	 * The previous state reaches preUpdate as a case-insensitive map from property name to value.
	 */
	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
		return invokeInterceptorMethod(PRE_UPDATE, entity, propertyNames, types, currentState, createMap(propertyNames, previousState));
	}

	public void onPostInsert(PostInsertEvent event) {
		invokeMethod(POST_INSERT, event.getEntity(), null);
	}

	public void onPostUpdate(PostUpdateEvent event) {
		invokeMethod(POST_UPDATE, event.getEntity(), null);
	}

	/**
	 * A true result from either handler is returned to Hibernate, which treats it as a veto of the
	 * delete.
	 */
	public boolean onPreDelete(PreDeleteEvent event) {
		return invokeMethod(PRE_DELETE, event.getEntity(), null);
	}

	public void onPostDelete(PostDeleteEvent event) {
		invokeMethod(POST_DELETE, event.getEntity(), null);
	}

	public void onPreLoad(PreLoadEvent event) {
		invokeMethod(PRE_LOAD, event.getEntity(), null);
	}

	public void onPostLoad(PostLoadEvent event) {
		invokeMethod(POST_LOAD, event.getEntity(), null);
	}

	/**
	 * The handlers' return value is ignored here; only property changes count. For each index i,
	 * the entity's current value is converted to the type's returned class (maps are left alone)
	 * and compared with state[i]. For example, if state[2] is "old" and a handler set the property
	 * to "new", state[2] becomes "new" and the result is true. A null current value against a
	 * non-null old value also counts as a change.
	 */
	private boolean invokeInterceptorMethod(String methodName, Object entity, String[] properties, Type[] types, Object[] state, Map previousState) {
		invokeMethod(methodName, entity, previousState);

		boolean changed = false;
		for (int i = 0; i < properties.length; i++) {
			String property = properties[i];
			Object oldVal = state[i];
			Object currentVal = getPropertyValue(entity, property);
			if (types[i] != null && types[i].getReturnedClass() != Map.class)
				currentVal = ORMUtils.getTypedValue(currentVal, types[i].getReturnedClass());
			if (oldVal != currentVal && (currentVal == null || !currentVal.equals(oldVal))) {
				state[i] = currentVal;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Returns null for anything that is not a persistent component.
	 */
	private Object getPropertyValue(Object entity, String propertyName) {
		if (entity instanceof PersistentTemplateProxy) {
			return ((PersistentTemplateProxy)entity).getProperty(propertyName);
		}
		return null;
	}

	/**
	 * Returns false at once when the entity has no such method and there is no application
	 * handler. A member of the entity counts only if it is a UDFMethod. The remoting flag is
	 * cleared around each call and restored in finally, and any error is wrapped in
	 * HibernateException.
	 */
	private boolean invokeMethod(String methodName, Object entity, Map previousState) {
		Object cfcResult = null;
		Object appCfcResult = null;
		FusionContext context = FusionContext.getCurrent();
		NeoPageContext pageContext = context.pageContext;

		if (entity instanceof PersistentTemplateProxy) {
			PersistentTemplateProxy cfc = (PersistentTemplateProxy) entity;
			Object value = cfc.get(methodName);
			UDFMethod cfcMethod = value instanceof UDFMethod ? (UDFMethod) value : null;

			if (cfcMethod == null && appInterceptor == null) {
				return false;
			}

			boolean oldRemoting = context.setIsRemoting(false);
			try {
				if (cfcMethod != null) {
					if (methodName.equals(PRE_UPDATE)) {
						cfcResult = cfc.invoke(methodName, new Object[]{previousState}, pageContext);
					} else
						cfcResult = cfc.invoke(methodName, noArgs, pageContext);
				}
			} catch (Throwable th) {
				// Wrap any ColdFusion runtime exception in a HibernateException
				throw new HibernateException(th);
			} finally {
				context.setIsRemoting(oldRemoting);
			}
		}

		// The application handler is skipped only when the entity's method returned a value that
		// casts to true.
		if (appInterceptor != null && (cfcResult == null || !Cast._boolean(cfcResult))) {
			boolean oldRemoting = context.setIsRemoting(false);
			try {
				if (methodName.equals(PRE_UPDATE)) {
					appCfcResult = appInterceptor.invoke(methodName, new Object[]{entity, previousState}, pageContext);
				} else
					appCfcResult = appInterceptor.invoke(methodName, new Object[]{entity}, pageContext);
			} catch (Throwable th) {
				// Wrap any ColdFusion runtime exception in a HibernateException
				throw new HibernateException(th);

			} finally {
				context.setIsRemoting(oldRemoting);
			}
		}
		if (cfcResult != null && Cast._boolean(cfcResult)) {
			return true;
		} else
			if (appCfcResult != null && Cast._boolean(appCfcResult)) {
				return true;
			} else
				return false;
	}

	private Map<String, Object> createMap(String[] propertyNames, Object[] state) {
		if (state == null) {
			// With no previous state, an immutable empty map is passed instead of null.
			return Collections.EMPTY_MAP;
		}
		Map<String, Object> map = new CaseInsensitiveMap();
		for (int i = 0; i < propertyNames.length; i++) {
			String name = propertyNames[i];
			map.put(name, state[i]);
		}
		return map;
	}

	public static class InstantiationException extends ApplicationException {
		public String cfc;

		public InstantiationException(String cfc, Throwable th) {
			super(th);
			this.cfc = cfc;
		}
	}

	public static class InvalidInterceptorException extends ApplicationException {
		public String cfc;

		public InvalidInterceptorException(String cfc) {
			this.cfc = cfc;
		}
	}

	/**
	 * Returns false whatever the persister.
	 */
	public boolean requiresPostCommitHanding(EntityPersister entityPersister) {
		return false;
	}
}
