/*
 * Maps ColdFusion component persistence calls (save, load, delete, merge, evict, HQL queries and
 * new entities) onto Hibernate sessions, picking each session by the datasource configured for the
 * entity's name. Component names are resolved to entity names and metadata through the
 * HibernateConfiguration, and sessions come from the shared HibernateSessionManager singleton.
 * Lookups by map are sent either to a primary-key get or to criteria built from the map. HQL
 * strings are rewritten to numbered placeholders before parameters are typed from Hibernate's
 * query plan. A listener registered once per class load sends transaction, request and thread
 * events to whichever manager is current, which flushes, clears or closes its sessions.
 */
package coldfusion.orm.hibernate;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.orm.EntityMappingNotFoundException;
import coldfusion.orm.ORMProvider;
import coldfusion.orm.ORMSettings;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.PersistenceManager;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestEventListener;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TransactionEventListener;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ORMSearchService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.thread.CFThreadEventListener;
import coldfusion.util.RuntimeWrapper;

import java.io.FilePermission;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.engine.query.spi.HQLQueryPlan;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.query.Query;
import org.hibernate.query.internal.ParameterMetadataImpl;
import org.hibernate.type.Type;

public class HibernatePersistenceManager implements PersistenceManager{
	/**
	 * Option keys read from the options maps passed to load and the HQL methods; CACHE_REGION is
	 * only read when CACHEABLE is also present.
	 */
	public static final String MAX_RESULTS="maxResults";
	public static final String OFFSET="offset";
	public static final String READ_ONLY="readonly";
	public static final String CACHEABLE="cacheable";
	public static final String TIMEOUT="timeout";
	public static final String IGNORECASE="ignorecase";	
	public static final String CACHE_REGION = "cachename";
	
	/**
	 * Internal modes for save(Object,int), chosen by save(Object,boolean): true gives SAVE, false
	 * gives SAVEUPDATE.
	 */
	private static final int SAVE=0;
	private static final int UPDATE=1;
	private static final int SAVEUPDATE=2;
	private static final Object[] noArgs = new Object[0];
	
	/**
	 * Read once at class load, so a security manager installed later is not seen by the
	 * privileged-query branch.
	 */
	private static final boolean IS_JVM_SECURITY_ENABLED = System
			.getSecurityManager() != null;

	/**
	 * Acts as the only permission granted inside the privileged block that runs cacheable select
	 * queries.
	 */
	private static final FilePermission ALL_FILES_PERMISSION = new FilePermission(
			"<<ALL FILES>>", "read,write,delete");
	
	private HibernateConfiguration config;
	/**
	 * The session manager is a process-wide singleton, so every manager instance works on the same
	 * per-request sessions.
	 */
	private HibernateSessionManager sessionManager=HibernateSessionManager.getInstance();
	
	static{
		// A single listener instance is registered once for all managers; it looks up the current
		// manager on each event instead of holding a reference.
		HibernateEventListener listener=new HibernateEventListener();
		EventListeners.addTransactionEventListener(listener);
		EventListeners.addRequestEventListener(listener);
		EventListeners.addCFThreadEventListener(listener);
	}
	
	public HibernatePersistenceManager(HibernateConfiguration config){
		this.config=config;
	}

	@Override
	public void save(Object obj){
		save(obj,false);
	}
	
	@Override
	public void save(Object obj, boolean insert){
		if (insert){
			save(obj,HibernatePersistenceManager.SAVE);
		} else{
			save(obj,HibernatePersistenceManager.SAVEUPDATE);
		}
	}
	
	/**
	 * Mapping errors are raised before any session is opened; a Hibernate failure discards the
	 * session so later calls in the request get a fresh one.
	 */
	private void save(Object obj, int state){
		String entityName=getEntityNameForCFC(obj);
		if (entityName==null){
			throw new EntityMappingNotFoundException(ORMUtils.getCFCName(obj));
		}
		String datasource=config.getDataSource(entityName);
		Session session=sessionManager.getSession(datasource);
		try{
			switch(state){
				case HibernatePersistenceManager.SAVE:
					session.save(entityName,obj);
					break;
				case HibernatePersistenceManager.UPDATE:
					session.update(entityName,obj);
					break;
				case HibernatePersistenceManager.SAVEUPDATE:
					session.saveOrUpdate(entityName,obj);
					break;
			}
		}catch(HibernateException e){
			sessionManager.discardSession(session);
			throw new HibernateSessionException(e);
		}
	}
	
	@Override
	public List load(String componentName){
		// Throws EntityMappingNotFoundException for an unknown component, so a null entity name
		// never reaches the HQL string.
		String entityName=getEntityName(componentName);						
		String datasource=config.getDataSource(entityName);
		Session session=sessionManager.getSession(datasource);
		String hql="from "+entityName;
		// The query is created outside the try, so an HQL error at creation escapes as a raw
		// HibernateException instead of EntityLoadException.
		Query query=session.createQuery(hql);
		try{
			return query.list();
		}catch(HibernateException e){
			throw new EntityLoadException(e);
		}
	}
	
	private String getEntityName(String componentName){
		String entityName=config.getExactEntityName(componentName);
		if (entityName==null){
			throw new EntityMappingNotFoundException(componentName);
		}
		return entityName;
	}
	
	@Override
	public Object loadByPK(String componentName, Object id){
		String entityName=getEntityName(componentName);				
		// The id is converted first so session.get receives the identifier's Java type; for
		// example the string "5" for an Integer key becomes 5.
		id=getIdObject(entityName, id);
		String datasource=config.getDataSource(entityName);
		Session session=sessionManager.getSession(datasource);
		try{
			return session.get(entityName,(Serializable)id);
		}catch(HibernateException e){
			throw new HibernateSessionException(e);
		}		
	}

	/**
	 * For a composite key the id must be a Map; each key is resolved to its primary-key field name
	 * and converted to that property's type, and the resulting map is returned. For a simple key a
	 * one-entry map whose key is a primary-key field is unwrapped to its value, and the value is
	 * then converted to the identifier class reported by the session factory's class metadata. Any
	 * other map shape throws InvalidPKObjectException.
	 */
	private Object getIdObject(String entityName, Object id){
		CFCMetadataImpl cfcMetadata=(CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);
		if (cfcMetadata.hasCompositePrimaryKey()){
			if (!(id instanceof Map))
				throw new InvalidPKObjectException();
			Map nameVsValue=(Map)id;
			String[] pkFields=(String[])nameVsValue.keySet().toArray(new String[0]);
			Map keyMap=new HashMap();
			for (String pkField : pkFields) {
				String pkFieldName=cfcMetadata.getPKFieldName(pkField);
				if (pkFieldName==null)//pkField doesn't exists as a field
					throw new InvalidPKObjectException();					
				Class typeClass=cfcMetadata.getPropertyType(pkField);					
				Object typedValue=ORMUtils.getTypedValue(nameVsValue.get(pkField),typeClass);
				keyMap.put(pkFieldName,typedValue);			   
			}
			return keyMap;
		}else{
			if(id instanceof Map){
				Map nameVsValue=(Map)id;
				String[] pkfields=(String[])nameVsValue.keySet().toArray(new String[0]);
				if (pkfields.length!=1)
					throw new InvalidPKObjectException();
				String pkfield=pkfields[0];
				if (!cfcMetadata.isPKField(pkfield))
					throw new InvalidPKObjectException();
				id=nameVsValue.get(pkfield);
			}
			String datasource=config.getDataSource(entityName);
			ClassMetadata metaData=config.getSessionFactory(datasource).getClassMetadata(entityName);
			Class idClass=metaData.getIdentifierType().getReturnedClass();			
			return ORMUtils.getTypedValue(id,idClass);
		}
	}
	
	/**
	 * Returns true only when the map has exactly as many entries as the entity has primary-key
	 * fields and every key is a primary-key field. For an entity keyed on "id", {id:3} qualifies,
	 * while {id:3, name:"x"} does not and is loaded through criteria.
	 */
	private boolean isIDObject(String componentName,Map nameVsValue){
		String entityName=getEntityName(componentName);
		CFCMetadataImpl cfcMetadata=(CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);
		List<String> pkFieldNames=cfcMetadata.getPKFieldNames();
		if (nameVsValue==null ||
			pkFieldNames==null||
			(pkFieldNames.size()!=nameVsValue.size()))
			return false;

		for(Object propNameObj : nameVsValue.keySet()){
			String propName=(String) propNameObj;
			if (!cfcMetadata.isPKField(propName))
				return false;
		}
		return true;	
	}
	
	@Override
	public List load(String componentName, Map nameVsValue){
		return (List)load(componentName, nameVsValue,false);
	}

	@Override
	public Object load(String componentName, Map nameVsValue, boolean unique){
		// A primary-key map goes through loadByPK. In list mode a missing row gives an empty list,
		// not a list holding null.
		if (isIDObject(componentName, nameVsValue)){
			Object obj=loadByPK(componentName, nameVsValue);
			if (unique){
				return obj;
			}else{
				List list=new ArrayList(1);
				if (obj!=null)
					list.add(obj);
				return list;
			}
		}else{
			return load(componentName, nameVsValue, null, null, unique);
		}
	}
	
	@Override
	public List load(String componentName, Map nameVsValue, String orderBy, Map options){
		return (List)load(componentName, nameVsValue, orderBy, options,false);
	}
	
	@Override
	public Object load(String componentName, Map nameVsValue, String orderBy, Map options, boolean unique){
		String entityName=getEntityName(componentName);
		CFCMetadataImpl cfcMetadata=(CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);
		// CriteriaBuilder gets the entity metadata and its datasource; fields, ordering and
		// options are added to it before getCriteria is called.
		CriteriaBuilder criteriaBuilder=new CriteriaBuilder(cfcMetadata, config.getDataSource(entityName));
		if (nameVsValue!=null)
			criteriaBuilder.addFields(nameVsValue);
		if (orderBy!=null &&
			orderBy.length()>0){
			// The ignorecase option only affects ordering, so it is read only when an orderBy
			// string is non-empty.
			boolean ignoreCase=false;
			if (options!=null){
				Object ignoreStr=options.get(HibernatePersistenceManager.IGNORECASE);
				if (ignoreStr!=null)
					ignoreCase=Cast._boolean(ignoreStr,false);					
			}
			criteriaBuilder.addOrderBy(orderBy,ignoreCase);
		}
		if (options!=null)
			criteriaBuilder.addOptions(options);
		Criteria criteria=criteriaBuilder.getCriteria();
		try{
			// uniqueResult lets Hibernate fail on more than one match, and that failure is wrapped
			// as EntityLoadException.
			if (unique)
				return criteria.uniqueResult();
			else
				return criteria.list();
		} catch(HibernateException e){
			throw new EntityLoadException(e);
		}			
	}		
	
	@Override
	public List loadByExample(Object obj){
		// "excludeNull" matches neither special option below, so Example keeps its default of
		// skipping null properties.
		return (List)loadByExample(obj,null,"excludeNull",false);
	}

	@Override
	public Object loadByExample(Object obj, boolean unique){
		return loadByExample(obj,null,"excludeNull",unique);
	}

	@Override
	public Object loadByExample(Object obj, String option, boolean unique){
		return loadByExample(obj,null,option,unique);
	}
	
	@Override
	public List loadByExample(Object obj, List excludeFields){
		return (List)loadByExample(obj,excludeFields,"excludeNull",false);
	}
	
	public Object loadByExample(Object obj, List excludeFields, String option, boolean unique){
		Criteria criteria;
		CFCMetadataImpl cfcMetadata=null;
		// For a persistent component, the criteria are first narrowed by each primary-key property
		// that is set on the object, and the Example then adds the other properties.
		if (obj instanceof PersistentTemplateProxy){
			PersistentTemplateProxy cfc=(PersistentTemplateProxy)obj;
			String cfcName=cfc.getName();
			String entityName=config.getEntityName(cfcName);
			if (entityName==null)
				throw new EntityMappingNotFoundException(cfcName);
			cfcMetadata=(CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);
			String datasource=config.getDataSource(entityName);
			CriteriaBuilder builder=new CriteriaBuilder(cfcMetadata, datasource);
			List<String> pkFieldNames=cfcMetadata.getPKFieldNames();
			if (pkFieldNames!=null){
				for (String pkField : pkFieldNames) {
					Object value=cfc.getProperty(pkField);
					if (value!=null)
						builder.addField(pkField,value);						
				}
			}
			criteria=builder.getCriteria();			
		}else if(obj==null ||
				obj instanceof TemplateProxy){
			throw new ObjectNotPersistentException();
		}else{
			// Other objects are treated as plain mapped Java classes and use the
			// default-datasource session with class-based criteria.
			Session session=sessionManager.getSession();
			criteria=session.createCriteria(obj.getClass());			
		}					
		Example criterion=Example.create(obj);
		// "all" compares every property, including nulls; "excludeNullZero" also skips numeric
		// zeroes; any other value keeps the null-skipping default.
		if ("all".equalsIgnoreCase(option)) criterion.excludeNone();
		else if ("excludeNullZero".equalsIgnoreCase(option)) criterion.excludeZeroes();
		
		if (excludeFields!=null){
			for (Object field : excludeFields) {
				// For components the exclusion names are mapped to the property names from the
				// metadata; for Java objects they are used as given.
				String propertyName=(cfcMetadata!=null?cfcMetadata.getPropertyName((String)field):(String)field);
				criterion.excludeProperty(propertyName);	
			}			
		}
		criteria.add(criterion);
		
		try{
			if (unique)
				return criteria.uniqueResult();
			else
				return criteria.list();
		} catch(HibernateException e){
			throw new EntityLoadException(e);
		}			
	}
	
	@Override
	public void reload(Object obj){
		String entityName=getEntityNameForCFC(obj);
		if (entityName==null)
			throw new EntityMappingNotFoundException(ORMUtils.getCFCName(obj));
		String datasource=config.getDataSource(entityName);
		Session session=sessionManager.getSession(datasource);
		// Only an object already attached to the entity's session is refreshed; a detached object
		// throws TransientObjectReloadException unless the coldfusion.flexormbatch.invoke system
		// property is true, in which case nothing happens.
		if (session.contains(entityName,obj))
			session.refresh(obj);
		else{
			if(Boolean.getBoolean("coldfusion.flexormbatch.invoke")){
				if (session.contains(entityName,obj))
					session.refresh(obj);
			}else{
				throw new TransientObjectReloadException();
			}
		}
	}

	@Override
	public void delete(Object obj){
		String entityName=getEntityNameForCFC(obj);
		if (entityName==null)
			throw new EntityMappingNotFoundException(ORMUtils.getCFCName(obj));
		String datasource=config.getDataSource(entityName);
		Session session=sessionManager.getSession(datasource);
		// On failure the session is discarded and the original HibernateException is rethrown
		// without wrapping, unlike save.
		try{
			session.delete(entityName,obj);
		}catch(HibernateException e){
			sessionManager.discardSession(session);
			throw e;
		}
	}			

	@Override
	public Object merge(Object obj){
		String entityName=getEntityNameForCFC(obj);
		if (entityName==null)
			throw new EntityMappingNotFoundException(ORMUtils.getCFCName(obj));
		String datasource=config.getDataSource(entityName);
		Session session=sessionManager.getSession(datasource);
		try{
			// Returns the managed copy from the session; the object passed in stays detached.
			return session.merge(entityName,obj);
		}catch(HibernateException e){
			sessionManager.discardSession(session);
			throw e;
		}		
	}
			
	@Override
	public Object executeQuery(String hql, String datasource, boolean unique, Map queryOptions){
		// A null datasource is replaced with the default datasource in _executeHQL.
		return executeHQL(hql,datasource,null,unique,queryOptions);		
	}

	@Override
	public Object executeQuery(String hql, String datasource, List params, boolean unique, Map queryOptions){
		return executeHQL(hql,datasource,params,unique,queryOptions);		
	}
	
	@Override
	public Object executeQueryWithNamedParams(String hql, String datasource, Map map, boolean unique, Map queryOptions){
		return executeHQL(hql,datasource,map,unique,queryOptions);		
	}
	
	@Override
	public void evictEntity(String componentName){
		String entityName=getEntityName(componentName);						
		String datasource=config.getDataSource(entityName);
		// Clears the second-level cache region for the whole entity; evictEntity(String,Object)
		// below clears one instance by converted id.
		config.getSessionFactory(datasource).getCache().evictEntityRegion(entityName);
	}
	
	@Override
	public void evictEntity(String componentName,Object id){
		String entityName=getEntityName(componentName);						
		String datasource=config.getDataSource(entityName);
		id=getIdObject(entityName, id);
		config.getSessionFactory(datasource).getCache().evictEntity(entityName, (Serializable)id);
	}
	
	@Override
	public void evictCollection(String componentName, String relationName){
		String entityName=getEntityName(componentName);						
		CFCMetadataImpl cfcMetadata=(CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);
		// The relation name is resolved through the metadata; an unknown relation leaves the cache
		// unchanged and throws nothing.
		String relationFieldName=cfcMetadata.getPropertyName(relationName);
		if (relationFieldName!=null){
			// Collection cache regions are named "Entity.property", for example "Artist.works".
			relationName=entityName+"."+relationFieldName;
			String datasource=config.getDataSource(entityName);
			config.getSessionFactory(datasource).getCache().evictCollectionRegion(relationName);
		}
	}
	
	@Override
	public void evictCollection(String componentName, String relationName, Object id){
		String entityName=getEntityName(componentName);						
		CFCMetadataImpl cfcMetadata=(CFCMetadataImpl)config.getCFCMetadataForEntity(entityName);
		String relationFieldName=cfcMetadata.getPropertyName(relationName);
		if (relationFieldName!=null){
			relationName=entityName+"."+relationFieldName;
			id=getIdObject(entityName, id);
			String datasource=config.getDataSource(entityName);
			config.getSessionFactory(datasource).getCache().evictCollection(relationName,(Serializable)id);
		}
	}
	
	@Override
	public void evictQueries(){
		// Uses the default session factory, whichever datasource the cached queries ran on.
		config.getSessionFactory().getCache().evictDefaultQueryRegion();
	}

	@Override
	public void evictQueries(String cacheName){
		config.getSessionFactory().getCache().evictQueryRegion(cacheName);
	}
	
	@Override
	public void evictQueries(String cacheName, String datasource){
		// A null or empty cache name falls back to the default query region.
		if (cacheName!=null && cacheName.length()!=0)
			config.getSessionFactory(datasource).getCache().evictQueryRegion(cacheName);
		else
			config.getSessionFactory(datasource).getCache().evictDefaultQueryRegion();
	}

	@Override
	public Object entityNew(String entityName){
		// Throws EntityNotFoundException when the entity has no mapped component.
		String cfcName=config.getCFCName(entityName);
		if (cfcName==null)
			throw new EntityNotFoundException(entityName);
		
		try{
			NeoPageContext pageContext=FusionContext.getCurrent().pageContext;
			TemplateProxy cfc=(TemplateProxy)ComponentProxyFactory.getProxy(cfcName, pageContext, null, null);
			
			// The name of the initialization function can be given in the
			// "ormInitMethod" or "initmethod" metadata, rather than always
			// relying on "init".
			String initMethod = null;
			Map metadata = (Map)cfc.getMetadata();

			initMethod = (String)metadata.get("ormInitMethod");

			// Without "ormInitMethod", fall back to "initmethod".
			initMethod = (initMethod != null) ? initMethod : (String)metadata.get("initmethod") ;

			// If neither is set, fall back to the default value of "init".
			initMethod = (initMethod != null) ? initMethod : "init" ;
		
			// If the chosen init name is not a user-defined function, the component is returned
			// without calling an initializer.
			Object methodObj=cfc.get(initMethod);
			if (!(methodObj instanceof UDFMethod)){
				return cfc;
			}
			
            // The init method is called with no arguments; a null return gives back the component
            // itself, otherwise its return value is used.
            Object o=cfc.invoke(initMethod, noArgs, pageContext);
            if(o==null)
                return cfc;
            return o;
			
		}catch(Throwable th){
			// Every failure, including checked exceptions from component creation or init, leaves
			// as an unchecked RuntimeWrapper.
			throw new RuntimeWrapper(th);
		}			
	}
	
	/**
	 * Wraps Hibernate errors as QueryExecuteException; other runtime exceptions such as
	 * InvalidQueryParamException pass through unchanged.
	 */
	private Object executeHQL(String hql, String datasource, Object params, boolean unique, Map queryOptions){
		try {
			return _executeHQL(hql, datasource, params, unique, queryOptions);
		}catch (HibernateException e) {
			throw new QueryExecuteException(e); 
		}
	}

	/**
	 * Rewrites each bare "?" outside single or double quotes into a numbered placeholder, counting
	 * from 1, so ordinal parameters match setParameter(i+1,...). A quote only ends at the same
	 * character that opened it. For example "from A where x=? and y='?'" becomes "from A where
	 * x=?1 and y='?'". If any "?" outside quotes is already followed by a digit, the original
	 * string is returned unchanged.
	 */
	private static String sanitizeHQL(String hql) {		
				StringBuilder sb = new StringBuilder();
				int hqlLength = hql.length();
				char quoteType = 0;
				boolean hqlInQuotes = false;
				// placeholder index starts from 1 
				// e.g ?1 ?2.. onwards
				int index = 1;
				//insert a placeholder for every ? in the Query except
				//when "?" is inside quotes
				for (int i = 0; i < hqlLength; i++) {
					char chr = hql.charAt(i);
					if (chr == '\"' || chr == '\'') {
						if (hqlInQuotes) {
							if (chr == quoteType) {
								hqlInQuotes = false;
							}
						} else {
							quoteType = chr;
							hqlInQuotes = true;
						}
					}

					if (hqlInQuotes) {
						sb.append(chr);
					} else if (chr == '?') {
						// The bounds check keeps charAt from reading past the end when "?" is the
						// last character.
						if (hqlLength > i + 1
								&& isInteger(hql.charAt(i + 1))) {
							return hql;
						}
						sb.append(chr).append(index++);
					} else {
						sb.append(chr);
					}
				}
				return sb.toString();
	}

	private static final boolean isInteger(char c) {
		return (c >= '0' && c <= '9');
	}
		
	private Object _executeHQL(String hql, String datasource, Object params, boolean unique, Map queryOptions){
		// Sanitizing must come first, because both the query plan lookup and createQuery below use
		// the rewritten string.
		hql = sanitizeHQL(hql);
		datasource=(datasource==null)?config.getDataSource():datasource;
		Session session=sessionManager.getSession(datasource);
		boolean isSelectQuery = isSelectQuery(hql);

		// Insert, update and delete statements need an active transaction, so one is begun on the
		// session unless one is already active or a cftransaction tag is in progress.
		if (!isSelectQuery)
		{
			Transaction transaction = session.getTransaction();
			if (!transaction.isActive() && TransactionTag.getCurrent() == null)
				session.beginTransaction();
		}
			
		Query query = session.createQuery(hql);
				
		if (params!=null){
			SessionFactory sf=config.getSessionFactory(datasource);
			ParameterMetadataImpl paramMetaDataImpl=null;
			// Parameter metadata comes from the session factory's query plan cache; with any other
			// factory type, counts are not checked and values are bound untyped.
			if (sf instanceof SessionFactoryImpl){
				HQLQueryPlan queryPlan=((SessionFactoryImpl)sf).getQueryPlanCache().getHQLQueryPlan(hql, false, Collections.EMPTY_MAP);
				paramMetaDataImpl=queryPlan.getParameterMetadata();
			}
			
			if (params instanceof List){
				List paramList=(List)params;
				// The list length must equal the number of ordinal placeholders, so "where a=?1
				// and b=?2" with three values throws InvalidQueryParamException.
				if (paramMetaDataImpl!=null &&
					paramList.size()!=paramMetaDataImpl.getOrdinalParameterCount())
					throw new InvalidQueryParamException();
				setQueryParams(query, paramList,paramMetaDataImpl);				
			}else if (params instanceof Map){
				Map passedParams=(Map)params;
				if (paramMetaDataImpl!=null){
					Set namedParamSet=paramMetaDataImpl.getNamedParameterNames();
					// Only the counts are compared here; names are matched case-insensitively
					// while binding.
					if (namedParamSet!=null && passedParams.size()!=namedParamSet.size())
						throw new InvalidQueryParamException();					
				}
				setQueryParams(query, passedParams,paramMetaDataImpl);
			}		
		}
		
		if (queryOptions!=null){
			Object maxResults=queryOptions.get(HibernatePersistenceManager.MAX_RESULTS);
			if (maxResults!=null){				
				// Values are converted with Cast, so strings such as "10" are accepted for the
				// numeric options.
				query.setMaxResults(Cast._int(maxResults));
			}
			
			Object offset=queryOptions.get(HibernatePersistenceManager.OFFSET);
			if (offset!=null){
				query.setFirstResult(Cast._int(offset));
			}	
			
			Object timeout=queryOptions.get(HibernatePersistenceManager.TIMEOUT);
			if (timeout!=null){
				query.setTimeout(Cast._int(timeout));
			}
			
			Object readOnly=queryOptions.get(HibernatePersistenceManager.READ_ONLY);
			if (readOnly!=null){
				query.setReadOnly(Cast._boolean(readOnly));
			}
			
			Object cacheable=queryOptions.get(HibernatePersistenceManager.CACHEABLE);
			if (cacheable!=null){				
				query.setCacheable(Cast._boolean(cacheable));
				// A region name is applied only together with the cacheable option; without it the
				// region key is ignored.
				String cacheRegion=(String) queryOptions.get(CACHE_REGION);
				if (cacheRegion!=null && cacheRegion.length()!=0)
					query.setCacheRegion(cacheRegion);					
			}		
		}
		if (isSelectQuery){
			// When a security manager exists and the query uses a cache region, the query runs in
			// a privileged block limited to file read, write and delete, presumably so the cache
			// can touch disk.
			if (IS_JVM_SECURITY_ENABLED && (query.getCacheRegion() != null)) {
				return AccessController.doPrivileged(new PrivilegedAction<Object> () { 
					@Override
					public Object run() {
						return (unique? query.uniqueResult():query.list());
					} 
				}, null, ALL_FILES_PERMISSION);				
			} else {
				return (unique? query.uniqueResult():query.list());
			}
		}else{
			// Non-select statements return the affected row count.
			return query.executeUpdate();
		}
	}		

	private void setQueryParams(Query query, List params, ParameterMetadataImpl paramMetaDataImpl){
		for (int i=0; i<params.size(); i++) {
			Object param=params.get(i);
			if (paramMetaDataImpl!=null){
				// Ordinal descriptors are 1-based to match the "?1", "?2" placeholders from
				// sanitizeHQL; each value is converted to the expected type's Java class before
				// binding.
				Type hibernateType=paramMetaDataImpl.getOrdinalParameterDescriptor(i+1).getExpectedType();
				Object typedValue=param;
				if (hibernateType!=null){
					Class type=hibernateType.getReturnedClass();
					typedValue=ORMUtils.getTypedValue(param, type);
				}
				query.setParameter(i+1, typedValue, hibernateType);
			}
			else{
				query.setParameter(i+1, param);
			}
		}		
	}
	
	private void setQueryParams(Query query, Map map, ParameterMetadataImpl paramMetaDataImpl){
		for (Object o : map.keySet()) {
			String key=(String) o;
			Object val=map.get(key);
			if (paramMetaDataImpl!=null){
				Set paramNames=paramMetaDataImpl.getNamedParameterNames();
				// The caller's key may differ in case from the HQL name, so the name as written in
				// the query is used for the lookup and the binding.
				String paramName=getActualParamName(key, paramNames);
				Type hibernateType=paramMetaDataImpl.getNamedParameterExpectedType(paramName);
				Object typedValue=val;
				if (hibernateType!=null){
					Class type=hibernateType.getReturnedClass();
					// List values are converted element by element and bound with setParameterList
					// for IN clauses.
					if (val instanceof List){
						typedValue=ORMUtils.getTypedList((List)val, type);
					}else{
						typedValue=ORMUtils.getTypedValue(val, type);
					}						
				}

				if (val instanceof List){
					query.setParameterList(paramName, (List)typedValue);
				} else{
					query.setParameter(paramName, typedValue, hibernateType);
				}
			} else{
				// Without metadata the key is bound as given, so its case must match the query.
				query.setParameter(key, val);
			}
        }		
	}
	/**
	 * Returns the first query parameter name equal to the key ignoring case, or the key itself
	 * when none matches.
	 */
	private String getActualParamName(String key, Set paramNames){
		if (paramNames!=null){
			for (Object paramName : paramNames) {
				String name=(String) paramName;
				if (name.equalsIgnoreCase(key))
					return name;
			}
		}
		return key;
	}
	private boolean isSelectQuery(String query){
		query = query.trim();
		// Takes the text before the first non-word character; "select" or "from" in any case
		// counts as a read, so "FROM Art a" is a select and "update Art set..." is not.
		String action = query.split("\\W+")[0];
		action =  action.toLowerCase();
		if (action.equals("select") || action.equals("from")){
			return true;
		}
		return false;
	}
	
	/**
	 * Throws InvalidEntityException when the object is not a component; a component that is not
	 * mapped gives null, which callers turn into EntityMappingNotFoundException.
	 */
	private String getEntityNameForCFC(Object obj){
		String cfcName=ORMUtils.getCFCName(obj);
		if (cfcName!=null){
			return config.getEntityName(cfcName);			
		}else{
			throw new InvalidEntityException();
		}
	}
	
	/**
	 * Pending changes are written before a cftransaction starts, so earlier work is not committed
	 * or rolled back as part of it.
	 */
	public void beforeTransactionBegin(){
		if(config.getORMSettings().isAutoSessionManagementEnabled())
			sessionManager.flushAllCurrentSessions();
	}	
	
	public void onCommit() {
		//CFTRANSACTION - ds is specified and there is a valid session for that ds
		TransactionTag transaction = TransactionTag.getCurrent(); 
		String transactionDataSource = transaction.getDatasource();
		Map<String,Session> sessionMap = sessionManager.getORMSession();
		Session validSession = null;
		if(sessionMap!=null && transactionDataSource!=null){
			 validSession = sessionMap.get(transactionDataSource);
		}

		// Flushes only when the transaction names no datasource or names one that already has an
		// ORM session in this request; a transaction on another datasource leaves ORM sessions
		// untouched.
		if(transactionDataSource==null || validSession!=null) {
			Session session = getDirtySessionForTransaction();
			if(session==null){
				return;
			}
			if(session instanceof SessionWrapper)
				((SessionWrapper)session).attachTransactionToSession();
			session.flush();
		}
	}
	
	public void onRollback() {
		Session session = getDirtySessionForTransaction();
		if(session==null){
			return;
		}
		// With auto session management on, the session is cleared so the state it holds from
		// rolled-back work is dropped.
		if(config.getORMSettings().isAutoSessionManagementEnabled())
			sessionManager.clearSession(session);
	}
	
	public void onSetSavePoint(String name) {
		Session session = getDirtySessionForTransaction();
		if(session==null){
			return;
		}	
		if(session instanceof SessionWrapper)
			((SessionWrapper)session).attachTransactionToSession();
		session.flush();
	}

	public void afterTransactionCompletion() {
		// Nothing to do
	}
	
	/**
	 * With exactly one open ORM session it is returned directly. Otherwise the single dirty
	 * session is used; with none, the session already in a transaction is returned, which may be
	 * null; with two or more dirty sessions DistributedTransactionNotSupportedException is thrown.
	 */
	private Session getDirtySessionForTransaction() {
		Map<String, Session> ormSessions = sessionManager.getORMSession();
		if (ormSessions!=null && ormSessions.size()==1){
			Iterator<Session> sessionIter = ormSessions.values().iterator();
			if (sessionIter.hasNext())
				return sessionIter.next();
		}	

		List<Session> dirtySessions = sessionManager.getAllDirtySessions();
		if (dirtySessions == null || dirtySessions.size() == 0){
			return sessionManager.getSessionInTransaction();
		}else{
			if (dirtySessions.size() > 1){
				throw new DistributedTransactionNotSupportedException();
			}else{
				return dirtySessions.get(0);
			}
		}
	}
	
	public void onPageRequestEnd(Throwable t){
		// Normal completion and an abort both count as success; any other throwable skips the
		// flush so failed work is not written.
		boolean flush=(t==null ||
				       t instanceof AbortException); 
		flush=flush && !isFlushAtRequestEndDisabled();
		if(flush){
			sessionManager.flushAllCurrentSessions();
		}
		// Sessions are closed on every path, whether or not they were flushed.
		sessionManager.closeAllCurrentSessions(false);
	}
	
	/**
	 * Flushing at request end is disabled when auto session management is off, or when it is on
	 * and the flush-at-request-end setting is false.
	 */
	private boolean isFlushAtRequestEndDisabled() {
		ORMSettings ormSettings = config.getORMSettings();
		return !ormSettings.isAutoSessionManagementEnabled() ||
			 (ormSettings.isAutoSessionManagementEnabled() && !ormSettings.shouldFlushAtRequestEnd());
	}

	public void cleanup() {
		sessionManager.closeAllCurrentSessions(false);
	}
	
	static class HibernateEventListener implements TransactionEventListener, RequestEventListener, CFThreadEventListener{
		/**
		 * Returns null when no manager is current or when it is from another provider, so each
		 * handler becomes a no-op for ORM work.
		 */
		private HibernatePersistenceManager getCurrentPersistenceManager(){
			PersistenceManager persistenceManager=ORMProvider.getDefault().getCurrentPersistenceManager();
			if (persistenceManager instanceof HibernatePersistenceManager){
				return (HibernatePersistenceManager)persistenceManager;
			}
			return null;
		}

		public void afterTransactionBegin(){
		}

		public void afterTransactionCompletion(){
		}

		public void beforeTransactionBegin(){
			HibernatePersistenceManager pm=getCurrentPersistenceManager();
			if (pm!=null){
				pm.beforeTransactionBegin();
			}
		}

		/**
		 * The ORM search service, when present, is notified after the session flush.
		 */
		public void onCommit(){
			HibernatePersistenceManager pm=getCurrentPersistenceManager();
			if (pm!=null){
				pm.onCommit();
			}
			ORMSearchService ormSearchService=ServiceFactory.getOrmSearchService();
			if(ormSearchService != null){
				ormSearchService.onCommit();
			}
		}

		public void onRollback(){
			HibernatePersistenceManager pm=getCurrentPersistenceManager();
			if (pm!=null){
				pm.onRollback();
			}
			ORMSearchService ormSearchService=ServiceFactory.getOrmSearchService();
			if(ormSearchService != null){
				ormSearchService.onRollBack();
			}
		}
		
		/**
		 * A rollback to a savepoint is handled like a full rollback.
		 */
		public void onRollback(String savePointName){
			HibernatePersistenceManager pm=getCurrentPersistenceManager();
			if (pm!=null){
				pm.onRollback();
			}
			ORMSearchService ormSearchService=ServiceFactory.getOrmSearchService();
			if(ormSearchService != null){
				ormSearchService.onRollBack();
			}
		}
		
		public void onSetSavePoint(String name) {
			HibernatePersistenceManager pm=getCurrentPersistenceManager();
			if (pm!=null){
				pm.onSetSavePoint(name);
			}
		}

		public void onPageRequestEnd(Throwable t){
			HibernatePersistenceManager pm=getCurrentPersistenceManager();
			if (pm!=null){
				pm.onPageRequestEnd(t);
			}
			ORMSearchService ormSearchService=ServiceFactory.getOrmSearchService();
			if(ormSearchService != null){
				ormSearchService.onPageRequestEnd(t);
			}
		}

		public void onPageRequestStart() {
		}

		public void onRequestEnd() {
			ORMSearchService ormSearchService=ServiceFactory.getOrmSearchService();
			if(ormSearchService != null){
				ormSearchService.onRequestEnd();
			}
		}

		public void onRequestStart() {
		}

		public void onCFThreadStart(){
			// Nothing to do
		}

		/**
		 * A cfthread's end is treated like a page request end, so the thread's sessions are
		 * flushed and closed by the same rules.
		 */
		public void onCFThreadEnd(Throwable t){
			HibernatePersistenceManager pm=getCurrentPersistenceManager();
			if (pm!=null){
				pm.onPageRequestEnd(t);
			}
		}
	}			
	
	public static class InvalidPKObjectException extends ApplicationException{}
	public static class ObjectNotPersistentException extends NeoException{}
	/**
	 * For JDBC failures the root cause is replaced with the underlying SQLException so the
	 * database error is reported.
	 */
	public static class EntityLoadException extends ApplicationException{
		public EntityLoadException(HibernateException e){
			super(e);
			if (e instanceof JDBCException){
				rootCause = ((JDBCException)e).getSQLException();
			}
		}				
	}
	/**
	 * Same root-cause handling as EntityLoadException, used for errors while running HQL.
	 */
	public static class QueryExecuteException extends ApplicationException{
		public QueryExecuteException(HibernateException e){
			super(e);
			if (e instanceof JDBCException){
				rootCause = ((JDBCException)e).getSQLException();
			}
		}				
	}	
	public static class InvalidQueryParamException extends ApplicationException{};	
	public static class EntityNotFoundException extends ApplicationException{
		public String entityName;	
		public EntityNotFoundException(String entityName){
		this.entityName=entityName;
		}
	}
	public static class InvalidEntityException extends ApplicationException{};
	
	/**
	 * Thrown when more than one ORM session has pending changes at a transaction event.
	 */
	public static class DistributedTransactionNotSupportedException extends ApplicationException
	{
		
	}
	
	/**
	 * Thrown by reload for an object that is not attached to its session.
	 */
	public static class TransientObjectReloadException extends  ApplicationException{}
}
