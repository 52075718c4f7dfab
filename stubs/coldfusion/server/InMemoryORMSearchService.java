// Stand-in for the host application server's ORM search service: keeps the string values of
// entities' simple properties in memory per entity name and answers substring searches on them.
package coldfusion.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import coldfusion.orm.ORMUtils;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.TemplateProxy;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;

import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * A term is matched, ignoring case, as a substring of a field's value; "field:term" limits it to
 * one field and "*" matches every entry. ORMIndex without arguments reloads every entity that
 * addCFCSearchMetadata recorded, so it must run inside a request of the application. With
 * auto-indexing, appendIndexEventListener makes each flush index the entities it inserts or updates.
 */
public class InMemoryORMSearchService implements ORMSearchService {
	/** One indexed entity: the instance and its simple property values as strings. */
	private static final class Entry {
		final Object entity;
		final Map<String, Object> values;

		Entry(Object entity, Map<String, Object> values) {
			this.entity = entity;
			this.values = values;
		}
	}

	private final Map<String, String> cfcToEntity = new CaseInsensitiveMap<>();
	/** entity name -> (id text -> entry) */
	private final Map<String, Map<String, Entry>> index = new CaseInsensitiveMap<>();

	public synchronized void addCFCSearchMetadata(String cfcPath, Object settings, Object configuration) {
		String path = cfcPath.replace('\\', '/').toLowerCase(Locale.ROOT);
		Map<String, String> cfcs = ((HibernateConfiguration) configuration).getCFCEntityNameMap();
		for (Map.Entry<String, String> e : cfcs.entrySet()) {
			if (path.endsWith("/" + e.getKey().replace('.', '/').toLowerCase(Locale.ROOT) + ".cfc")) {
				cfcToEntity.put(e.getKey(), e.getValue());
			}
		}
	}

	public Object getSearchSettings(Map<String, Object> ormSettings) {
		Map<String, Object> result = new CaseInsensitiveMap<>();
		for (Map.Entry<String, Object> e : ormSettings.entrySet()) {
			String k = e.getKey();
			if (k.toLowerCase(Locale.ROOT).startsWith("search") || k.equalsIgnoreCase("autoIndex")) {
				result.put(k, e.getValue());
			}
		}
		return result;
	}

	public boolean isAutoIndex(Object searchSettings) {
		Object v = searchSettings instanceof Map ? ((Map<?, ?>) searchSettings).get("autoIndex") : null;
		String s = v == null ? "" : v.toString().trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || (s.matches("-?[0-9.]+") && Double.parseDouble(s) != 0);
	}

	public synchronized void ORMIndex() {
		for (String entityName : new ArrayList<>(cfcToEntity.values())) {
			ORMIndex(entityName);
		}
	}

	public synchronized void ORMIndex(Object entityNameOrInstance) {
		if (entityNameOrInstance instanceof String) {
			String name = (String) entityNameOrInstance;
			index.remove(name);
			for (Object o : ORMUtils.entityLoad(name)) {
				indexInstance(name, (TemplateProxy) o);
			}
		} else {
			TemplateProxy tp = (TemplateProxy) entityNameOrInstance;
			String cfcName = tp.getName();
			String name = cfcToEntity.get(cfcName);
			indexInstance(name != null ? name : cfcName.substring(cfcName.lastIndexOf('.') + 1), tp);
		}
	}

	/** Indexes the non-empty simple values (strings, numbers, booleans, dates) of the properties declared along the EXTENDS chain. */
	private void indexInstance(String entityName, TemplateProxy tp) {
		Map<String, Object> values = new CaseInsensitiveMap<>();
		StringBuilder id = new StringBuilder();
		for (Object md = tp.getMetadata(); md instanceof Map; md = ((Map<?, ?>) md).get(Key.EXTENDS)) {
			Object props = ((Map<?, ?>) md).get(Key.PROPERTIES);
			for (Object p : props instanceof Object[] ? (Object[]) props : new Object[0]) {
				Map<?, ?> prop = (Map<?, ?>) p;
				String pname = (String) prop.get(Key.NAME);
				Object value = pname == null ? null : tp.getVariableScope().get(pname);
				if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof java.util.Date) {
					values.putIfAbsent(pname, value.toString());
					if ("id".equalsIgnoreCase(String.valueOf(prop.get("fieldtype")))) {
						id.append(value).append('|');
					}
				}
			}
		}
		String key = id.length() > 0 ? id.toString() : "@" + System.identityHashCode(tp);
		index.computeIfAbsent(entityName, k -> new LinkedHashMap<>()).put(key, new Entry(tp, values));
	}

	public synchronized void ORMIndexPurge() {
		index.clear();
	}

	public synchronized void ORMIndexPurge(String entityName) {
		index.remove(entityName);
	}

	public Object ORMSearch(String term, String entityName) {
		return ORMSearch(term, entityName, null, null);
	}

	public Object ORMSearch(String term, String entityName, Object fields) {
		return ORMSearch(term, entityName, fields, null);
	}

	/** @return the matching entity instances */
	public synchronized Object ORMSearch(String term, String entityName, Object fields, Map options) {
		List<Object> result = new ArrayList<>();
		for (Entry e : matches(term, entityName, fields)) {
			result.add(e.entity);
		}
		return result;
	}

	public Object ORMSearchOffline(String term, String entityName, Object selectFields) {
		return ORMSearchOffline(term, entityName, selectFields, null, null);
	}

	public Object ORMSearchOffline(String term, String entityName, Object selectFields, Object searchFields) {
		return ORMSearchOffline(term, entityName, selectFields, searchFields, null);
	}

	/** @return per match a map of the selected fields' indexed values (all fields when none are selected) */
	public synchronized Object ORMSearchOffline(String term, String entityName, Object selectFields, Object searchFields, Map options) {
		Set<String> select = fieldSet(selectFields);
		List<Map<String, Object>> result = new ArrayList<>();
		for (Entry e : matches(term, entityName, searchFields)) {
			Map<String, Object> row = new CaseInsensitiveMap<>();
			e.values.forEach((k, v) -> {
				if (select == null || select.contains(k.toLowerCase(Locale.ROOT))) {
					row.put(k, v);
				}
			});
			result.add(row);
		}
		return result;
	}

	private List<Entry> matches(String term, String entityName, Object fields) {
		Set<String> only = fieldSet(fields);
		String t = term == null ? "*" : term.trim().toLowerCase(Locale.ROOT);
		int colon = t.indexOf(':');
		if (colon > 0) {
			only = new HashSet<>(List.of(t.substring(0, colon).trim()));
			t = t.substring(colon + 1).trim();
		}
		List<Entry> found = new ArrayList<>();
		Map<String, Entry> entries = index.get(entityName);
		for (Entry e : entries == null ? List.<Entry>of() : entries.values()) {
			for (Map.Entry<String, Object> v : e.values.entrySet()) {
				if ((only == null || only.contains(v.getKey().toLowerCase(Locale.ROOT)))
						&& (t.equals("*") || v.getValue().toString().toLowerCase(Locale.ROOT).contains(t))) {
					found.add(e);
					break;
				}
			}
		}
		return found;
	}

	/** A comma list, array or collection of field names, lower-cased; null when none is given. */
	private static Set<String> fieldSet(Object fields) {
		Collection<?> c = fields instanceof Object[] ? Arrays.asList((Object[]) fields)
				: fields instanceof Collection ? (Collection<?>) fields
				: fields instanceof String && !((String) fields).isBlank() ? Arrays.asList(((String) fields).split(",")) : null;
		if (c == null || c.isEmpty()) {
			return null;
		}
		Set<String> set = new HashSet<>();
		for (Object o : c) {
			set.add(String.valueOf(o).trim().toLowerCase(Locale.ROOT));
		}
		return set;
	}

	/** Auto-indexing: an entity inserted or updated by a flush is indexed under its entity name. */
	public void appendIndexEventListener(Object eventListenerRegistry) {
		AutoIndexer indexer = new AutoIndexer();
		((EventListenerRegistry) eventListenerRegistry).appendListeners(EventType.POST_INSERT, indexer);
		((EventListenerRegistry) eventListenerRegistry).appendListeners(EventType.POST_UPDATE, indexer);
	}

	private final class AutoIndexer implements PostInsertEventListener, PostUpdateEventListener {
		public void onPostInsert(PostInsertEvent event) {
			index(event.getPersister().getEntityName(), event.getEntity());
		}

		public void onPostUpdate(PostUpdateEvent event) {
			index(event.getPersister().getEntityName(), event.getEntity());
		}

		private void index(String entityName, Object entity) {
			synchronized (InMemoryORMSearchService.this) {
				indexInstance(entityName, (TemplateProxy) entity);
			}
		}

		public boolean requiresPostCommitHanding(EntityPersister persister) {
			return false;
		}
	}

	// Notifications: the index is only changed by ORMIndex, ORMIndexPurge and the auto-indexer.
	public void onFlush() { }
	public void onCommit() { }
	public void onRollBack() { }
	public void onPageRequestEnd(Throwable error) { }
	public void onRequestEnd() { }
	public void buildIndexHierarchyGraph() { }
	public void removeSearchFactory(ApplicationScope application) { }
	public void setSearchSettings(Object searchSettings) { }
	public Object getSearchManager() { return this; }
}
