/*
 * Builds a Hibernate Criteria query for one entity, opened at construction on the session for the
 * given datasource. Callers add equality filters, sort orders and paging or caching options in any
 * order, then fetch the Criteria to run it. Each field or sort name is translated to the mapped
 * property name through the component metadata, and unknown names raise PropertyNotFoundException.
 */
package coldfusion.orm.hibernate;

import coldfusion.orm.ORMUtils;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;

import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * This class builds Criteria for searching records on Hibernate
 */
public class CriteriaBuilder {

	private CFCMetadataImpl cfcMetadata;
	private Criteria criteria;

	public CriteriaBuilder(CFCMetadataImpl cfcMetadata, String datasource) {
		this.cfcMetadata = cfcMetadata;
		String entityName = cfcMetadata.getEntityName();
		Session session = HibernateSessionManager.getInstance().getSession(datasource);
		criteria = session.createCriteria(entityName);
	}

	/**
	 * Map keys are treated as field names and each entry becomes one restriction, so all of them
	 * are combined with AND.
	 */
	public void addFields(Map fieldNameVsValues) {
		Set<Map.Entry<String, Object>> fields = fieldNameVsValues.entrySet();
		for (Map.Entry<String, Object> field : fields) {
			addField(field.getKey(), field.getValue());
		}
	}

	public void addField(String fieldName, Object fieldValue) {
		String propertyName = cfcMetadata.getPropertyName(fieldName);

		if (propertyName == null) {
			throw new PropertyNotFoundException(fieldName);
		}

		// The value is converted to the property's declared class with ORMUtils.getTypedValue
		// before comparison, so the restriction uses the mapped type.
		Class typeClass = cfcMetadata.getPropertyType(fieldName);
		fieldValue = ORMUtils.getTypedValue(fieldValue, typeClass);

		if (fieldValue == null) // For null values, equality check doesn't work, isNull must be used
		{
			criteria.add(Restrictions.isNull(propertyName));
		} else {
			criteria.add(Restrictions.eq(propertyName, fieldValue));
		}
	}

	/**
	 * For example, "name desc, age" gives the entries "name desc" and "age". The first splits at
	 * its space into column "name" with order "desc"; the second has no space, so "age" sorts
	 * ascending. Any order word other than desc (case-insensitive) also sorts ascending.
	 */
	public void addOrderBy(String orderBy, boolean ignoreCase) {
		String[] orderByEntries = orderBy.split(",");
		int index;
		String col;
		String sortOrder;
		for (String orderByEntry : orderByEntries) {
			orderByEntry = orderByEntry.trim();
			index = orderByEntry.indexOf(' ');
			if (index != -1) {
				col = orderByEntry.substring(0, index).trim();
				sortOrder = orderByEntry.substring(index + 1).trim();
			} else {
				col = orderByEntry;
				sortOrder = "asc";
			}
			addSortOption(col, sortOrder, ignoreCase);
		}
	}

	public void addSortOption(String sortColumn, String sortOrder, boolean ignoreCase) {
		String sortCol = cfcMetadata.getPropertyName(sortColumn);
		if (sortCol == null) {
			throw new PropertyNotFoundException(sortColumn);
		}

		Order order;
		if (sortOrder.equalsIgnoreCase("desc")) {
			order = Order.desc(sortCol);
		} else {
			order = Order.asc(sortCol);
		}

		if (ignoreCase) {
			order.ignoreCase();
		}

		criteria.addOrder(order);
	}

	/**
	 * A maxResults or offset below zero, such as -1, is ignored and the Criteria keeps its
	 * default. The timeout is applied as given. cachename is used only when a cacheable key is
	 * present and the name is non-empty.
	 */
	public void addOptions(Map options) {
		Object max = options.get("maxResults");

		if (max != null) {
			int maxVal = Cast._int(max);
			if (maxVal > -1) {
				criteria.setMaxResults(maxVal);
			}
		}

		Object offset = options.get("offset");
		if (offset != null) {
			int offsetVal = Cast._int(offset);
			if (offsetVal > -1) {
				criteria.setFirstResult(offsetVal);
			}
		}

		Object timeout = options.get("timeout");

		if (timeout != null) {
			criteria.setTimeout(Cast._int(timeout));
		}

		Object cacheable = options.get("cacheable");
		if (cacheable != null) {
			criteria.setCacheable(Cast._boolean(cacheable));
			String cacheRegion = (String) options.get("cachename");
			if (cacheRegion != null && cacheRegion.length() != 0) {
				criteria.setCacheRegion(cacheRegion);
			}
		}
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public static class PropertyNotFoundException extends ApplicationException {
		public String name;

		public PropertyNotFoundException(String name) {
			this.name = name;
		}
	}
}
