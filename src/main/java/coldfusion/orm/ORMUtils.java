/*
 * Exposes entity loading, saving, deletion, HQL queries, cache eviction, session handling and
 * full-text search as static calls, forwarding each one to the current PersistenceManager,
 * HibernateSessionManager or ORMSearchService. Many entry points wrap the forwarded call in
 * RequestMonitorEventProcessor.onFunctionStart and onFunctionEnd with the same label. Loosely
 * typed overloads pass through private underscore helpers, which look at runtime types (Map, List,
 * boolean-like values) to choose the PersistenceManager overload. Calls that need a persistence
 * manager or configuration throw ORMNotConfiguredException when none is current, while search
 * calls return null or do nothing when no search service exists.
 */
package coldfusion.orm;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.orm.hibernate.HibernateSessionManager;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.server.ORMSearchService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.util.RuntimeWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class ORMUtils {

    /**
     * Key read from a queryOptions map by the final _executeQuery helper to pick the datasource;
     * the value is cast to String, so a non-String value there fails with ClassCastException.
     */
    private static final String DATASOURCE = "datasource";

    /**
     * Looked up from the default ORMProvider on every call with nothing cached, so the result
     * follows whatever the provider treats as current at that moment.
     */
    public static PersistenceManager getPersistenceManager() {
        PersistenceManager pm = ORMProvider.getDefault().getCurrentPersistenceManager();
        if (pm == null) {
            throw new ORMNotConfiguredException();
        }
        return pm;
    }

    /**
     * Returns null when no search service is registered; unlike the search methods further down,
     * this calls getOrmSearchService without an argument.
     */
    public static Object getSearchManager() {
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
        if (ormSearchService != null) {
            return ormSearchService.getSearchManager();
        }
        return null;
    }

    public static Object entityLoadByPK(String cfcName, Object id) {
        // The end event comes after the delegated call and not in a finally block, so an exception
        // from the load skips onFunctionEnd; the same pattern holds for every monitored method
        // here.
        RequestMonitorEventProcessor.onFunctionStart("EntityLoadByPK");
        Object entity = getPersistenceManager()
                .loadByPK(cfcName, id);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoadByPK");
        return entity;

    }

    /**
     * With unique false, the single primary-key result is wrapped in a list of zero or one
     * elements so it has the same shape as a filter lookup; for example, a missing id gives an
     * empty list, not null.
     */
    private static Object entityLoadByPK(String cfcName, Object id, boolean unique) {
        Object  entity = getPersistenceManager().loadByPK(cfcName, id);
        if (!unique) {
            List list = new ArrayList(1);
            if (entity != null) {
                list.add(entity);
            }
            return list;
        }
        return entity;
    }

    public static List entityLoad(String cfcName) {
        RequestMonitorEventProcessor.onFunctionStart("EntityLoad");
        List list = getPersistenceManager().load(cfcName);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoad");
        return list;
    }
    
    /**
     * A Map id is treated as a property filter and returns every match; any other id is a primary
     * key and still comes back as a list through the private helper.
     */
    public static List entityLoad(String cfcName, Object id) {
        RequestMonitorEventProcessor.onFunctionStart("EntityLoad");
        List list = null;
        if( id instanceof Map) {
            list = getPersistenceManager().load(cfcName, (Map) id);
        }else
            list = (List) entityLoadByPK(cfcName, id, false);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoad");
        return list;
    }

    public static Object entityLoad(String cfcName, Object id, Object obj) {
        RequestMonitorEventProcessor.onFunctionStart("EntityLoad");
        Object retVal = _entityLoad(cfcName, id, obj);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoad");
        return retVal;
    }

    /**
     * The third argument is overloaded: a Map becomes query options, a boolean-like value becomes
     * the unique flag, and any other non-null value becomes an order-by string. Traced: "yes"
     * gives unique true; "name desc" makes getBoolean return null, so order_by is "name desc"; 0
     * gives unique false and no ordering.
     */
    private static Object _entityLoad(String cfcName, Object id, Object obj) {
        Map queryOptions = null;
        Boolean uniqueResult = null;
        String order_by = null;
        if (obj instanceof Map) {
            queryOptions = (Map) obj;
        } else {
            uniqueResult = getBoolean(obj);
        }
        
        // Reached only for a non-null value that is neither a Map nor recognised by getBoolean.
        if (queryOptions == null && uniqueResult == null && obj != null) {
            order_by = obj.toString();
        }
        
        // A missing or unrecognised flag counts as not unique.
        boolean unique = uniqueResult != null && uniqueResult.booleanValue();
        if (id instanceof Map) {
            if (order_by != null) {
                return getPersistenceManager().load(cfcName, (Map) id, order_by, null);
            } else if (queryOptions != null) {
                return getPersistenceManager().load(cfcName, (Map) id, null, queryOptions);
            } else {
                // Taken when obj is null or boolean-like, so the flag decides between one entity
                // and a list.
                return getPersistenceManager().load(cfcName, (Map) id, unique);
            }
        } else {
            // For a primary-key id, order_by and queryOptions play no part; only unique decides
            // between the bare entity and a one-element list.
            return entityLoadByPK(cfcName, id, unique);
        }
    }

    /**
     * Returns null for anything it cannot read as a boolean, which lets callers treat the value as
     * some other kind of argument. Numbers are true when non-zero, so 2 gives true and 0.0 gives
     * false.
     */
    private static Boolean getBoolean(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue() != 0;
        }
        
        // Strings are lower-cased before comparison, so "YES" and "False" are recognised; any
        // other text such as "name" gives null.
        String str = obj.toString().toLowerCase();
        if (str.equals("true")||str.equals("yes")) {
            return Boolean.TRUE;
        }
        if (str.equals("false")||str.equals("no")) {
            return Boolean.FALSE;
        }
        return null;
    }

    public static Object entityLoad(String cfcName, Object id, String order_by, Map queryOptions) {
        RequestMonitorEventProcessor.onFunctionStart("EntityLoad");
        Object retVal = _entityLoad(cfcName, id, order_by, queryOptions);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoad");
        return retVal;
    }

    private static Object _entityLoad(String cfcName, Object id, String order_by,
            Map queryOptions) {
        // The order_by string can carry a unique flag instead of an ordering, for example "true"
        // means return a single entity with no ordering.
        Boolean uniqueResult = getBoolean(order_by);
        boolean unique = uniqueResult != null && uniqueResult.booleanValue();
        if (id instanceof Map) {
            // A non-empty string that getBoolean cannot read is used as the ordering; an empty or
            // boolean-like string goes to the overload that takes the unique flag, with no
            // ordering.
            if (uniqueResult == null && !order_by.isEmpty()) {
                return getPersistenceManager().load(cfcName, (Map) id, order_by, queryOptions);
            } else {
                return getPersistenceManager().load(cfcName, (Map) id, null, queryOptions, unique);
            }
        } else {
            // As in the other helper, a non-Map id ignores ordering and options.
            return entityLoadByPK(cfcName, id, unique);
        }
    }

    
    public static List entityLoadByExample(Object obj) {
        RequestMonitorEventProcessor.onFunctionStart("EntityLoadByExample");
        List result = getPersistenceManager().loadByExample(obj);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoadByExample");
        return result;

    }

    public static Object entityLoadByExample(Object obj, boolean unique) {
        RequestMonitorEventProcessor.onFunctionStart("EntityLoadByExample");
         Object result = getPersistenceManager().loadByExample(obj, unique);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoadByExample");
        return result;
    }

    public static Object entityLoadByExample(Object obj, boolean unique, String option) {
        RequestMonitorEventProcessor.onFunctionStart("EntityLoadByExample");
        // The option string, one of the PersistenceManager option constants, goes ahead of the
        // unique flag in the target overload, the reverse of this method's parameter order.
        Object result = getPersistenceManager().loadByExample(obj, option, unique);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoadByExample");
        return result;
    }

    public static void entitySave(Object obj, boolean insert) {
        RequestMonitorEventProcessor.onFunctionStart("EntitySave");
        getPersistenceManager().save(obj, insert);
        RequestMonitorEventProcessor.onFunctionEnd("EntitySave");
    }
    
    public static void entityDelete(Object obj) {
        RequestMonitorEventProcessor.onFunctionStart("EntityDelete");
        getPersistenceManager().delete(obj);
        RequestMonitorEventProcessor.onFunctionEnd("EntityDelete");
    }

    /**
     * Session calls here are not monitored; they go straight to the HibernateSessionManager
     * singleton.
     */
    public static Object getSession() {
        return getSessionManager().getSession();
    }

    public static Object getSession(String datasource) {
        return getSessionManager().getSession(datasource);
    }

    private static HibernateSessionManager getSessionManager() {
        return HibernateSessionManager.getInstance();
    }

    public static void closeSession() {
        // The false argument is passed on in the same way by every close call here apart from the
        // Session overload.
        getSessionManager().closeSession(false);
    }

    public static void closeAllSessions() {
        getSessionManager().closeAllCurrentSessions(false);
    }

    public static void closeSession(String datasource) {
        getSessionManager().closeSession(datasource, false);
    }

    public static void closeSession(Session session) {
        // Hands the given session object to discardSession instead of closing by datasource.
        getSessionManager().discardSession(session);
    }

    public static void flushSession() {
        // The search service is told about the flush only after flushSession returns, so a failed
        // flush never triggers onFlush; the three flush overloads below follow the same order.
        getSessionManager().flushSession();
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
        if (ormSearchService != null) {
            ormSearchService.onFlush();
        }
    }

    public static void flushSession(String datasource) {
        getSessionManager().flushSession(datasource);
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
        if (ormSearchService != null) {
            ormSearchService.onFlush();
        }
    }

    public static void flushAllSessions() {
        getSessionManager().flushAllCurrentSessions();
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
        if (ormSearchService != null) {
            ormSearchService.onFlush();
        }
    }

    public static void flushSession(Session session) {
        getSessionManager().flushSession(session);
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
        if (ormSearchService != null) {
            ormSearchService.onFlush();
        }
    }

    public static void clearSession() {
        getSessionManager().clearCurrentSession();
    }

    
    public static void clearSession(String datasource) {
        getSessionManager().clearCurrentSession(datasource);
    }

    
    public static void entityReload(Object obj) {
        RequestMonitorEventProcessor.onFunctionStart("EntityReload");
        getPersistenceManager().reload(obj);
        RequestMonitorEventProcessor.onFunctionEnd("EntityReload");
    }

    public static Object executeQuery(String hql) {
        RequestMonitorEventProcessor.onFunctionStart("ORMExecuteQuery");
        Object result = getPersistenceManager().executeQuery(hql, null, false, null);
        RequestMonitorEventProcessor.onFunctionEnd("ORMExecuteQuery");
        return result;
    }


    public static Object executeQuery(String hql, Object params) { 
        RequestMonitorEventProcessor.onFunctionStart("ORMExecuteQuery"); 
        Object retVal = _executeQuery(hql, params);
        RequestMonitorEventProcessor.onFunctionEnd("ORMExecuteQuery");
        return retVal;
    }

    /**
     * A List or Map params value is used as positional or named parameters with unique false;
     * anything else is read as the unique flag through Cast._boolean, so executeQuery(hql, true)
     * asks for a single result with no parameters.
     */
    private static Object _executeQuery(String hql, Object params) {  
        if (params instanceof List || params instanceof Map) {
            return _executeQuery(hql, params, false, null);
        } else {
            return _executeQuery(hql, null, Cast._boolean(params), null);
        }
    }

    
    public static Object executeQuery(String hql, Object params, Object uniqueOrOptions) {
        RequestMonitorEventProcessor.onFunctionStart("ORMExecuteQuery");
        Object retVal = _executeQuery(uniqueOrOptions, hql, params);
        RequestMonitorEventProcessor.onFunctionEnd("ORMExecuteQuery");
        return retVal;
    }

    /**
     * A Map third argument is query options, and then a params value that is not a List or Map is
     * read as the unique flag. Otherwise the third argument is the unique flag and params is
     * passed on as is, so a non-collection params is then ignored by the final helper.
     */
    private static Object _executeQuery(Object uniqueOrOptions, String hql, Object params) {
        if (uniqueOrOptions instanceof Map) {
            if (params instanceof List || params instanceof Map) {
                return _executeQuery(hql, params, false, (Map) uniqueOrOptions);
            } else {
                return _executeQuery(hql, null, Cast._boolean(params), (Map) uniqueOrOptions);
            }
        } else {
            return _executeQuery(hql, params, Cast._boolean(uniqueOrOptions), null);
        }
    }

    public static Object executeQuery(String hql, Object params, boolean unique, Map queryOptions) {
        RequestMonitorEventProcessor.onFunctionStart("ORMExecuteQuery");
        Object retVal = _executeQuery(hql, params, unique, queryOptions);
        RequestMonitorEventProcessor.onFunctionEnd("ORMExecuteQuery");
        return retVal;
    }

    /**
     * Public but not monitored; the monitored overloads reach it after sorting their arguments. A
     * List params binds positional parameters, a Map binds named ones, and anything else runs the
     * query without parameters.
     */
    public static Object  _executeQuery(String hql, Object params, boolean unique, Map queryOptions) {
        String datasource = queryOptions == null ? null : (String) queryOptions.get(DATASOURCE);
        if (params instanceof List) {
            return getPersistenceManager().executeQuery(hql, datasource, (List) params, unique, queryOptions);
        } else if (params instanceof Map) {
            return getPersistenceManager().executeQueryWithNamedParams(hql, datasource, (Map) params, unique, queryOptions);
        } else {
            return getPersistenceManager().executeQuery(hql, datasource, unique, queryOptions);
        }
    }

    /**
     * TemplateProxy values and values already assignable to type are returned unchanged; other
     * values have any JavaProxy wrapper removed before Cast._cast converts them.
     */
    public static Object getTypedValue(Object obj, Class type) {
        if (obj == null) {
            return null;
        }
        if (!(obj instanceof TemplateProxy) && !type.isAssignableFrom(obj.getClass())) {
            if (obj instanceof JavaProxy) {
                obj = ((JavaProxy) obj).getObject();
            }
            obj = Cast._cast(obj, type);
        }
        return obj ;
    }

    /**
     * Only the first element is checked against type; if it matches, the list is returned as is
     * without checking the rest. An empty list yields the shared immutable Collections.EMPTY_LIST,
     * and any other list is copied element by element with JavaProxy unwrapping and casting.
     */
    public static Object getTypedList(List list, Class type) {
        if (list == null) {
            return null;
        }
        if (list.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        if (type.isInstance(list.get(0))) {
            return  list;
        }
        List newList = new ArrayList();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof JavaProxy) {
                obj = ((JavaProxy) obj).getObject();
            }
            obj = Cast._cast(obj, type);
            newList.add(obj);
        }
        return newList ;
    }

     public static void reloadORM() {
        RequestMonitorEventProcessor.onFunctionStart("ORMReload");
        // The application to reload is taken from the current FusionContext, so this needs a
        // current request context.
        ORMProvider.getDefault().reloadORMForApplication(FusionContext.getCurrent().getApplicationName());
        RequestMonitorEventProcessor.onFunctionEnd("ORMReload");
    }

    public static void evictEntity(String entityName) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictEntity");
        getPersistenceManager().evictEntity(entityName);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictEntity");
    }

    public static void evictEntity(String entityName, Object identifier) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictEntity");
        getPersistenceManager().evictEntity(entityName, identifier);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictEntity");
    }

    public static void evictCollection(String entityName, String collection) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictCollection");
        getPersistenceManager().evictCollection(entityName, collection);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictCollection");
    }

    public static void evictCollection(String entityName, String collection, Object identifier) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictCollection");
        getPersistenceManager().evictCollection(entityName, collection, identifier);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictCollection");
    }

    public static void evictQueries() {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictQueries");
        getPersistenceManager().evictQueries();
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictQueries");
    }

    public static void evictQueries(String cacheName) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictQueries");
        getPersistenceManager().evictQueries(cacheName);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictQueries");
    }

    public static void evictQueries(String cacheName, String datasource) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictQueries");
        getPersistenceManager().evictQueries(cacheName, datasource);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictQueries");
    }

    public static Object entityMerge(Object obj) {
        // Not monitored, unlike the other entity operations.
        return getPersistenceManager().merge(obj);
    }

    /**
     * Throws when the provider has no current configuration, and otherwise returns whatever the
     * configuration gives for the default session factory.
     */
    public static Object getSessionFactory() {
        ORMConfiguration config = ORMProvider.getDefault().getCurrentConfiguration();
        if (config == null) {
            throw new ORMNotConfiguredException();
        }
        return config.getSessionFactory();
    }

    public static Object getSessionFactory(String datasource) {
        ORMConfiguration config = ORMProvider.getDefault().getCurrentConfiguration();
        if (config == null) {
            throw new ORMNotConfiguredException();
        }
        return config.getSessionFactory(datasource);
    }

    public static String getCFCName(String entityName) {
        ORMConfiguration config = ORMProvider.getDefault().getCurrentConfiguration();
        if (config == null) {
            throw new ORMNotConfiguredException();
        }
        return config.getCFCName(entityName);
    }

    public static Object entityNew(String cfcname) {
        return getPersistenceManager().entityNew(cfcname);
    }

    public static Object entityNew(String cfcname, Map properties) {
        return entityNew(cfcname, properties, false);
    }

   /**
    * Each map key becomes a setter name by prefixing "set", so the key "name" calls setname with
    * its value, in the map's iteration order. Results that are not a TemplateProxy, or a null map,
    * are returned without changes. With ignoreExtra, keys with no resolvable setter are skipped;
    * otherwise the call is attempted and any Throwable is rethrown wrapped in RuntimeWrapper. Keys
    * are cast to String, so a non-String key throws ClassCastException.
    */
   public static Object entityNew(String cfcname, Map properties, boolean ignoreExtra) {
        Object o = entityNew(cfcname);
        if (o instanceof TemplateProxy && properties != null) {
            TemplateProxy cfc = (TemplateProxy) o;
            Iterator props = properties.entrySet().iterator();
            while (props.hasNext()) {
                Map.Entry prop = (Map.Entry) props.next();
                String propName = (String) prop.getKey();
                Object propValue = prop.getValue();
                String setterMethod = "set" + propName;
                if (ignoreExtra && cfc.resolveMethod(setterMethod, false) == null) {
                    continue;
                }
                try {
                    cfc.invoke(setterMethod,new Object[] {propValue}, FusionContext.getCurrent().pageContext);
                } catch(Throwable th) {
                    throw new RuntimeWrapper(th);
                }
            }
        }
        return o;
    }

   public static void ORMIndex() {
        RequestMonitorEventProcessor.onFunctionStart("ORMIndex");
        // When no search service is returned nothing is indexed, but both monitor events still
        // fire; the index, purge and search methods below all share this shape.
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService(true);
        if (ormSearchService != null) {
            ormSearchService.ORMIndex();
        }
        RequestMonitorEventProcessor.onFunctionEnd("ORMIndex");
    }

    public static void ORMIndex(Object entityNameOrInstance) {
        RequestMonitorEventProcessor.onFunctionStart("ORMIndex");
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService(true);
        if (ormSearchService != null) {
            ormSearchService.ORMIndex(entityNameOrInstance);
        }
        RequestMonitorEventProcessor.onFunctionEnd("ORMIndex");
    }

    public static void ORMIndexPurge() {
        RequestMonitorEventProcessor.onFunctionStart("ORMIndexPurge");
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService(true);
        if (ormSearchService != null) {
            ormSearchService.ORMIndexPurge();
        }
        RequestMonitorEventProcessor.onFunctionEnd("ORMIndexPurge");
    }

    public static void ORMIndexPurge(String entityName) { 
        RequestMonitorEventProcessor.onFunctionStart("ORMIndexPurge");
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService(true);
        if (ormSearchService != null) {
            ormSearchService.ORMIndexPurge(entityName);
        }
        RequestMonitorEventProcessor.onFunctionEnd("ORMIndexPurge");
    }

    /**
     * Returns null when no search service is available, so callers cannot tell that case apart
     * from a service that returned null.
     */
    public static Object ORMSearch(String queryString, String entityName) {
        RequestMonitorEventProcessor.onFunctionStart("ORMSearch");
        Object resultObj = null;
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService(true);
        if (ormSearchService != null) {
            resultObj = ormSearchService.ORMSearch(queryString, entityName);
        }
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearch");
        return resultObj;
    }

    public static Object ORMSearch(String queryString, String entityName, Object fields) {
        RequestMonitorEventProcessor.onFunctionStart("ORMSearch");
        Object resultObj = null;
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService(true);
        if (ormSearchService != null) {
            resultObj = ormSearchService.ORMSearch(queryString, entityName, fields);
        }
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearch");
        return resultObj;
    }

    public static Object ORMSearch(String queryString, String entityName, Object fields, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("ORMSearch");
        Object resultObj = null;
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService(true);
        if (ormSearchService != null) {
            resultObj = ormSearchService.ORMSearch(queryString, entityName, fields, options);
        }
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearch");
        return resultObj;
    }

    public static Object ORMSearchOffline(String queryString, String entityName, Object selectedFields) {
        RequestMonitorEventProcessor.onFunctionStart("ORMSearchOffline"); 
        Object resultObj = null;
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService(true);
        if (ormSearchService != null) {
            resultObj = ormSearchService.ORMSearchOffline(queryString, entityName, selectedFields);
        }
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearchOffline"); 
        return resultObj;
    }

    public static Object ORMSearchOffline(String queryString, String entityName, Object selectedFields, Object searchFields) {
        RequestMonitorEventProcessor.onFunctionStart("ORMSearchOffline"); 
        Object resultObj = null;
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService(true);
        if (ormSearchService != null) {
            resultObj = ormSearchService.ORMSearchOffline(queryString, entityName, selectedFields, searchFields);
        }
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearchOffline"); 
        return resultObj;
    }

    public static Object ORMSearchOffline(String queryString, String entityName, Object selectedFields, Object searchFields, Map options) {
        RequestMonitorEventProcessor.onFunctionStart("ORMSearchOffline"); 
        Object resultObj = null;
        ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService(true);
        if (ormSearchService != null) {
            resultObj = ormSearchService.ORMSearchOffline(queryString, entityName, selectedFields, searchFields, options);
        }
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearchOffline"); 
        return resultObj;
    }

    public static QueryTable entityToQuery(Object obj) {
        // Wraps the given entity value in an EntityQueryTable; the entityName overload below
        // passes the name along as well.
        return new EntityQueryTable(obj);
    }

    public static QueryTable entityToQuery(Object obj, String entityName) {
        return new EntityQueryTable(obj, entityName);
    }

    /**
     * Returns null for any value that is not a TemplateProxy.
     */
    public static String getCFCName(Object obj) {
        String cfcName = null;
        if(obj instanceof TemplateProxy) {
            TemplateProxy cfc = (TemplateProxy) obj;
            cfcName = cfc.getName();
        }        
        return cfcName;
    }

    /**
     * Thrown by the accessors above when no persistence manager or configuration is current.
     */
    public static class ORMNotConfiguredException extends ApplicationException {
    }

    /**
     * Carries the datasource name in a public field; nothing in this class throws it.
     */
    public static class ORMNotConfiguredForDatasourceException extends ApplicationException {
        public String datasource;
        public ORMNotConfiguredForDatasourceException(String datasource) {
            this.datasource = datasource;
        }
    }
}
