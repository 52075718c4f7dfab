/*
 * Implements the ORM service by forwarding almost every call unchanged to static ORMUtils methods,
 * so the class keeps no state of its own. Interface parameters typed as Object are cast to
 * CFCObjectProxy, PersistentTemplateProxy or a Hibernate Session before delegation, so callers
 * must pass those types. The one method with its own logic, setImplicitMethods, builds generated
 * relation accessors for a persistent property and registers them in a map the caller supplies,
 * keyed by method name.
 */
package coldfusion.orm;

import coldfusion.orm.hibernate.CFCObjectProxy;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.ImplicitUDFMethod;
import coldfusion.server.ORMService;
import coldfusion.sql.QueryTable;
import coldfusion.util.Key;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class ORMServiceImpl implements ORMService {

	@Override
	public void init() {
		ORMProvider.init();
	}

	@Override
	public boolean isInstanceOfCFCObjectProxy(Object objectProxy) {
		// instanceof is false for null, so a null argument yields false rather than an exception.
		if( objectProxy instanceof CFCObjectProxy) {
			return true;
		}
		return false;
	}

	@Override
	public Object getTargetCFCObjectProxy(Object cfObjectProxy) {
		// Precondition: the argument must be a CFCObjectProxy, which isInstanceOfCFCObjectProxy
		// can check first; any other type throws ClassCastException and null throws
		// NullPointerException.
		return ((CFCObjectProxy)cfObjectProxy).getTarget();
	}

	@Override
	public Object getPersistentTemplateProxy() {
		// A fresh proxy is built on every call; nothing is cached or shared between callers here.
		return new PersistentTemplateProxy();
	}

	@Override
	public boolean isInstanceOfPersistentTemplateProxy(Object templateProxy) {
		// As with the CFC proxy check, null yields false instead of failing.
		if( templateProxy instanceof PersistentTemplateProxy) {
			return true;
		}
		return false;
	}

	@Override
	public boolean cfcEquals(Object templateProxy, Object other) {
		// The first argument must be a PersistentTemplateProxy or the cast throws; the comparison
		// itself is done by that proxy.
		return ((PersistentTemplateProxy)templateProxy).cfcEquals(other);
	}

	@Override
	public Object getSearchManager() {
		return ORMUtils.getSearchManager();
	}

	@Override
	public Object entityLoadByPK(String componentName, Object id) {
		return ORMUtils.entityLoadByPK( componentName, id);
	}

	@Override
	public List entityLoad(String componentName) {
		return ORMUtils.entityLoad( componentName);
	}

	@Override
	public List entityLoad(String componentName, Object idOrFilter) {
		return ORMUtils.entityLoad( componentName, idOrFilter);
	}

	@Override
	public Object entityLoad(String componentName, Object idOrNameVsValue, Object orderByOrUniqueOrOptions) {
	    // The third argument is passed through untyped, so deciding whether it is an order-by, a
	    // unique flag or an options map is left entirely to ORMUtils.
	    return ORMUtils.entityLoad( componentName, idOrNameVsValue, orderByOrUniqueOrOptions );
	}

	@Override
	public Object entityLoad(String componentName, Object idOrNameVsValue, String orderByOrUnique, Map options) {
		return ORMUtils.entityLoad(componentName,idOrNameVsValue,orderByOrUnique,options);
	}

	@Override
	public List entityLoadByExample(Object obj) {
		return ORMUtils.entityLoadByExample( obj);
	}

	@Override
	public Object entityLoadByExample(Object obj, boolean unique) {
		return ORMUtils.entityLoadByExample(obj,unique);
	}

	@Override
	public Object entityLoadByExample(Object obj, boolean unique, String option) {
		return ORMUtils.entityLoadByExample( obj, unique, option);
	}

	@Override
	public void entitySave(Object obj, boolean insert) {
		ORMUtils.entitySave(obj, insert);
	}

	@Override
	public void entityDelete(Object obj) {
		ORMUtils.entityDelete(obj);
	}

	@Override
	public Object getSession() {
		return ORMUtils.getSession();
	}

	@Override
	public Object getSession(String datasource) {
		return ORMUtils.getSession(datasource);
	}

	@Override
	public void closeSession() {
		ORMUtils.closeSession();
	}

	@Override
	public void closeAllSessions() {
		ORMUtils.closeAllSessions();
	}

	@Override
	public void closeSession(String datasource) {
		ORMUtils.closeSession(datasource);
	}

	@Override
	public void closeSession(Object session) {
		// The cast means a non-Session object fails here with ClassCastException before ORMUtils
		// is reached.
		ORMUtils.closeSession((Session)session);
	}

	@Override
	public void flushSession() {
		ORMUtils.flushSession();
	}

	@Override
	public void flushSession(String datasource) {
		ORMUtils.flushSession(datasource);
	}

	@Override
	public void flushAllSessions() {
		ORMUtils.flushAllSessions();
	}

	@Override
	public void flushSession(Object session) {
		// Same cast precondition as closeSession(Object): only a Hibernate Session is accepted.
		ORMUtils.flushSession((Session)session);
	}

	@Override
	public void clearSession() {
		ORMUtils.clearSession();
	}

	@Override
	public void clearSession(String datasource) {
		ORMUtils.clearSession(datasource);
	}

	@Override
	public void entityReload(Object obj) {
		ORMUtils.entityReload(obj);
	}

	@Override
	public Object executeQuery(String queryString) {
		return ORMUtils.executeQuery(queryString);
	}

	@Override
	public Object executeQuery(String hql, Object paramsOrUnique) {
		return ORMUtils.executeQuery(hql,paramsOrUnique);
	}

	@Override
	public Object executeQuery(String hql, Object paramsOrUnique, Object uniqueOrQueryOptions) {
		return ORMUtils.executeQuery(hql, paramsOrUnique, uniqueOrQueryOptions);
	}

	@Override
	public Object executeQuery(String hql, Object params, boolean unique, Map queryOptions) {
		return ORMUtils.executeQuery(hql,params,unique,queryOptions);
	}

	@Override
	public Object _executeQuery(String hql, Object params, boolean unique, Map queryOptions) {
		// Takes the same arguments as the four-argument executeQuery but forwards to a separate
		// ORMUtils entry point.
		return ORMUtils._executeQuery(hql,params,unique,queryOptions);
	}

	@Override
	public Object getTypedValue(Object obj, Class typeClass) {
		return ORMUtils.getTypedValue(obj,typeClass);
	}

	@Override
	public Object getTypedList(List list, Class type) {
		return ORMUtils.getTypedList(list,type);
	}

	@Override
	public void reloadORM() {
		ORMUtils.reloadORM();
	}

	@Override
	public void evictEntity(String componentName) {
		ORMUtils.evictEntity(componentName);
	}

	@Override
	public void evictEntity(String componentName, Object id) {
		ORMUtils.evictEntity(componentName,id);
	}

	@Override
	public void evictCollection(String componentName, String relationName) {
		ORMUtils.evictCollection(componentName,relationName);
	}

	@Override
	public void evictCollection(String componentName, String relationName, Object id) {
		ORMUtils.evictCollection(componentName,relationName,id);
	}

	@Override
	public void evictQueries() {
		ORMUtils.evictQueries();
	}

	@Override
	public void evictQueries(String cacheName) {
		ORMUtils.evictQueries(cacheName);
	}

	@Override
	public void evictQueries(String cacheName, String datasource) {
		ORMUtils.evictQueries(cacheName,datasource);
	}

	@Override
	public Object entityMerge(Object obj) {
		return ORMUtils.entityMerge(obj);
	}

	@Override
	public Object getSessionFactory() {
		return ORMUtils.getSessionFactory();
	}

	@Override
	public Object getSessionFactory(String datasource) {
		return ORMUtils.getSessionFactory(datasource);
	}

	@Override
	public String getCFCName(String entityName) {
		return ORMUtils.getCFCName(entityName);
	}

	@Override
	public Object entityNew(String entityName) {
		return ORMUtils.entityNew(entityName);
	}

	@Override
	public Object entityNew(String entityName, Map properties) {
		return ORMUtils.entityNew(entityName,properties);
	}

	@Override
	public Object entityNew(String entityName, Map properties, boolean ignoreExtra) {
		return ORMUtils.entityNew(entityName,properties,ignoreExtra);
	}

	@Override
	public QueryTable entityToQuery(Object obj) {
		return ORMUtils.entityToQuery(obj);
	}

	@Override
	public QueryTable entityToQuery(Object entity, String entityName) {
		return ORMUtils.entityToQuery(entity, entityName);
	}

	/**
	 * Mutates and returns the same map it was given. Each method is stored under Key.getInstance
	 * of its generated name, so an existing entry with the same name is replaced. Field types
	 * other than the four relation kinds leave the map untouched, and a null fieldType throws
	 * NullPointerException on the first comparison.
	 */
	@Override
	public Map<Key, ImplicitUDFMethod> setImplicitMethods(String fieldType, AttributeCollection attr,	String attribName, String filepath, Map<Key, ImplicitUDFMethod> implicitMethods) {

		// Comparison ignores case, so "One-To-Many" is treated the same as "one-to-many".
		if (fieldType.equalsIgnoreCase("one-to-many") || fieldType.equalsIgnoreCase("many-to-many")) {
			String targetCFC = (String) attr.get("cfc");
			// singularName may be absent; it is passed through as null and naming is left to
			// ImplicitRelationUDF.
			String singularName = (String) attr.get("singularName");
			String collectionType = (String) attr.get(Key.TYPE);
			// Only a type of "struct", in any case, selects struct collections; a missing type or
			// any other value, such as "array", gives COLLECTION_ARRAY.
			int colType = ("struct".equalsIgnoreCase(collectionType)) ? ImplicitRelationUDF.COLLECTION_STRUCT : ImplicitRelationUDF.COLLECTION_ARRAY;
			String structKeyType = (String) attr.get("structKeyType");
			// Struct keys default to "string" when structKeyType is not given; the value is passed
			// even for array collections.
			structKeyType = (structKeyType == null) ? "string" : structKeyType;

			// The add, remove and has methods share every argument except the operation constant,
			// so all three target the same property and collection shape.
			ImplicitRelationUDF addMeth = new ImplicitRelationUDF(attribName, singularName, targetCFC, ImplicitRelationUDF.ADD, colType, structKeyType, filepath);
			implicitMethods.put(Key.getInstance(addMeth.getName()), addMeth);

			ImplicitRelationUDF removeMeth = new ImplicitRelationUDF(attribName, singularName, targetCFC, ImplicitRelationUDF.REMOVE, colType, structKeyType, filepath);
			implicitMethods.put(Key.getInstance(removeMeth.getName()), removeMeth);

			ImplicitRelationUDF hasMeth = new ImplicitRelationUDF(attribName, singularName, targetCFC, ImplicitRelationUDF.HAS, colType, structKeyType, filepath);
			implicitMethods.put(Key.getInstance(hasMeth.getName()), hasMeth);

		} else if (fieldType.equalsIgnoreCase("one-to-one") || fieldType.equalsIgnoreCase("many-to-one")) {
			// Single-valued relations get only the "has" method. Add and remove are
			// generated only for collections.
			String targetCFC = (String) attr.get("cfc");

			// The shorter constructor omits singular name, collection type and key type, as these
			// apply only to collections.
			ImplicitRelationUDF hasMeth = new ImplicitRelationUDF(attribName, targetCFC, ImplicitRelationUDF.HAS, filepath);
			implicitMethods.put(Key.getInstance(hasMeth.getName()), hasMeth);
		}

		return implicitMethods;
	}
}
