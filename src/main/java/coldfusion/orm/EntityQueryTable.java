/*
 * Turns ORM entity objects into a one-table query result: a single entity gives one row, and a
 * List gives one row per element. The columns come from the ORM configuration's metadata for the
 * entity's component, with column properties first and primary-key fields after them. Each
 * property's Java type is mapped to a java.sql.Types code. Each row is then filled by reading
 * those properties from the entity. For a list, the metadata is built from the first element only,
 * and every later element is read with those same column names.
 */
package coldfusion.orm;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.imq.rttExpr;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntityQueryTable extends QueryTable
{
	public EntityQueryTable(Object obj)
	{
		this(obj,null);
	}
	
	public EntityQueryTable(Object obj, String cfcName)
	{
		//allow a list of entities
		if (obj instanceof List)
		{
			// An empty list leaves meta and the columns unset and adds no rows.
			List objList = (List)obj;
			int size = objList.size();
			if (size > 0)
			{
				Object o = objList.get(0);
				// Only the first element decides the columns, so later elements are assumed to be
				// of the same component.
				meta = buildQueryMetaData(o,cfcName);
				if (meta == null)
					throw new InvalidEntityException();
				col_names = meta.getColumnLabels();
				col_count = col_names.length;
				Iterator iter = objList.iterator();
				while(iter.hasNext())
				{
					// Each element must be a PersistentTemplateProxy, or getValue throws
					// InvalidEntityException partway through filling the table.
					addRow(getRowdata(col_names,iter.next()));
				}
			}
		}
		else 
		{
			meta = buildQueryMetaData(obj,cfcName);
			if (meta == null)
				throw new InvalidEntityException();
			col_names = meta.getColumnLabels();
			col_count = col_names.length;
			addRow(getRowdata(col_names,obj));
		}
	}
	
	/**
	 * Reads the properties in column order. Nested component proxies become their string form and
	 * nulls become "", so no cell holds null.
	 */
	private Object[] getRowdata(String[] properties, Object entity)
	{
		int size = properties.length;
		Object rowdata[] = new Object[size];
		for (int j=0; j<size; j++)
		{
			String property = properties[j];
			Object value = getValue(entity,property);
			if (value instanceof TemplateProxy) 
				value = value.toString();
			rowdata[j] = (value == null) ? "" : value;
		}
		return rowdata;
	}
	
	private Object getValue(Object entity, String propertyName)
	{
		if (entity instanceof PersistentTemplateProxy)
		{
			return ((PersistentTemplateProxy)entity).getProperty(propertyName);
		}
		throw new InvalidEntityException();
	}
	
	private QueryTableMetaData buildQueryMetaData(Object obj, String cfcName)
	{
		ORMConfiguration ormConfig = ORMProvider.getDefault().getCurrentConfiguration();
		// An explicit component name is resolved through the configuration. Otherwise the name is
		// derived from the object itself.
		cfcName = (cfcName!=null && cfcName.length()!=0) ? 
					ormConfig.getCFCName(cfcName) :
					ORMUtils.getCFCName(obj);
		if (cfcName != null)
		{
			CFCMetadata cfc = ormConfig.getCFCMetadata(cfcName);
			if (cfc != null)
			{
				ArrayList<String> propertyNames = new ArrayList<String>();
				propertyNames.addAll(cfc.getColumnPropertyNames());
				// Primary-key fields are appended after the column properties, so key columns
				// always come last in the table.
				propertyNames.addAll(cfc.getPKFieldNames());
				int count = propertyNames.size();
				String[] col_names = new String[count];
				int[] col_types = new int[count];
				String[] type_names = new String[count];
				for (int i=0; i<count; i++)
				{
					String propertyName = propertyNames.get(i);
					Class type = cfc.getPropertyType(propertyName);
					int sqlType = getSQLType(type);
					col_names[i] = propertyName;
					col_types[i] = sqlType;
					// The type name is derived from the same SQL code, so the labels, names and
					// codes arrays stay index-aligned.
					type_names[i] = rttExpr.getSqlTypeName(sqlType);
				}
				return new QueryTableMetaData(col_names,type_names,col_types);
			}
		}
		// Null means no component name or metadata was found, and both constructors turn this into
		// InvalidEntityException.
		return null;
	}
	
	/**
	 * Order matters: java.sql.Time and Timestamp extend java.util.Date, so they are tested before
	 * the Date branch, which would otherwise map them to DATE. Types not listed map to
	 * JAVA_OBJECT.
	 */
	private int getSQLType(Class clazz)
	{
		if (String.class.isAssignableFrom(clazz))
		{
			return Types.VARCHAR;
		}
		else if (int.class.isAssignableFrom(clazz) || Integer.class.isAssignableFrom(clazz) )
		{
			return Types.INTEGER;
		}
		else if (long.class.isAssignableFrom(clazz) || Long.class.isAssignableFrom(clazz))
		{
			return Types.BIGINT;
		}
		else if (float.class.isAssignableFrom(clazz) || Float.class.isAssignableFrom(clazz))
		{
			return Types.REAL;
		}
		else if (double.class.isAssignableFrom(clazz) || Double.class.isAssignableFrom(clazz))
		{
			return Types.DOUBLE;
		}
		else if (BigDecimal.class.isAssignableFrom(clazz))
		{
			return Types.DECIMAL;
		}
		else if (boolean.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz))
		{
			return Types.BOOLEAN;
		}
		else if (byte[].class.isAssignableFrom(clazz))
		{
			return Types.BINARY;
		}
		else if (java.sql.Time.class.isAssignableFrom(clazz))
		{
			return Types.TIME;
		}
		else if (java.sql.Timestamp.class.isAssignableFrom(clazz))
		{
			return Types.TIMESTAMP;
		}
		else if (java.util.Date.class.isAssignableFrom(clazz) || java.sql.Date.class.isAssignableFrom(clazz))
		{
			return Types.DATE;
		}
		else
		{
			return Types.JAVA_OBJECT;
		}
	}
	
	public static class InvalidEntityException extends ApplicationException{}
}
