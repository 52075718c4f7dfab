package coldfusion.orm.hibernate;

import coldfusion.orm.CFCMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.metadata.ClassMetadata;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.type.CompositeType;
import org.hibernate.type.Type;

/**
 * Mapping facts of one entity, taken from Hibernate's metadata once the session factory is built.
 * Field names from components may be given in any case; they are matched to the mapped property
 * names case-insensitively.
 */
public class CFCMetadataImpl implements CFCMetadata {

	/**
	 * Name of the synthetic property Hibernate adds for an id class; it is no component field.
	 */
	private static final String IDENTIFIER_MAPPER = "_identifierMapper";

	private final String entityName;
	private final boolean compositeKey;
	private final List<String> pkFieldNames;
	private final List<String> columnPropertyNames;
	/** lower-cased field name -> mapped property name, for key fields and properties */
	private final Map<String, String> propertyNames = new HashMap<String, String>();
	/** lower-cased key field name -> mapped key field name */
	private final Map<String, String> pkNames = new HashMap<String, String>();
	/** lower-cased field name -> Java class of its values */
	private final Map<String, Class> propertyTypes = new HashMap<String, Class>();

	public CFCMetadataImpl(ClassMetadata classMetadata, PersistentClass persistentClass) {
		entityName = classMetadata.getEntityName();

		// The key: an embedded composite identifier contributes its parts, a single identifier
		// its property.
		Type idType = classMetadata.getIdentifierType();
		String idProperty = classMetadata.getIdentifierPropertyName();
		boolean embedded = persistentClass != null ? persistentClass.hasEmbeddedIdentifier() : idProperty == null;
		List<String> keys = new ArrayList<String>();
		if ((embedded || idProperty == null) && idType instanceof CompositeType) {
			CompositeType componentType = (CompositeType) idType;
			String[] names = componentType.getPropertyNames();
			Type[] types = componentType.getSubtypes();
			for (int i = 0; i < names.length; i++) {
				keys.add(names[i]);
				addKey(names[i], types[i]);
			}
			compositeKey = true;
		} else {
			if (idProperty != null) {
				keys.add(idProperty);
				addKey(idProperty, idType);
			}
			compositeKey = false;
		}
		pkFieldNames = keys.isEmpty() ? null : Collections.unmodifiableList(keys);

		// The other properties; collections and associations to entities are no columns of
		// the entity.
		List<String> columns = new ArrayList<String>();
		String[] names = classMetadata.getPropertyNames();
		Type[] types = classMetadata.getPropertyTypes();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (IDENTIFIER_MAPPER.equals(name)) {
				continue;
			}
			Type type = types[i];
			addProperty(name, type);
			if (type == null || !(type.isCollectionType() || type.isEntityType() || type.isAnyType())) {
				columns.add(name);
			}
		}
		columnPropertyNames = Collections.unmodifiableList(columns);
	}

	private void addKey(String name, Type type) {
		pkNames.put(lower(name), name);
		addProperty(name, type);
	}

	private void addProperty(String name, Type type) {
		String key = lower(name);
		propertyNames.put(key, name);
		propertyTypes.put(key, getReturnedClass(type));
	}

	/**
	 * The class of the type's values; Object when the type is unknown or cannot tell.
	 */
	static Class getReturnedClass(Type type) {
		if (type != null) {
			try {
				Class returned = type.getReturnedClass();
				if (returned != null) {
					return returned;
				}
			} catch (RuntimeException e) {
				// An association whose target class cannot be resolved: values are taken as they are.
			}
		}
		return Object.class;
	}

	private static String lower(String name) {
		return name.toLowerCase(Locale.ENGLISH);
	}

	public String getEntityName() {
		return entityName;
	}

	public boolean hasCompositePrimaryKey() {
		return compositeKey;
	}

	/**
	 * The key field names as mapped, or null when the entity has no identifier property.
	 */
	public List<String> getPKFieldNames() {
		return pkFieldNames;
	}

	/**
	 * The mapped name of a key field, or null when the field is not part of the key.
	 */
	public String getPKFieldName(String fieldName) {
		return fieldName == null ? null : pkNames.get(lower(fieldName));
	}

	public boolean isPKField(String fieldName) {
		return getPKFieldName(fieldName) != null;
	}

	/**
	 * The mapped name of a key field or property, or null when the entity has no such field.
	 */
	public String getPropertyName(String fieldName) {
		return fieldName == null ? null : propertyNames.get(lower(fieldName));
	}

	/**
	 * The Java class of a field's values, or null for an unknown field.
	 */
	public Class getPropertyType(String fieldName) {
		return fieldName == null ? null : propertyTypes.get(lower(fieldName));
	}

	/**
	 * The non-key properties stored in the entity's own columns, in mapping order.
	 */
	public List<String> getColumnPropertyNames() {
		return columnPropertyNames;
	}
}
