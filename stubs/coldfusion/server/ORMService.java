// Stand-in for the host application server's ORMService: the interface the host calls for every
// ORM function; the plug-in registers its implementation in the OSGi service registry.
package coldfusion.server;

import java.util.List;
import java.util.Map;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.ImplicitUDFMethod;
import coldfusion.sql.QueryTable;
import coldfusion.util.Key;

public interface ORMService {
	void init();

	boolean isInstanceOfCFCObjectProxy(Object obj);

	Object getTargetCFCObjectProxy(Object obj);

	Object getPersistentTemplateProxy();

	boolean isInstanceOfPersistentTemplateProxy(Object obj);

	boolean cfcEquals(Object cfc, Object other);

	Object getSearchManager();

	Object entityLoadByPK(String entityName, Object id);

	List entityLoad(String entityName);

	List entityLoad(String entityName, Object idOrFilter);

	Object entityLoad(String entityName, Object idOrFilter, Object orderByOrUniqueOrOptions);

	Object entityLoad(String entityName, Object filter, String orderBy, Map options);

	List entityLoadByExample(Object example);

	Object entityLoadByExample(Object example, boolean unique);

	Object entityLoadByExample(Object example, boolean unique, String option);

	void entitySave(Object entity, boolean forceInsert);

	void entityDelete(Object entity);

	Object getSession();

	Object getSession(String datasource);

	void closeSession();

	void closeAllSessions();

	void closeSession(String datasource);

	void closeSession(Object session);

	void flushSession();

	void flushSession(String datasource);

	void flushAllSessions();

	void flushSession(Object session);

	void clearSession();

	void clearSession(String datasource);

	void entityReload(Object entity);

	Object executeQuery(String hql);

	Object executeQuery(String hql, Object paramsOrUnique);

	Object executeQuery(String hql, Object paramsOrUnique, Object uniqueOrOptions);

	Object executeQuery(String hql, Object params, boolean unique, Map queryOptions);

	Object _executeQuery(String hql, Object params, boolean unique, Map queryOptions);

	Object getTypedValue(Object value, Class type);

	Object getTypedList(List list, Class type);

	void reloadORM();

	void evictEntity(String entityName);

	void evictEntity(String entityName, Object id);

	void evictCollection(String entityName, String collection);

	void evictCollection(String entityName, String collection, Object id);

	void evictQueries();

	void evictQueries(String cacheName);

	void evictQueries(String cacheName, String datasource);

	Object entityMerge(Object entity);

	Object getSessionFactory();

	Object getSessionFactory(String datasource);

	String getCFCName(String entityName);

	Object entityNew(String entityName);

	Object entityNew(String entityName, Map properties);

	Object entityNew(String entityName, Map properties, boolean ignoreExtra);

	QueryTable entityToQuery(Object entity);

	QueryTable entityToQuery(Object entity, String entityName);

	Map<Key, ImplicitUDFMethod> setImplicitMethods(String fieldType, AttributeCollection attributes, String propertyName,
			String filePath, Map<Key, ImplicitUDFMethod> implicitMethods);
}
