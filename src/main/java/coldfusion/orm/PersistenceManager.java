/*
 * Sets out the persistence operations that ORMUtils forwards entity, query and eviction calls to.
 * Overloads with a unique flag return Object, a single entity or a list, while those without one
 * return List.
 */
package coldfusion.orm;

import java.util.List;
import java.util.Map;

public interface PersistenceManager {
    /**
     * Option string values. ORMUtils passes the option of entityLoadByExample into the option
     * argument of loadByExample(Object, String, boolean).
     */
    String INCLUDE_ALL = "all";
    String EXCLUDE_NULL = "excludeNull";
    String EXCLUDE_NULL_ZERO = "excludeNullZero";

    public void save(Object entity);

    public void save(Object entity, boolean insert);

    public void delete(Object entity);

    public List load(String entityName);

    public Object loadByPK(String entityName, Object identifiers);

    public List load(String entityName, Map filter);

    /**
     * ORMUtils passes unique true only when the caller's flag was recognised as true.
     */
    public Object load(String entityName, Map filter, boolean unique);

    public List load(String entityName, Map filter, String orderBy, Map options);

    public Object load(String entityName, Map filter, String orderBy, Map options, boolean unique);

    public List loadByExample(Object example);

    public List loadByExample(Object example, List propertiesToIgnore);

    public Object loadByExample(Object example, boolean unique);

    /**
     * The option argument takes one of the constants above.
     */
    public Object loadByExample(Object example, String option, boolean unique);

    public void reload(Object entity);

    public Object executeQuery(String queryString, String datasource, boolean unique, Map queryOptions);

    /**
     * ORMUtils picks this positional form for a List of params and the named form below for a Map,
     * with the datasource taken from the queryOptions "datasource" entry.
     */
    public Object executeQuery(String queryString, String datasource, List params, boolean unique, Map queryOptions);

    public Object executeQueryWithNamedParams(String queryString, String datasource, Map params, boolean unique, Map queryOptions);

    public void evictEntity(String entityName);

    public void evictEntity(String entityName, Object identifier);

    public void evictCollection(String entityName, String collection);

    public void evictCollection(String entityName, String collection, Object identifier);

    public void evictQueries();

    public void evictQueries(String name);

    public void evictQueries(String name, String datasource);

    /**
     * ORMUtils calls this first and then applies property setters to the result when it is a
     * TemplateProxy.
     */
    public Object entityNew(String entityName);

    public Object merge(Object detachedInstance);
}
