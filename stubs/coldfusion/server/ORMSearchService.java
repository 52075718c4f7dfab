// Stand-in for the host application server's ORMSearchService: the full-text search service the
// ORM plug-in notifies and forwards the ORMIndex/ORMSearch functions to.
package coldfusion.server;

import java.util.Map;

import coldfusion.runtime.ApplicationScope;

public interface ORMSearchService {
	/** @param cfcPath the component file; settings the ORMSettings; configuration the HibernateConfiguration */
	void addCFCSearchMetadata(String cfcPath, Object settings, Object configuration);

	/** @param eventListenerRegistry Hibernate's EventListenerRegistry of a session factory */
	void appendIndexEventListener(Object eventListenerRegistry);

	void buildIndexHierarchyGraph();

	Object getSearchManager();

	/** @param ormSettings the raw ormsettings map of the application */
	Object getSearchSettings(Map<String, Object> ormSettings);

	/** @param searchSettings what getSearchSettings returned */
	boolean isAutoIndex(Object searchSettings);

	void onCommit();

	void onFlush();

	void onPageRequestEnd(Throwable error);

	void onRequestEnd();

	void onRollBack();

	void ORMIndex();

	void ORMIndex(Object entityNameOrInstance);

	void ORMIndexPurge();

	void ORMIndexPurge(String entityName);

	Object ORMSearch(String term, String entityName);

	Object ORMSearch(String term, String entityName, Object fields);

	Object ORMSearch(String term, String entityName, Object fields, Map options);

	Object ORMSearchOffline(String term, String entityName, Object selectFields);

	Object ORMSearchOffline(String term, String entityName, Object selectFields, Object searchFields);

	Object ORMSearchOffline(String term, String entityName, Object selectFields, Object searchFields, Map options);

	void removeSearchFactory(ApplicationScope application);

	void setSearchSettings(Object searchSettings);
}
