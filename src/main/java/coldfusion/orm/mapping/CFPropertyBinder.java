/*
 * Builds the CFCPersistenceMetadata mapping for one component from its component metadata,
 * checking it against live database table metadata and filling gaps from it when that metadata is
 * available. The constructor loads the component metadata and picks the DBMetaData for the
 * component's datasource. getCFCPersistenceMetadata then builds the result once: it reads
 * component-level attributes, which includes looking up the table, merges mapped-superclass
 * properties, and binds each persistent property through a create method chosen by its fieldType.
 * Every create method shares the binder's naming strategy, table metadata and the partly built
 * cfcPmd, so component-level data must be read before any property is bound. Invalid or missing
 * attributes surface as the three nested exception types.
 */
package coldfusion.orm.mapping;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMSettings;
import coldfusion.orm.db.SQLToJavaTypes;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.sql.ColumnMetaData;
import coldfusion.sql.DBMetaData;
import coldfusion.sql.ForeignKeyMetaData;
import coldfusion.sql.TableMetaData;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/*
 * 
 * CFPropertyBinder works in the following hierarchical order:
 * 
 * 1. constructor: to get CFC Metadata
 * 2. readCFCData(): to gather all the CFC Level attributes
 * 3. readProperties(): to gather the property/Field level data
 * 
 */
public class CFPropertyBinder {
	/**
	 * Component metadata of the CFC. It may later be replaced by a clone that carries merged
	 * mapped-superclass properties, and its "properties" entry may be overwritten with properties
	 * generated from the database table.
	 */
	private AttributeCollection metadata;
	private String cfcName;
	/**
	 * Built lazily by getCFCPersistenceMetadata and filled in by the read and create methods. It
	 * stays null for a non-persistent component, or when no properties could be found or
	 * generated.
	 */
	private CFCPersistenceMetadata cfcPmd;
	/**
	 * Null when no metadata map was supplied or when the datasource uses the drop-create option;
	 * every database lookup in this class is skipped in that case.
	 */
	private DBMetaData dbMetaData;
	private ORMSettings ormSettings;
	private NamingStrategy namingStrategy;
	/**
	 * Metadata of the entity's own table, looked up in readCFCData. It is null when there is no
	 * database metadata or the table was not found. The create methods resolve columns through it,
	 * and the missing-id error messages depend on it.
	 */
	private TableMetaData tableMetaData;
	/**
	 * Set once metadata has been cloned, so later merges further up a mapped-superclass chain keep
	 * writing to the same copy.
	 */
	private boolean metadataCloned = false;

	private static final String ARRAY = "array";
	private static final String STRUCT = "struct";

	/**
	 * Each comma-separated cascade entry is trimmed and lowercased before lookup, so this set
	 * holds lowercase names only.
	 */
	private static Set<String> cascadeOptions = new HashSet<String>(); // whitelist of valid options
	/**
	 * Lowercase strategy names; callers lowercase the cacheUse value before checking it and handle
	 * "none" separately, so "none" is not in this set.
	 */
	private static Set<String> cacheStrategies = new HashSet<String>();
	static {
		cascadeOptions.add("delete");
		cascadeOptions.add("save-update");
		cascadeOptions.add("refresh");
		cascadeOptions.add("delete-orphan");
		cascadeOptions.add("merge");
		cascadeOptions.add("all");
		cascadeOptions.add("all-delete-orphan");
	}

	static {
		cacheStrategies.add("read-only");
		cacheStrategies.add("nonstrict-read-write");
		cacheStrategies.add("read-write");
		cacheStrategies.add("transactional");
	}

	// package of this cfc, used to qualify unqualified cfc names
	private String cfcpackage;
	/**
	 * Key under which component metadata holds the parent component, either as the parent's
	 * metadata collection or as a name string.
	 */
	private static final String EXTENDS = "EXTENDS";

	private static final Set<String> numericTypes = new HashSet<String>();

	static {
		numericTypes.add("byte");
		numericTypes.add("short");
		numericTypes.add("int");
		numericTypes.add("integer");
		numericTypes.add("long");
		numericTypes.add("float");
		numericTypes.add("double");
	};

	/**
	 * Loads basic component metadata from pathToCFC through the current request's page context,
	 * rethrowing any Throwable wrapped in RuntimeWrapper. The datasource attribute, possibly null,
	 * selects the database metadata before the CFC name is read.
	 */
	public CFPropertyBinder(String pathToCFC,
			Map<String, DBMetaData> dbMetaDataMap, ORMSettings ormsettings,
			NamingStrategy namingStrategy) throws Exception {
		this.ormSettings = ormsettings;
		this.namingStrategy = namingStrategy;
		NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
		try {
			metadata = (AttributeCollection) MetadataUtils
					.getBasicComponentMetadata(VFSFileFactory
							.getFileObject(pathToCFC), pageContext, null);
		} catch (Throwable throwable) {
			throw new RuntimeWrapper(throwable);
		}
		String dataSource = (String) metadata.get("datasource");
		this.dbMetaData = getDBMetaData(dataSource, dbMetaDataMap);
		this.cfcName = (String) metadata.get("name");

		// caching the package of this cfc.
		int lastIndex = cfcName.lastIndexOf('.');
		// Caches the package part of the dotted CFC name for qualifying short names:
		// "model.shop.Order" gives "model.shop", while a name without a dot leaves cfcpackage
		// null, so short names are then never qualified.
		if (lastIndex != -1) {
			this.cfcpackage = cfcName.substring(0, lastIndex);
		}

	}

	/**
	 * Returns the DBMetaData for the component's datasource, falling back to the application's
	 * default datasource when the attribute is absent. Instances are created on first use and
	 * stored in dbMetaDataMap, so binders given the same map reuse one instance per datasource. A
	 * SQLException while creating one is rethrown wrapped in RuntimeWrapper.
	 */
	private DBMetaData getDBMetaData(String dataSource,
			Map<String, DBMetaData> dbMetaDataMap) {
		if (dbMetaDataMap == null) {
			return null;
		}
		if (dataSource == null) {
			dataSource = ormSettings.getDataSource();
		}

		// Under the drop-create option the existing database schema is not consulted, so all table
		// and column lookups are skipped for this component.
		if (ormSettings.getDBCreateOption(dataSource) == ORMSettings.DB_DROP_CREATE) {
			return null;
		}

		DBMetaData dbMetaData = dbMetaDataMap.get(dataSource);
		if (dbMetaData == null) {
			try {
				dbMetaData = new DBMetaData(dataSource);
				dbMetaDataMap.put(dataSource, dbMetaData);
			} catch (SQLException e) {
				throw new RuntimeWrapper(e);
			}
		}
		return dbMetaData;
	}

	public String getCFCName() {
		return cfcName;
	}

	/**
	 * Uses the lenient toBoolean: only "true" or "yes" in any case count, and a missing attribute
	 * means not persistent.
	 */
	public boolean isPersistent() {
		String persistentStr = (String) metadata.get("persistent");
		return toBoolean(persistentStr);
	}

	/**
	 * Reports whether at least one declared property is persistent. A missing persistent attribute
	 * counts as persistent; otherwise Cast._boolean decides, so a value it cannot convert throws
	 * instead of returning false.
	 */
	public boolean hasPersistentField() {
		Object[] props = (Object[]) metadata.get("properties");
		if (props == null) {
			return false;
		}
		for (Object prop : props) {
			AttributeCollection attr = (AttributeCollection) prop;
			String persistentStr = (String) attr.get("persistent");
			// properties without a persistent attribute are persistent by default
			if (persistentStr == null || Cast._boolean(persistentStr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized so concurrent callers trigger a single build, and the result is cached in
	 * cfcPmd. For a non-persistent component nothing is cached, so each call repeats the check and
	 * returns null.
	 */
	public synchronized CFCPersistenceMetadata getCFCPersistenceMetadata() {
		if (cfcPmd == null) {
			try {
				buildCFCPersistenceMetadata();
			} catch (RuntimeException e) {
				// A failed build leaves no half-built result behind.
				cfcPmd = null;
				throw e;
			}
		}
		return cfcPmd;
	}

	/**
	 * Steps run in this order: parent lookup, component attributes, optional generation from the
	 * table, mapped-superclass merge, property binding, then the id check. readCFCData must run
	 * before every step that reads tableMetaData or the table name. The caller relies on cfcPmd,
	 * which this method assigns; the return value only mirrors it.
	 */
	private CFCPersistenceMetadata buildCFCPersistenceMetadata() {
		if (!isPersistent()) {
			return null;
		}
		// Non-null for a persistent parent or for a mapped-superclass parent. Only a persistent
		// parent is recorded as the parent CFC, but either kind prevents properties from being
		// generated from the database.
		Map<String, String> parentCFCMap = getParentCFCName();
		boolean hasPersistentField = hasPersistentField();

		cfcPmd = new CFCPersistenceMetadata();
		if (parentCFCMap != null) {
			if(parentCFCMap.get("persistent") != null){
				cfcPmd.setParentCfcName(parentCFCMap.get("name"));
			}
		}

		readCFCData();

		// generate properties from db if not supplied from cfc. Not applicable for SingleTabled entities.
		if (!hasPersistentField && parentCFCMap == null) {
			generatePropertiesFromDB();
			// generatePropertiesFromDB clears cfcPmd when it cannot or must not generate
			// properties; the null result then means there is no entity.
			if (cfcPmd == null) {
				return null;
			}
		}

		// if the CFC is not SingleTabled or TablePerClass (not a subclass in these strategies)
		if (metadata.get("discriminatorValue") == null && metadata.get("joinColumn") == null) {
			readPropertiesFromMappedSuperClass(metadata); //inject Parents properties (if parent is MappedSuperClass) in runtime metadata.
		}

		// Checked again instead of reusing the earlier flag, because generatePropertiesFromDB and
		// the mapped-superclass merge may have added properties to metadata since the first check.
		if (!hasPersistentField()) {
			return cfcPmd;
		}

		readProperties();

		/*
		 * A subclass of a persistent CFC does not require an Id Field.
		 * Otherwise a property named "id" is promoted to the id field, or an error is raised.
		 */
		addIdFieldIfNotDefined();
		return cfcPmd;
	}

	/**
	 * Only a root entity needs its own id. If none was bound, a plain property named id may be
	 * promoted. Otherwise the error depends on the table lookup: with database metadata but no
	 * table, the message names the table plus whichever of schema and catalog are set; in every
	 * other case it is idNotDefined.
	 */
	private void addIdFieldIfNotDefined() {
		if (cfcPmd.getIdField() == null && cfcPmd.getParentCfcName() == null ) {
			// See if we can take id field from cfc
			IDField idField = getIdFieldFromPropertyFields();
			if (idField != null) {
				cfcPmd.addIdField(idField);
			} else {
				// tableMetaData can be null here while database metadata exists only when the
				// create option is not none, since readCFCData already throws for a missing table
				// under the none option.
				if (dbMetaData != null && tableMetaData == null) {
					if (cfcPmd.getSchema() == null && cfcPmd.getCatalog() == null) {
						throw(new AttributeValidationException(RB.getString(this, "undefinedId_NoTable", cfcName, cfcPmd
								.getTableName())));
					} else if (cfcPmd.getCatalog() == null) {
						throw(new AttributeValidationException(RB.getString(this, "undefinedId_NoTableSchema", cfcName, cfcPmd
								.getTableName(), cfcPmd.getSchema())));
					} else {
						throw(new AttributeValidationException(RB.getString(this, "undefinedId_NoTableSchemaCatalog", cfcName, cfcPmd
								.getTableName(), cfcPmd.getSchema(), cfcPmd.getCatalog())));
					}
				} else {
					throw(new AttributeValidationException(RB.getString(this, "idNotDefined", cfcName)));
				}
			}
		}
	}

	/**
	 * Finds a bound column property named id in any case, then checks the raw declaration of the
	 * same name; promotion happens only when that declaration has no fieldType. Example: a
	 * property named "ID" with generator "increment" becomes an IDField carrying the property's
	 * column, data type and positive length plus an increment generator. An explicit fieldType
	 * such as "column" yields null, and the caller raises an error.
	 */
	private IDField getIdFieldFromPropertyFields() {
		List<PropertyField> propertyFields = cfcPmd.getPropertyFields();
		PropertyField idPropField = null;

		for (Iterator<PropertyField> iter = propertyFields.iterator(); iter.hasNext();) {
			PropertyField field = iter.next();
			if (field.getName().equalsIgnoreCase("id")) {
				idPropField = field;
				break;
			}
		}

		if (idPropField == null) {
			return null;
		}

		Object[] propsArray = (Object[]) metadata.get("properties");
		for (Object o : propsArray) {
			Map<String, String> props = (Map<String, String>) o;
			String propertyName = props.get("name");
			if (!propertyName.equalsIgnoreCase("id")) {
				continue;
			}

			String fieldType = props.get("fieldType");
			if (fieldType == null) {
				// promote propertyfield to idfield
				propertyFields.remove(idPropField);
				IDField idField = new IDField();
				idField.setName(idPropField.getName());
				idField.setColumn(idPropField.getColumn());
				idField.setDataType(idPropField.getDataType());
				if (idPropField.getLength() > 0)
					idField.setLength(idPropField.getLength());

				IDGenerator idGenerator = createIdGenerator(props);
				if (idGenerator != null) {
					idField.setGenerator(idGenerator);
				}
				return idField;
			} else {
				return null; // explicit field type given
			}
		}

		return null;
	}

	/**
	 * Reads all <cfcomponent> level metadata attributes
	 */
	private void readCFCData() {

		cfcPmd.setCfcName(cfcName);

		// A persistent component may not also be flagged mappedSuperClass; components with that
		// flag only lend their properties to subclasses through
		// readPropertiesFromMappedSuperClass.
		String mappedSuperClassStr = (String) metadata.get("mappedSuperClass");
		if (toBoolean(mappedSuperClassStr)) {
			throw(new AttributeValidationException(RB.getString(this, "persistentMappedSuperClass", cfcName)));
		}

		String datasource = (String) metadata.get("datasource");
		if (datasource == null) {
			datasource = ormSettings.getDataSource();
		}
		cfcPmd.setDatasource(datasource);

		// The entity name defaults to the last dotted segment of the CFC name, also when the
		// attribute is blank: "model.shop.Order" gives "Order".
		String entityName = (String) metadata.get("entityname");
		if (entityName == null || entityName.trim().length() == 0) {
			entityName = getUnqualifiedName(cfcName);
		}
		cfcPmd.setEntityName(entityName);

		// An explicit table name has surrounding backticks stripped; a defaulted one is taken as
		// is. Both then pass through the naming strategy, and the result is the name used for
		// every later table lookup and foreign key comparison.
		String tableName = (String) metadata.get("table");
		if (tableName == null || tableName.trim().length() <= 0) {
			tableName = entityName; // table name defaults to entity name
		} else {
			tableName = getDBUnescapedName(tableName);
		}
		tableName = namingStrategy.getTableName(tableName);
		cfcPmd.setTableName(tableName);

		String schema = (String) metadata.get("schema");
		// Schema and catalog fall back to the per-datasource defaults from the ORM settings only
		// when the attribute is absent; an empty string is kept as given.
		schema = (schema == null) ? ormSettings.getDefaultSchema(datasource)
				: schema;
		cfcPmd.setSchema(schema);

		String catalog = (String) metadata.get("catalog");
		catalog = (catalog == null) ? ormSettings.getDefaultCatalog(datasource)
				: catalog;
		cfcPmd.setCatalog(catalog);

		// see if the table exists in db
		if (dbMetaData != null) {
			try {
				tableMetaData = dbMetaData.getTableMetaData(cfcPmd
						.getTableName(), cfcPmd.getSchema(), cfcPmd
						.getCatalog());
			} catch (SQLException e) {
				throw new RuntimeWrapper(e);
			}
			if (tableMetaData == null
					&& ormSettings.getDBCreateOption(datasource) == ORMSettings.DB_NONE) {
				if (cfcPmd.getSchema() == null
						&& cfcPmd.getCatalog() == null) {
					throw(new AttributeValidationException(RB.getString(this, "tableNotFound", cfcPmd
							.getTableName(), cfcName)));
				} else if (cfcPmd.getCatalog() == null) {
					throw(new AttributeValidationException(RB.getString(this, "tableNotFoundSchema", cfcPmd
							.getTableName(), cfcPmd.getSchema(), cfcName)));
				} else {
					throw(new AttributeValidationException(RB.getString(this, "tableNotFoundSchemaCatalog", cfcPmd
							.getTableName(), cfcPmd.getSchema(), cfcPmd.getCatalog(), cfcName)));
				}
			}
		}

		// These flags are set only when present and accept any value Cast._boolean can convert; an
		// unconvertible value raises the component-level conversion error.
		String dynamicInsertStr = (String) metadata.get("dynamicInsert");
		if (dynamicInsertStr != null) {
			cfcPmd.setDynamicInsert(toBoolean(dynamicInsertStr,
					"dynamicInsert", null));
		}

		String dynamicUpdateStr = (String) metadata.get("dynamicUpdate");
		if (dynamicUpdateStr != null) {
			cfcPmd.setDynamicUpdate(toBoolean(dynamicUpdateStr,
					"dynamicUpdate", null));
		}

		String readOnlyStr = (String) metadata.get("readOnly");
		if (readOnlyStr != null) {
			cfcPmd.setReadOnly(toBoolean(readOnlyStr, "readOnly", null));
		}

		String selectBeforeUpdateStr = (String) metadata.get("selectBeforeUpdate");
		if (selectBeforeUpdateStr != null) {
			cfcPmd.setSelectBeforeUpdate(toBoolean(selectBeforeUpdateStr, "selectBeforeUpdate", null));
		}

		// Single Table Strategy related attribute
		String discCol = (String) metadata.get("discriminatorColumn");
		if (discCol != null && discCol.length() > 0) {
			discCol = getDBUnescapedName(discCol);
			discCol = namingStrategy.getColumnName(discCol);
			cfcPmd.setDiscriminatorColumn(discCol);
		}
		cfcPmd.setDiscriminatorValue((String) metadata.get("discriminatorValue"));

		// Join Table Strategy related attribute
		String joinColumn = (String) metadata.get("joinColumn");
		if (joinColumn != null && joinColumn.length() > 0) {
			joinColumn = getDBUnescapedName(joinColumn);
			joinColumn = namingStrategy.getColumnName(joinColumn);
			cfcPmd.setJoinColumn(joinColumn);
		}

		// set batch size
		String batchSizeStr = (String) metadata.get("batchSize");
		// batchSize must convert to a positive int: "0" or "-5" raise invalidBatchSize, while a
		// non-numeric value raises the int conversion error first.
		if (batchSizeStr != null) {
			int batchSize = toInt(batchSizeStr, "batchSize", null);
			if (batchSize <= 0) {
				throw(new AttributeValidationException(RB.getString(this, "invalidBatchSize",
						batchSize, cfcName)));
			}
			cfcPmd.setBatchSize(batchSize);
		}

		// set optimisticLock type
		String optimisticLock = (String) metadata.get("optimisticLock");
		// Compared and stored in lowercase, so "Version" is accepted and stored as "version"; only
		// none, version, dirty and all pass.
		if (optimisticLock != null) {
			optimisticLock = optimisticLock.toLowerCase();
			if (!(optimisticLock.equals("none")
					|| optimisticLock.equals("version")
					|| optimisticLock.equals("dirty") || optimisticLock
					.equals("all"))) {
				throw(new AttributeValidationException(RB.getString(this, "invalidOptimisticLock",
						optimisticLock, cfcName)));
			}
			cfcPmd.setOptimisticLock(optimisticLock);
		}

		// set the lazy flag
		String lazyStr = (String) metadata.get("lazy");
		if (lazyStr != null) {
			cfcPmd.setLazy(toBoolean(lazyStr, "lazy", null));
		}

		// set the rowid attribute
		String rowId = (String) metadata.get("rowid");
		if (rowId != null) {
			cfcPmd.setRowId(rowId);
		}

		// set the cache properties
		String cacheStrategy = (String) metadata.get("cacheUse");
		// A cacheUse of "none" in any case leaves caching off and ignores cacheName. Any other
		// value must be one of the listed strategies, and an empty cacheName is ignored.
		if (cacheStrategy != null) {
			cacheStrategy = cacheStrategy.toLowerCase();
			if (!cacheStrategy.equals("none")) {
				validateCacheStrategy(cacheStrategy, null);
				cfcPmd.setCacheStrategy(cacheStrategy);

				String cacheName = (String) metadata.get("cacheName");
				if (cacheName != null && cacheName.length() != 0) {
					cfcPmd.setCacheName(cacheName);
				}
			}
		}

		String whereString = (String) metadata.get("where");
		if (whereString != null)
			cfcPmd.setWhereString(whereString);

		// pass the saveMapping attribute on to cfcPMD
		String saveMapping = (String) metadata.get("saveMapping");
		cfcPmd.setSaveMapping(saveMapping);
	}

	/**
	 * Returns the part after the last dot, or the whole name when it has no dot.
	 */
	private String getUnqualifiedName(String cfcName) {
		int index = cfcName.lastIndexOf('.');
		if (index == -1)
			return cfcName;
		return cfcName.substring(index + 1);
	}

	/**
	 * Resolves the parent component and reports it only when it is persistent or a mapped
	 * superclass, as a map with "name" and, for a persistent parent, "persistent" set to "true". A
	 * parent given only by name is qualified with this CFC's package and loaded through a template
	 * proxy; a load failure becomes CFCLoadException. The built-in base component counts as no
	 * parent.
	 */
	private Map<String, String> getParentCFCName() {
		Object parentMetaDataObj = metadata.get(EXTENDS);
		if (parentMetaDataObj == null) {
			return null;
		}

		AttributeCollection parentMetadata = null;
		String parentCFCName;
		if (parentMetaDataObj instanceof AttributeCollection) {
			parentMetadata = (AttributeCollection) parentMetaDataObj;
			parentCFCName = (String) parentMetadata.get("NAME");
		} else {
			parentCFCName = getQualifiedCFCName((String) parentMetaDataObj);
		}

		if ("WEB-INF.cftags.component".equalsIgnoreCase(parentCFCName)) {
			return null;
		}

		if (parentMetadata == null) {
			try {
				TemplateProxy parentCFC = TemplateProxyFactory
						.createTemplateProxyForMetaData(parentCFCName,
								FusionContext.getCurrent().pageContext, null);
				parentMetadata = (AttributeCollection) parentCFC
						.getRuntimeMetadata();
			} catch (Throwable th) {
				throw(new CFCLoadException(th,
						RB.getString(this, "parentCFCLoadError",
								parentCFCName, cfcName)));
			}
		}

		if (parentMetadata != null) {
			boolean persistent = toBoolean((String) parentMetadata
					.get("persistent"));
			boolean mappedSuperClass = toBoolean((String) parentMetadata
					.get("mappedSuperClass"));
			if (persistent || mappedSuperClass) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", parentCFCName);
				if (persistent) {
					map.put("persistent", "true");
				}
				return map;
			}
		}
		return null;
	}

	/**
	 * Read all properties in cfc
	 */
	private void readProperties() {
		// The array is non-null here because the caller returns earlier when hasPersistentField
		// finds none. Properties are bound in declaration order, which matters for the version and
		// timestamp uniqueness checks. Only a missing persistent attribute or "true"/"yes" in any
		// case binds; any other value skips the property.
		Object[] propsArray = (Object[]) this.metadata.get("properties");

		for (Object o : propsArray) {
			Map<String, String> props = (Map<String, String>) o;
			String fieldType = props.get("fieldType"); // fieldType can be null
			String persistentStr = props.get("persistent");
			if (persistentStr == null || "true".equalsIgnoreCase(persistentStr) || "yes".equalsIgnoreCase(persistentStr)) {
				bindProperty(props, fieldType);
			}
		}

	}

	/**
	 * Dispatches one property to its create method and stores the result in cfcPmd. A comma in
	 * fieldType is handled first: "id,many-to-one" or "many-to-one, id" binds a ManyToOneField as
	 * an id field, and "column," splits to a single entry that binds as "column". Any other pair
	 * keeps the whole string, which then matches no branch and raises invalidFieldType.
	 */
	private void bindProperty(Map<String, String> props, String fieldType) {
		// in case the field type is ',' delimited like "id,many-to-one", then its a combined case, or just the first.

		if (fieldType != null && fieldType.indexOf(',') != -1) {
			String[] fieldTypes = fieldType.trim().split(",");
			if (fieldTypes.length == 1) {
				fieldType = fieldTypes[0]; // case ','
			} else {
				fieldTypes[0] = fieldTypes[0].trim();
				fieldTypes[1] = fieldTypes[1].trim();

				if ((fieldTypes[0].equalsIgnoreCase("id") && fieldTypes[1].equalsIgnoreCase("many-to-one"))
						||
					(fieldTypes[0].equalsIgnoreCase("many-to-one") && fieldTypes[1].equalsIgnoreCase("id"))) {
					// this is a combined case
					ManyToOneField manyToOne = createManyToOneField(props);
					cfcPmd.addIdField(manyToOne);
					return;
				}
			}
		}

		// Without a fieldType, the database decides: a primary-key column binds as id, and
		// anything else, or any property when there is no table metadata, binds as column.
		if (fieldType == null) { // no type seen
			fieldType = getFieldTypeFromDB(props);
		}

		// compare field types in lowercase
		fieldType = fieldType.toLowerCase();

		if (fieldType.equals("id")) {
			cfcPmd.addIdField(createIdField(props));
		} else if (fieldType.equals("column")) {
			cfcPmd.addPropertyField(createPropertyField(props));
		} else if (fieldType.equals("embedded")) {
			cfcPmd.addEmbeddedField(createEmbeddedField(props));
		} else if (fieldType.equals("version")) {
			// Version and timestamp are set rather than added, and their create methods throw when
			// either one is already set, so an entity has at most one of them.
			cfcPmd.setVersion(createVersionField(props));
		} else if (fieldType.equals("timestamp")) {
			cfcPmd.setTimestamp(createTimeStampField(props));
		} else if (fieldType.equals("one-to-one")) {
			cfcPmd.addRelationField(createOneToOneField(props));
		} else if (fieldType.equals("many-to-one")) {
			cfcPmd.addRelationField(createManyToOneField(props));
		} else if (fieldType.equals("one-to-many")) {
			cfcPmd.addRelationField(createOneToManyField(props));
		} else if (fieldType.equals("many-to-many")) {
			cfcPmd.addRelationField(createManyToManyField(props));
		} else if (fieldType.equals("collection")) {
			cfcPmd.addCollectionField(createCollectionField(props));
		} else { // invalid fieldtype
			throw(new AttributeValidationException(RB.getString(this, "invalidFieldType", fieldType, props
					.get("name"), cfcName)));
		}
	}

	/**
	 * Looks up the column named by the column attribute, with backticks stripped, or else by the
	 * property name, after applying the naming strategy.
	 */
	private String getFieldTypeFromDB(Map<String, String> props) {
		if (tableMetaData != null) {
			String colName = props.get("column");
			if (colName == null) {
				colName = props.get("name");
			} else {
				colName = getDBUnescapedName(colName);
			}
			colName = namingStrategy.getColumnName(colName);

			ColumnMetaData colMetaData = tableMetaData
					.getColumnMetaData(colName);
			if (colMetaData != null && colMetaData.isPK()) {
				return "id";
			}
		}
		return "column";
	}

	private IDField createIdField(Map<String, String> props) {
		IDField field = new IDField();
		field.setName(props.get("name"));

		String column = props.get("column");
		if (column == null || column.trim().length() == 0) {
			column = props.get("name");
		} else {
			column = getDBUnescapedName(column);
		}
		column = namingStrategy.getColumnName(column);

		// When the table has the computed column, the name reported by the column metadata
		// replaces the computed one, so the id maps to the database's own spelling.
		ColumnMetaData colMetaData = (tableMetaData == null) ? null
				: tableMetaData.getColumnMetaData(column);

		if (colMetaData != null) {
			column = colMetaData.getName();
		}
		field.setColumn(column);

		// The data type is resolved in this order: ormType; else the column's SQL type from the
		// database; else int for the native, identity and increment generators; else the TYPE
		// attribute, with "numeric" in any case mapped to int and a missing or empty TYPE mapped
		// to "string".
		String dataType = props.get("ormType");
		if (dataType == null || dataType.length() == 0) {
			if (colMetaData == null) {
				String genClass = props.get("generator");
				if ("native".equals(genClass) || "identity".equals(genClass)
						|| "increment".equals(genClass)) {
					dataType = "int";
				} else {
					// Example: with no ormType, no matching column, generator "sequence" and TYPE
					// "Numeric", the type becomes "int"; with TYPE missing or empty it becomes
					// "string".
					dataType = props.get("TYPE");
					if (dataType == null || dataType.length() == 0) {
						dataType = "string";
					} else if (dataType.equalsIgnoreCase("numeric")) {
						dataType = "int";
					}
				}
			} else {
				dataType = getDataTypeFromDB(colMetaData);
			}
		}
		field.setDataType(dataType);

		String unsavedValue = props.get("unsavedValue");
		field.setUnsavedValue(unsavedValue);

		// An explicit length must be a positive int. Without the attribute, the column size from
		// the database is used when the column exists; otherwise no length is set.
		String lengthStr = props.get("length");
		if (lengthStr != null) {
			int length = toInt(lengthStr, "length", props.get("name"));
			if (length <= 0) {
				throw(new AttributeValidationException(RB.getString(this, "invalidLength", length,
						props.get("name"), cfcName)));
			}
			field.setLength(length);
		} else if (colMetaData != null) {
			field.setLength(colMetaData.getColumnSize());
		}

		IDGenerator generator = createIdGenerator(props);
		if (generator != null) {
			field.setGenerator(generator);
		}

		String sqlType = props.get("sqltype");
		if (sqlType != null) {
			field.setSqlType(sqlType);
		}

		return field;
	}

	/**
	 * Maps the column's SQL type, size and decimal digits to a type name through SQLToJavaTypes. A
	 * null column gives null, which callers treat as unknown and replace with their own default.
	 */
	private String getDataTypeFromDB(ColumnMetaData colMetaData) {
		return (colMetaData == null) ? null : SQLToJavaTypes
				.getPreferredJavaType(colMetaData.getSqlType(),
						colMetaData.getColumnSize(), colMetaData
								.getDecimalDigits());
	}

	/**
	 * Returns null when no generator attribute is given. Parsed params are copied into the
	 * generator first, so for select and foreign a value in params takes precedence over the
	 * selectKey or property attribute. Example: generator "select" with params "{key='code'}"
	 * keeps key=code and ignores selectKey; without that params key, a missing selectKey raises
	 * PropertyAttributeMissingException.
	 */
	private IDGenerator createIdGenerator(Map<String, String> props) {
		IDGenerator generator = null;
		String genClass = props.get("generator");
		if (genClass != null) {
			generator = new IDGenerator(genClass);

			String paramsStr = props.get("params");
			Map<String, String> params = null;
			if (paramsStr != null && paramsStr.trim().length() > 0) {
				params = parseParams(paramsStr, props.get("name"));
				for (String key : params.keySet()) {
					generator.addParam(key, params.get(key));
				}
			}

			// this generator identifier (sequence name) is required.
			if (genClass.equals("sequence")) {
				// A sequence name is taken from params when given there. Otherwise the sequence
				// attribute supplies it and is then required. Either way Hibernate's sequence
				// generator reads it as "sequence_name".
				if (params == null || !params.containsKey("sequence")) {
					String sequenceName = props.get("sequence");
					if (sequenceName == null) {
						throw(new PropertyAttributeMissingException("sequence",
								props.get("name"), cfcName));
					}
					generator.addParam("sequence_name", sequenceName);
				}

				// a sequence given in params is passed on as "sequence_name"
				if (params != null && params.containsKey("sequence")) {
					// The raw "sequence" entry copied from params is dropped, so the generator
					// receives only the sequence_name form.
					generator.removeParam("sequence");
					String sequenceName = params.get("sequence");
					if (sequenceName == null) {
						throw (new PropertyAttributeMissingException("sequence", props.get("name"), cfcName));
					}
					generator.addParam("sequence_name", sequenceName);
				}
			} else if (genClass.equals("select")) {
				if (params == null || !params.containsKey("key")) {
					String selectKey = props.get("selectKey");
					if (selectKey == null) {
						throw(new PropertyAttributeMissingException("selectKey",
								props.get("name"), cfcName));
					}
					generator.addParam("key", selectKey);
				}
			} else if (genClass.equals("foreign")) {
				if (params == null || !params.containsKey("property")) {
					String property = props.get("property");
					if (property == null) {
						throw(new PropertyAttributeMissingException("property",
								props.get("name"), cfcName));
					}
					generator.addParam("property", property);
				}
			}
		}
		return generator;
	}

	/**
	 * Any failure of Utils.parseStructString, whatever its type, is reported as invalidParams
	 * naming the property.
	 */
	private Map<String, String> parseParams(String paramsStr,
			String propertyName) {
		try {
			return Utils.parseStructString(paramsStr);
		} catch (Exception e) {
			throw(new AttributeValidationException(RB.getString(this, "invalidParams", propertyName,
					cfcName)));
		}
	}

	private PropertyField createPropertyField(Map<String, String> props) {
		PropertyField field = new PropertyField();

		String name = props.get("name");
		field.setName(name);

		String formula = props.get("formula");
		field.setFormula(formula);

		ColumnMetaData colMetaData = null;
		// A formula property has no column, so no column metadata is looked up; its type then
		// comes from ormType or TYPE alone.
		if (formula == null) {
			String column = props.get("column");
			if (column == null || column.length() == 0) {
				column = name;
			} else {
				column = getDBUnescapedName(column);
			}
			column = namingStrategy.getColumnName(column);

			colMetaData = (this.tableMetaData == null) ? null
					: this.tableMetaData.getColumnMetaData(column);

			if (colMetaData != null) {
				column = colMetaData.getName();
			}
			field.setColumn(column);
		}

		String dataType = props.get("ormType");
		if (dataType == null || dataType.length() == 0) {
			dataType = getDataTypeFromDB(colMetaData);
		}

		// Fallback when neither ormType nor column metadata gives a type: TYPE is lowercased,
		// "numeric" becomes "double" (id fields map it to "int" instead), and a missing TYPE gives
		// "string". Example: TYPE "Numeric" yields "double".
		if (dataType == null) {
			dataType = props.get("TYPE");
			dataType = (dataType == null) ? "string" : dataType.toLowerCase();
			if (dataType.equals("numeric")) {
				dataType = "double";
			}
		}
		field.setDataType(dataType);

		String insertStr = props.get("insert");
		if (insertStr != null) {
			field.setInsertable(toBoolean(insertStr, "insert", name));
		}

		String updateStr = props.get("update");
		if (updateStr != null) {
			field.setUpdatable(toBoolean(updateStr, "update", name));
		}

		// Unlike id fields, properties take no length from the column size when the attribute is
		// absent, and an explicit value must still be positive.
		String lengthStr = props.get("length");
		if (lengthStr != null) {
			int length = toInt(lengthStr, "length", name);
			if (length <= 0) {
				throw(new AttributeValidationException(RB.getString(this, "invalidLength", length, name,
						cfcName)));
			}
			field.setLength(length);
		}

		String precision = props.get("precision");
		if (precision != null) {
			field.setPrecision(toInt(precision, "precision", name));
		}

		String scale = props.get("scale");
		if (scale != null) {
			field.setScale(toInt(scale, "scale", name));
		}

		// generated accepts never, always or insert in any case and is stored lowercased; an empty
		// value is ignored.
		String generated = props.get("generated");
		if (generated != null && generated.length() != 0) {
			generated = generated.toLowerCase();
			if (!(generated.equals("never") || generated.equals("always") || generated
					.equals("insert"))) {
				throw(new AttributeValidationException(RB.getString(this, "invalidGenerated",
						generated, name, cfcName)));
			}
			field.setGenerated(generated);
		}

		String indexName = props.get("index");
		if (indexName != null && indexName.trim().length() != 0) {
			field.setIndexName(indexName);
		}

		String uniqueKeyName = props.get("uniqueKey");
		if (uniqueKeyName != null && uniqueKeyName.trim().length() != 0) {
			field.setUniqueKeyName(uniqueKeyName);
		}

		// An explicit notnull wins; otherwise a column found in the table is marked not-null when
		// the database reports it as not nullable.
		String notNull = props.get("notnull");
		if (notNull != null) {
			field.setNotNull(toBoolean(notNull, "notnull", name));
		} else if (colMetaData != null) {
			field.setNotNull(!colMetaData.isNullable());
		}

		String lazy = props.get("lazy");
		if (lazy != null) {
			field.setLazy(toBoolean(lazy, "lazy", name));
		}

		String unique = props.get("unique");
		if (unique != null) {
			field.setUnique(toBoolean(unique, "unique", name));
		}

		String optimisticLock = props.get("optimisticLock");
		if (optimisticLock != null) {
			field.setOptimisticLock(toBoolean(optimisticLock,
					"optimisticLock", name));
		}

		String defaultVal = props.get("dbDefault");
		if (defaultVal != null) {
			field.setDefault(defaultVal);
		}

		String sqlType = props.get("sqltype");
		if (sqlType != null) {
			field.setSQLType(sqlType);
		}

		// property mapped to a column of a joined table
		String tableName = props.get("table");
		if (tableName != null && tableName.length() > 0) {
			tableName = getDBUnescapedName(tableName);
			tableName = namingStrategy.getTableName(tableName);
			field.setTable(tableName);
			// The joined table's schema and catalog are taken as given, without the settings
			// defaults used for the entity's own table.
			field.setSchema(props.get("schema"));
			field.setCatalog(props.get("catalog"));
			field.setMappedBy(props.get("mappedBy"));

			String joinColumn = props.get("joinColumn");
			if (joinColumn != null) {
				joinColumn = getDBUnescapedName(joinColumn);
				joinColumn = namingStrategy.getColumnName(joinColumn);
			}
			// With database metadata, the joined table must exist under the none create option.
			// When no joinColumn was given, the first foreign key of the joined table whose
			// referenced table equals this entity's table name, ignoring case, supplies it. A join
			// column is required either way, so without database metadata the attribute is
			// mandatory.
			if (dbMetaData != null) {
				TableMetaData joinedTableMetadata = null;
				try {
					joinedTableMetadata = dbMetaData.getTableMetaData(tableName,
							props.get("schema"), props.get("catalog"));
				} catch (SQLException e) {
					throw new RuntimeWrapper(e);
				}
				if (joinedTableMetadata == null
						&& ormSettings.getDBCreateOption(cfcPmd
								.getDatasource()) == ORMSettings.DB_NONE) {
					throw(new AttributeValidationException(
							RB.getString(this, "joinTableNotFound",
									tableName, name, cfcName)));
				}
				if (joinColumn == null && joinedTableMetadata != null) {
					Map<String, ForeignKeyMetaData> fks = joinedTableMetadata
							.getForeignKeys();
					for (ForeignKeyMetaData fkMetaData : fks.values()) {
						if (fkMetaData.getPktableName().equalsIgnoreCase(
								cfcPmd.getTableName())) {
							joinColumn = fkMetaData.getFkColName();
							break;
						}
					}
				}
			}
			if (joinColumn == null) {
				throw(new AttributeValidationException(
						RB.getString(this, "joinColumnMissingForJoinMapping", name,
								cfcName)));
			}
			field.setJoinColumn(joinColumn);
		}
		return field;
	}

	/**
	 * Loads the full metadata of the embeddable CFC, qualified with this CFC's package when
	 * unqualified, and binds its persistent properties into the EmbeddedField. The embeddable CFC
	 * is rejected only when its embedded attribute is present and false; a missing attribute is
	 * accepted. Column lookups for its properties use this entity's table metadata.
	 */
	private EmbeddedField createEmbeddedField(Map<String, String> props)
			{
		EmbeddedField field = new EmbeddedField();

		String name = props.get("name");
		field.setName(name);

		String embeddedCfcName = props.get("cfc");
		if (embeddedCfcName == null) {
			throw(new PropertyAttributeMissingException("cfc", name, cfcName));
		}
		embeddedCfcName = getQualifiedCFCName(embeddedCfcName);
		field.setCfcName(embeddedCfcName);

		// load the metadata of the embeddable CFC
		AttributeCollection embedMetadata = null;
		try {
			NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
			File cfcFile = TemplateProxyFactory.getTemplateFile(
					embeddedCfcName, pageContext);
			embedMetadata = (AttributeCollection) MetadataUtils
					.getComponentMetadata(cfcFile, pageContext, null);
		} catch (Throwable th) {
			throw(new CFCLoadException(th,
					RB.getString(this, "embeddedCFCLoadError",
							embeddedCfcName, name, cfcName)));
		}

		String embedded = (String) embedMetadata.get("embedded");
		if (embedded != null && !Cast._boolean(embedded)) {
			throw(new AttributeValidationException(RB.getString(this, "invalidEmbeddedField", embeddedCfcName,
					name, cfcName)));
		}

		Object[] propsArray = (Object[]) embedMetadata.get("properties");
		for (Object o : propsArray) {
			Map<String, String> embedProps = (Map<String, String>) o;
			// Here fieldType is compared as written, without lowercasing, and id, version,
			// timestamp and embedded are not accepted. An unmatched type is reported against the
			// embeddable CFC's name.
			String fieldType = embedProps.get("fieldType");
			if (fieldType == null) { // fieldType can be null
				fieldType = "column";
			}

			String persistentStr = embedProps.get("persistent");
			if (persistentStr == null || "true".equalsIgnoreCase(persistentStr) || "yes".equalsIgnoreCase(persistentStr)) {
				if (fieldType.equals("column")) {
					field.addPropertyField(createPropertyField(embedProps));
				} else if (fieldType.equals("one-to-one")) {
					field.addRelationField(createOneToOneField(embedProps));
				} else if (fieldType.equals("many-to-one")) {
					field.addRelationField(createManyToOneField(embedProps));
				} else if (fieldType.equals("one-to-many")) {
					field.addRelationField(createOneToManyField(embedProps));
				} else if (fieldType.equals("many-to-many")) {
					field.addRelationField(createManyToManyField(embedProps));
				} else if (fieldType.equals("collection")) {
					field.addCollectionField(createCollectionField(embedProps));
				} else { // invalid fieldtype
					throw(new AttributeValidationException(RB.getString(this, "invalidFieldType",
							fieldType, embedProps.get("name"), embeddedCfcName)));
				}
			}
			// ignore other fields which are non persistent
		}
		return field;
	}

	/**
	 * Rejects a second version or timestamp field, whichever was declared first. The data type is
	 * ormType lowercased and limited to long, int, integer, short or timestamp; otherwise the
	 * column's database type; otherwise "int".
	 */
	private VersionField createVersionField(Map<String, String> props) {

		if (cfcPmd.getVersion() == null && cfcPmd.getTimestamp() == null)// only one instance of timestamp/version can
			// be specified.
		{
			VersionField version = new VersionField();
			version.setName(props.get("name"));

			String column = props.get("column");
			if (column == null || column.length() == 0) {
				column = props.get("name");
			} else {
				column = getDBUnescapedName(column);
			}
			column = namingStrategy.getColumnName(column);

			ColumnMetaData colMetadata = (tableMetaData == null) ? null
					: tableMetaData.getColumnMetaData(column);

			if (colMetadata != null) {
				column = colMetadata.getName();
			}
			version.setColumn(column);

			String dataType = props.get("ormType");
			if (dataType != null) {
				dataType = dataType.toLowerCase();
				if (!(dataType.equals("long") || dataType.equals("int")
						|| dataType.equals("integer")
						|| dataType.equals("short") || dataType
						.equals("timestamp"))) {
					throw(new AttributeValidationException(RB.getString(this, "invalidVersionDataType",
							dataType, cfcName)));
				}
			} else if (colMetadata != null) {
				dataType = getDataTypeFromDB(colMetadata);
			} else {
				dataType = "int";
			}
			version.setDataType(dataType);

			String generated = props.get("generated");
			if (generated != null) {
				version.setGenerated(toBoolean(generated, "generated", props
						.get("name")));
			}

			String insert = props.get("insert");
			if (insert != null) {
				version.setInsertEnabled(toBoolean(insert, "insert", props
						.get("name")));
			}

			return version;
		} else {
			throw(new AttributeValidationException(RB.getString(this, "nonUniqueVersionTimeStamp",
					props.get("name"), cfcName)));
		}
	}

	/**
	 * Uses the same uniqueness rule and column resolution as version fields. source may be vm or
	 * db in any case and is stored as written, so "DB" stays "DB".
	 */
	private TimeStampField createTimeStampField(Map<String, String> props) {

		if (cfcPmd.getVersion() == null && cfcPmd.getTimestamp() == null)// only one instance of timestamp/version can
			// be specified.
		{
			TimeStampField field = new TimeStampField();
			field.setName(props.get("name"));

			String column = props.get("column");
			if (column == null || column.length() == 0) {
				column = props.get("name");
			} else {
				column = getDBUnescapedName(column);
			}
			column = namingStrategy.getColumnName(column);

			ColumnMetaData colMetadata = (tableMetaData == null) ? null
					: tableMetaData.getColumnMetaData(column);

			if (colMetadata != null) {
				column = colMetadata.getName();
			}
			field.setColumn(column);

			String generated = props.get("generated");
			if (generated != null) {
				field.setGenerated(toBoolean(generated, "generated", props
						.get("name")));
			}

			String source = props.get("source");
			if (source != null) {
				if (source.equalsIgnoreCase("vm")
						|| source.equalsIgnoreCase("db")) {
					field.setSource(source);
				} else {
					throw(new AttributeValidationException(RB.getString(this,
							"invalidTimestampSource", source, props.get("name"), cfcName)));
				}
			}

			return field;
		} else {
			throw(new AttributeValidationException(RB.getString(this, "nonUniqueVersionTimeStamp",
					props.get("name"), cfcName)));
		}
	}

	/**
	 * Fills in the attributes shared by all relation kinds. The target CFC is qualified with this
	 * package, loaded and required to be persistent, and fkcolumn may list several comma-separated
	 * columns.
	 */
	private void populateRelationField(RelationField field,
			Map<String, String> props) {
		String name = props.get("name");
		field.setName(name);

		String targetComponent = props.get("cfc");
		if (targetComponent == null) {
			throw(new PropertyAttributeMissingException("cfc", name, cfcName));
		}

		String targetCFC = getQualifiedCFCName(targetComponent);
		validateTargetCFC(targetCFC, name);
		field.setTargetComponent(targetCFC);

		String fkcolumn = props.get("fkcolumn");
		if (fkcolumn != null && fkcolumn.length() > 0) {
			field.setFkColumns(getColumnArray(fkcolumn));
		}

		String mappedBy = props.get("mappedBy");
		if (mappedBy != null && mappedBy.length() > 0) {
			field.setMappedBy(mappedBy);
		}

		String cascade = props.get("cascade");
		if (cascade != null) {
			validateCascadeOption(cascade, name);
			field.setCascade(cascade);
		}

		// fetch is set even when absent, since validateFetchValue accepts null.
		String fetch = props.get("fetch");
		validateFetchValue(fetch, name);
		field.setFetch(fetch);

		// The link table's catalog falls back to the datasource's default catalog, but its schema
		// does not. inverseJoinColumn is read only when a link table is given.
		String linkTable = props.get("linkTable");
		if (linkTable != null && linkTable.length() > 0) {
			linkTable = getDBUnescapedName(linkTable);
			linkTable = namingStrategy.getTableName(linkTable);
			field.setLinkTable(linkTable);

			String linkTableCatalog = props.get("linkCatalog");
			linkTableCatalog = (linkTableCatalog == null) ? ormSettings
					.getDefaultCatalog(cfcPmd.getDatasource())
					: linkTableCatalog;

			field.setLinkTableCatalog(linkTableCatalog);
			field.setLinkTableSchema(props.get("linkSchema"));

			// for many to many relation field
			String inverseJoinColumn = props.get("inverseJoinColumn");
			if (inverseJoinColumn != null
					&& inverseJoinColumn.trim().length() != 0) {
				field.setInverseJoinColumn(getColumnArray(inverseJoinColumn));
			}
		}

	}

	/**
	 * Splits a comma-separated column list, then trims, unescapes and applies the naming strategy
	 * to each entry; the tokenizer drops empty entries. Example: "order_id, `Type`" gives the
	 * strategy's names for "order_id" and "Type".
	 */
	private String[] getColumnArray(String fkcolumn) {
		StringTokenizer tokenizer = new StringTokenizer(fkcolumn, ",");
		String[] fkColumns = new String[tokenizer.countTokens()];
		int count = 0;
		while (tokenizer.hasMoreTokens()) {
			String column = tokenizer.nextToken().trim();
			column = getDBUnescapedName(column);
			column = namingStrategy.getColumnName(column);
			fkColumns[count++] = column;
		}
		return fkColumns;
	}

	/**
	 * One-to-one relations may use mappedBy or fkcolumn but not both; the check reads the values
	 * populateRelationField just stored.
	 */
	private RelationField createOneToOneField(Map<String, String> props) {
		OneToOneField field = new OneToOneField();
		populateRelationField(field, props);
		String name = props.get("name");

		// if both mappedBy and fkcolumn are specified
		if (field.getMappedBy() != null && field.getFkColumns() != null) {
			throw(new AttributeValidationException(RB.getString(this, "invalidMappedBy", name, cfcName)));
		}

		String constrained = props.get("constrained");
		if (constrained != null) {
			field.setConstrained(toBoolean(constrained, "constrained", props.get("name")));
		}

		// Any true value for lazy maps to "proxy" and any false value to "false"; a value
		// Cast._boolean rejects throws.
		String lazy = props.get("lazy");
		if (lazy != null) { // proxy | true | false
			field.setLazy(toBoolean(lazy, "lazy", props.get("name")) ? "proxy" : "false");
		}

		field.setForeignKeyName(props.get("foreignKeyName"));

		String inverse = props.get("INVERSE");
		if (inverse != null) {
			field.setInverse(toBoolean(inverse, "INVERSE", props.get("name")));
		}

		String missingRowIgnored = props.get("missingRowIgnored");
		if (missingRowIgnored != null) {
			field.setMissingRowIgnored(toBoolean(missingRowIgnored, "missingRowIgnored", props.get("name")));
		}

		String sqlType = props.get("sqltype");
		if (sqlType != null) {
			field.setSqlType(sqlType);
		}
		return field;
	}

	/**
	 * Loads the target component's metadata by name, turning a load failure into CFCLoadException.
	 * A target whose persistent attribute is not "true" or "yes" raises targetNotPersistent.
	 */
	private void validateTargetCFC(String targetCFC, String relationName) {
		Map targetMetadata;
		NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
		try {
			targetMetadata = (Map) MetadataUtils.getComponentMetadata(targetCFC,
					pageContext, null);
		} catch (Throwable throwable) {
			throw(new CFCLoadException(throwable,
					RB.getString(this, "relationCFCLoadError",
							targetCFC, relationName, cfcName)));
		}
		String persistentStr = (String) targetMetadata.get("persistent");
		boolean persistent = toBoolean(persistentStr);
		if (!persistent) {
			throw(new AttributeValidationException(RB.getString(this, "targetNotPersistent", targetCFC,
					relationName, cfcName)));
		}
	}

	/**
	 * Matching is case-sensitive, so "Join" is rejected while a missing value passes.
	 */
	private void validateFetchValue(String fetch, String propertyName) {
		if (fetch == null) {
			return;
		}
		if (fetch.equals("join") || fetch.equals("select")) {
			return;
		}
		throw(new AttributeValidationException(RB.getString(this, "invalidFetch",
				fetch, propertyName, cfcName)));
	}

	/**
	 * Validates each comma-separated option; the caller stores the original string unchanged.
	 * Example: "Save-Update, delete" passes, while "save" raises invalidCascade naming "save".
	 */
	private void validateCascadeOption(String cascade, String propertyName) {
		String[] options = cascade.split(",");
		for (String option : options) {
			option = option.trim().toLowerCase();
			if (!cascadeOptions.contains(option)) {
				throw(new AttributeValidationException(RB.getString(this, "invalidCascade",
						option, propertyName, cfcName)));
			}
		}
	}

	/**
	 * A null propertyName selects the component-level message; otherwise the message names the
	 * relation property.
	 */
	private void validateCacheStrategy(String cacheStrategy, String propertyName) {
		if (!cacheStrategies.contains(cacheStrategy)) {
			if (propertyName == null) {
				throw(new AttributeValidationException(RB.getString(this, "invalidCacheUse",
						cacheStrategy, cfcName)));
			} else {
				throw(new AttributeValidationException(RB.getString(this, "invalidCacheUseRelation",
						cacheStrategy, propertyName, cfcName)));
			}
		}
	}

	/**
	 * Many-to-one flags are set only when present. lazy maps to "proxy" or "false" as for
	 * one-to-one, and blank index, unique key and foreign key names are ignored.
	 */
	private ManyToOneField createManyToOneField(Map<String, String> props) {
		ManyToOneField field = new ManyToOneField();
		populateRelationField(field, props);
		String name = props.get("name");

		String missingRowIgnored = props.get("missingRowIgnored");
		if (missingRowIgnored != null) {
			field.setMissingRowIgnored(toBoolean(missingRowIgnored, "missingRowIgnored", props.get("name")));
		}

		String notNull = props.get("notnull");
		if (notNull != null) {
			field.setNotNull(toBoolean(notNull, "notnull", name));
		}

		String unique = props.get("unique");
		if (unique != null) {
			field.setUnique(toBoolean(unique, "unique", name));
		}

		String insertStr = props.get("insert");
		if (insertStr != null) {
			field.setInsertable(toBoolean(insertStr, "insert", name));
		}

		String updatable = props.get("update");
		if (updatable != null) {
			field.setUpdatable(toBoolean(updatable, "update", name));
		}

		String lazy = props.get("lazy");
		if (lazy != null) { // proxy | true | false
			field.setLazy(toBoolean(lazy, "lazy", name) ? "proxy" : "false");
		}

		String optimisticLock = props.get("optimisticLock");
		if (optimisticLock != null) {
			field.setOptimisticLock(toBoolean(optimisticLock,
					"optimisticLock", name));
		}

		String indexName = props.get("index");
		if (indexName != null && indexName.trim().length() != 0) {
			field.setIndexName(indexName);
		}

		String uniqueKey = props.get("uniqueKey");
		if (uniqueKey != null && uniqueKey.trim().length() != 0) {
			field.setUniqueKeyName(uniqueKey);
		}

		String fkName = props.get("foreignKeyName");
		if (fkName != null && fkName.trim().length() != 0) {
			field.setForeignKeyName(fkName);
		}

		String sqlType = props.get("sqltype");
		if (sqlType != null) {
			field.setSqlType(sqlType);
		}
		return field;
	}

	private RelationField createOneToManyField(Map<String, String> props) {
		OneToManyField field = new OneToManyField();
		populateOneToManyRelation(field, props);

		return field;
	}

	/**
	 * Shared by one-to-many and many-to-many fields. TYPE must be array or struct in any case and
	 * defaults to array; a struct collection needs structKeyColumn, which is stored as given,
	 * without unescaping or the naming strategy.
	 */
	private void populateOneToManyRelation(OneToManyField field,
			Map<String, String> props) {
		String name = props.get("name");
		populateRelationField(field, props);

		String collectionType = props.get("TYPE");
		if (collectionType == null) {
			collectionType = ARRAY;
		}
		if (!(collectionType.equalsIgnoreCase(ARRAY) || collectionType
				.equalsIgnoreCase(STRUCT))) {
			throw(new AttributeValidationException(RB.getString(this, "invalidCollectionType",
					collectionType, name, cfcName)));
		}
		field.setCollectionType(collectionType);
		field.setOrderBy(props.get("orderBy"));

		if (collectionType.equalsIgnoreCase(STRUCT)) {
			String keyColumn = props.get("structKeyColumn");
			if (keyColumn == null) {
				throw(new PropertyAttributeMissingException("structKeyColumn",
						props.get("name"), cfcName));
			}
			field.setStructKeyColumn(keyColumn);

			String keyDataType = props.get("structKeyType");
			if (keyDataType != null) {
				field.setStructKeyDataType(keyDataType);
			}
		}

		String batchSizeStr = props.get("batchSize");
		if (batchSizeStr != null) {
			int batchSize = toInt(batchSizeStr, "batchSize", props.get("name"));
			if (batchSize <= 0) {
				throw(new AttributeValidationException(RB.getString(this, "invalidRelationBatchSize",
						batchSize, props.get("name"), cfcName)));
			}
			field.setBatchSize(batchSize);
		}

		String cascade = props.get("cascade");
		if (cascade != null) {
			validateCascadeOption(cascade, name);
			field.setCascade(cascade);
		}

		String inverse = props.get("INVERSE");
		if (inverse != null) {
			field.setInverse(toBoolean(inverse, "INVERSE", props.get("name")));
		}

		// lazy may be true, false or extra in any case; it is stored as written, and stored as
		// null when absent.
		String lazy = props.get("lazy");
		if (lazy != null // can be "true" | "false" | "extra"
				&& !(lazy.equalsIgnoreCase("true")
						|| lazy.equalsIgnoreCase("false") || lazy
						.equalsIgnoreCase("extra"))) {
			throw(new AttributeValidationException(RB.getString(this, "invalidLazy", lazy, props
					.get("name"), cfcName)));
		}
		field.setLazy(lazy);

		String optimisticLock = props.get("optimisticLock");
		if (optimisticLock != null) {
			field.setOptimisticLock(toBoolean(optimisticLock,
					"optimisticLock", props.get("name")));
		}

		String readOnly = props.get("readOnly");
		if (readOnly != null) {
			field.setReadOnly(toBoolean(readOnly, "readOnly", props.get("name")));
		}

		String cacheStrategy = props.get("cacheUse");
		if (cacheStrategy != null) {
			cacheStrategy = cacheStrategy.toLowerCase();
			if (!cacheStrategy.equals("none")) {
				validateCacheStrategy(cacheStrategy, name);
				field.setCacheStrategy(cacheStrategy);

				String cacheName = props.get("cacheName");
				if (cacheName != null && cacheName.length() != 0) {
					field.setCacheName(cacheName);
				}
			}
		}

		String where = props.get("where");
		if (where != null && where.length() > 0) {
			field.setWhereString(where);
		}

		// INVERSE is read earlier because any onDelete value other than "none" requires an inverse
		// relation. If the two steps were swapped, this check would test a flag that had not yet
		// been set from the attributes.
		String onDelete = props.get("onDelete");
		if (onDelete != null) {
			onDelete = onDelete.toLowerCase();
			if (!onDelete.equals("none") && !field.isInverse()) {
				throw(new AttributeValidationException(RB.getString(this, "onDeleteWithoutInverse",
						props.get("name"), cfcName)));
			}
			field.setOnDelete(onDelete);
		}
	}

	/**
	 * Reuses the one-to-many population, so the link table check runs only after all shared
	 * validation. The link table comes from the linkTable attribute that populateRelationField
	 * reads.
	 */
	private RelationField createManyToManyField(Map<String, String> props) {
		ManyToManyField field = new ManyToManyField();
		populateOneToManyRelation(field, props);
		if (field.getLinkTable() == null) {
			throw(new PropertyAttributeMissingException("linkTable", field
					.getName(), cfcName));
		}

		String missingRowIgnored = props.get("missingRowIgnored");
		if (missingRowIgnored != null) {
			field.setMissingRowIgnored(toBoolean(missingRowIgnored, "missingRowIgnored", props.get("name")));
		}
		field.setForeignKeyName(props.get("foreignKeyName"));
		return field;
	}

	/**
	 * Prepends this CFC's package to a name with no dot: within model.shop.Order, "Item" becomes
	 * "model.shop.Item", while "other.Item", or any name inside a package-less CFC, stays
	 * unchanged.
	 */
	private String getQualifiedCFCName(String cfcName) {
		// if the cfc name does not contain package information, prepend it.
		if (cfcName.indexOf('.') == -1) { // not a package name
			if (cfcpackage != null) {
				cfcName = cfcpackage + "." + cfcName;
			}
		}
		return cfcName;
	}

	/**
	 * Maps a collection of simple values kept in a separate table. table, a key column and
	 * elementColumn are required. The key column comes from fkcolumn or from a foreign key of that
	 * table, and element and struct key types default from its columns when the table exists.
	 */
	private CollectionField createCollectionField(Map<String, String> props) {
		CollectionField field = new CollectionField();

		String fieldName = props.get("name");
		field.setName(fieldName);

		String table = props.get("table");
		if (table == null) {
			throw(new PropertyAttributeMissingException("table", fieldName, cfcName));
		}

		table = getDBUnescapedName(table);
		table = namingStrategy.getTableName(table);
		field.setTable(table);

		field.setCatalog(props.get("catalog"));
		field.setSchema(props.get("schema"));

		String collectionType = props.get("TYPE");
		if (collectionType == null) {
			collectionType = ARRAY;
		}
		if (!(collectionType.equalsIgnoreCase(ARRAY) || collectionType
				.equalsIgnoreCase(STRUCT))) {
			throw(new AttributeValidationException(RB.getString(this, "invalidCollectionType",
					collectionType, fieldName, cfcName)));
		}
		field.setCollectionType(collectionType);

		// The key column is unescaped and passed through the naming strategy. When it is absent,
		// the first foreign key of the collection table that references this entity's table name,
		// ignoring case, supplies it.
		String fkcolumn = props.get("fkcolumn");
		if (fkcolumn != null) {
			fkcolumn = getDBUnescapedName(fkcolumn);
			fkcolumn = namingStrategy.getColumnName(fkcolumn);
		}

		TableMetaData joinedTableMetadata = null;
		if (dbMetaData != null) {
			try {
				joinedTableMetadata = dbMetaData.getTableMetaData(table, props
						.get("schema"), props.get("catalog"));
			} catch (SQLException e) {
				throw new RuntimeWrapper(e);
			}
			if (joinedTableMetadata == null
					&& ormSettings.getDBCreateOption(cfcPmd.getDatasource()) == ORMSettings.DB_NONE) {
				throw(new AttributeValidationException(RB.getString(this, "joinTableNotFound",
						table, props.get("name"), cfcName)));
			} else {
				if (fkcolumn == null && joinedTableMetadata != null) {
					Map<String, ForeignKeyMetaData> fkMap = joinedTableMetadata
							.getForeignKeys();
					for (ForeignKeyMetaData fkMetaData : fkMap.values()) {
						if (fkMetaData.getPktableName().equalsIgnoreCase(
								cfcPmd.getTableName())) {
							fkcolumn = fkMetaData.getFkColName();
							break;
						}
					}
				}
			}
		}
		if (fkcolumn == null) {
			throw(new PropertyAttributeMissingException("fkcolumn", fieldName, cfcName));
		}
		field.setColumn(fkcolumn);

		field.setMappedBy(props.get("mappedBy"));

		String elementCol = props.get("elementColumn");
		if (elementCol == null) {
			throw(new PropertyAttributeMissingException("elementColumn", fieldName,
					cfcName));
		} else {
			elementCol = getDBUnescapedName(elementCol);
			elementCol = namingStrategy.getColumnName(elementCol);
			field.setElementColumn(elementCol);
		}

		// manually set element data type
		String elementDataType = props.get("elementType");
		// When neither elementType nor the collection table gives a type, no element data type is
		// set.
		if (elementDataType == null && joinedTableMetadata != null) {
			ColumnMetaData elementColMetaData = joinedTableMetadata
					.getColumnMetaData(elementCol);
			elementDataType = getDataTypeFromDB(elementColMetaData);
		}
		if (elementDataType != null) {
			field.setElementDataType(elementDataType);
		}

		String structKeyDataType;
		if (collectionType.equalsIgnoreCase(STRUCT)) {
			String structKeyColumn = props.get("structKeyColumn");
			if (structKeyColumn == null) {
				throw(new PropertyAttributeMissingException("structKeyColumn",
						fieldName, cfcName));
			} else {
				structKeyColumn = getDBUnescapedName(structKeyColumn);
				structKeyColumn = namingStrategy
						.getColumnName(structKeyColumn);
				field.setStructKeyColumn(structKeyColumn);
			}

			structKeyDataType = props.get("structKeyType");
			if (structKeyDataType == null && joinedTableMetadata != null) {
				ColumnMetaData structKeyColMetaData = joinedTableMetadata
						.getColumnMetaData(structKeyColumn);
				structKeyDataType = getDataTypeFromDB(structKeyColMetaData);
			}
			if (structKeyDataType != null) {
				field.setStructKeyDataType(structKeyDataType);
			}
		}

		field.setOrderBy(props.get("orderBy"));

		String readOnly = props.get("readOnly");
		if (readOnly != null) {
			field.setReadOnly(toBoolean(readOnly, "readOnly", fieldName));
		}

		String optimisticLock = props.get("optimisticLock");
		if (optimisticLock != null) {
			field.setOptimisticLock(toBoolean(optimisticLock,
					"optimisticLock", fieldName));
		}

		String batchSizeStr = props.get("batchSize");
		if (batchSizeStr != null) {
			int batchSize = toInt(batchSizeStr, "batchSize", fieldName);
			if (batchSize <= 0) {
				throw(new AttributeValidationException(RB.getString(this, "invalidRelationBatchSize",
						batchSize, fieldName, cfcName)));
			}
			field.setBatchSize(batchSize);
		}

		String cacheStrategy = props.get("cacheUse");
		if (cacheStrategy != null) {
			cacheStrategy = cacheStrategy.toLowerCase();
			if (!cacheStrategy.equals("none")) {
				validateCacheStrategy(cacheStrategy, fieldName);
				field.setCacheStrategy(cacheStrategy);

				String cacheName = props.get("cacheName");
				if (cacheName != null && cacheName.length() != 0) {
					field.setCacheName(cacheName);
				}
			}
		}

		return field;
	}

	/**
	 * Converts through Cast._int. A failure is reported with the property name when one is given,
	 * else with the component-level message: toInt("ten", "batchSize", null) raises
	 * intConversionCFC.
	 */
	private int toInt(String value, String attrName, String property) {
		try {
			return Cast._int(value);
		} catch (Exception e) {
			if (property != null) {
				throw(new AttributeValidationException(RB.getString(this, "intConversion",
						attrName, value, property, cfcName)));
			}
			throw(new AttributeValidationException(RB.getString(this, "intConversionCFC",
					attrName, value, cfcName)));
		}
	}

	/**
	 * Lenient check for internal flags that never throws: null, or anything other than "true" or
	 * "yes" in any case, such as "1", gives false.
	 */
	private boolean toBoolean(String value) // for internal purpose.
	{
		return value != null
				&& (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
	}

	/**
	 * Strict conversion for user attributes through Cast._boolean. An unconvertible value raises
	 * booleanConversion, or booleanConversionCFC when no property name is given.
	 */
	private boolean toBoolean(String value, String attrName, String propName) {
		try {
			return Cast._boolean(value);
		} catch (Exception e) {
			if (propName != null) {
				throw(new AttributeValidationException(RB.getString(this, "booleanConversion",
						attrName, value, propName, cfcName)));
			}
			throw(new AttributeValidationException(RB.getString(this, "booleanConversionCFC",
					attrName, value, cfcName)));
		}
	}

	/**
	 * Strips one pair of surrounding backticks: "`order`" gives "order", while "`a" and "order"
	 * are returned as is. Names of two characters or fewer are never changed, so "``" stays.
	 */
	private String getDBUnescapedName(String name) {
		char quote = '`';
		if (name.length() <= 2) {
			return name;
		}
		if (name.charAt(0) == quote && name.charAt(name.length() - 1) == quote) {
			return name.substring(1, name.length() - 1);
		}
		return name;
	}

	/**
	 * Builds property declarations from the table's columns when the component declares no
	 * persistent property. It gives up by clearing cfcPmd when the table was not found, when
	 * properties exist (all non-persistent, since the caller found none persistent), or when a
	 * discriminator column or value is set. Each column becomes a property named after it, with
	 * ormType taken from the database type or "string", and fieldType id for a primary key, else
	 * column.
	 */
	private void generatePropertiesFromDB() {
		Object[] props = (Object[]) metadata.get("properties");
		if (tableMetaData == null || props != null && props.length > 0) {
			// no entity generation if any of these are true
			cfcPmd = null;
			return;
		}
		if (cfcPmd.getDiscriminatorColumn() != null
				|| cfcPmd.getDiscriminatorValue() != null) {
			cfcPmd = null;
			return;
		}
		Map<String, ColumnMetaData> columns = tableMetaData.getColumns();
		List propList = new ArrayList();

		for (String column : columns.keySet()) {
			AttributeCollection property = new AttributeCollection();
			property.put(Key.NAME, column);
			ColumnMetaData colMetaData = columns.get(column);
			String dataType = getDataTypeFromDB(colMetaData);
			dataType = (dataType == null) ? "string" : dataType;
			property.put("ormType", dataType);
			if (colMetaData.isPK()) {
				property.put("fieldType", "id");
			} else {
				property.put("fieldType", "column");
			}
			propList.add(property);
		}
		// The generated array replaces "properties" in metadata, so readProperties binds it like
		// declared properties.
		metadata.put("properties", propList.toArray());
	}

	/**
	 * Walks up the EXTENDS chain from childMetadata. Parents that are not mapped superclasses, and
	 * mapped superclasses without properties, are passed over to their own parent, and the base
	 * component ends the walk. For each mapped superclass, its persistent properties not already
	 * present in the current list (names compared ignoring case) are placed ahead of that list in
	 * their original order.
	 */
	private void readPropertiesFromMappedSuperClass(
			AttributeCollection childMetadata) {

		AttributeCollection parentMetadata = getParentMetadata(childMetadata);
		if (parentMetadata == null) {
			return;
		}

		String parentCFCName = (String) parentMetadata.get("NAME");
		if ("WEB-INF.cftags.component".equalsIgnoreCase(parentCFCName)) {
			return;
		}

		String mappedSuperClassStr = (String) parentMetadata.get("mappedSuperClass");
		if (!toBoolean(mappedSuperClassStr)) {
			readPropertiesFromMappedSuperClass(parentMetadata);
			return;
		}

		Object[] parentPropertiesArray = (Object[]) parentMetadata.get("properties");
		if (parentPropertiesArray == null || parentPropertiesArray.length == 0) {
			readPropertiesFromMappedSuperClass(parentMetadata);
			return;
		}

		Object[] propsArray = (Object[]) metadata.get("properties");

		// Example: a child declares [name] and its mapped superclass declares [id, created], so
		// the merged list is [id, created, name]. A grandparent mapped superclass declaring
		// [version] is merged on the next level against that list, giving [version, id, created,
		// name].
		List mergedPropList = new LinkedList();
		Map<String, Map> childPropertyMap = new CaseInsensitiveMap();

		if (propsArray != null && propsArray.length > 0) {
			for (int i = 0; i < propsArray.length; i++) {
				Map<String, String> properties = (Map<String, String>) propsArray[i];
				String propsName = properties.get("name");
				mergedPropList.add(properties);
				childPropertyMap.put(propsName, properties);
			}
		}

		// parent properties not overridden by the child go first, in their original order
		int parentPropertyIndex = 0;
		for (int i = 0; i < parentPropertiesArray.length; i++) {
			Map<String, String> parentProperties = (Map<String, String>) parentPropertiesArray[i];
			String propsName = parentProperties.get("name");

			String persistentStr = parentProperties.get("persistent");

			if (persistentStr == null || "true".equalsIgnoreCase(persistentStr) || "yes".equalsIgnoreCase(persistentStr)) {
				if (!childPropertyMap.containsKey(propsName)) {
					// parentPropertyIndex counts only inserted properties, which keeps a parent's
					// properties in their own order ahead of everything already in the list.
					mergedPropList.add(parentPropertyIndex++, parentProperties);
				}
			}
		}

		Object[] mergedPropsArray = mergedPropList.toArray();
		// Cloned at most once per binder, before the first write; later levels of the walk write
		// to that same clone. A CloneNotSupportedException leaves metadata as it is, and the
		// merged array is then written to it directly.
		if (!metadataCloned) {
			try {
				metadata = (AttributeCollection) metadata.clone();
				metadataCloned = true;
			} catch (CloneNotSupportedException e) {
			}
		}

		metadata.put(Key.PROPERTIES, mergedPropsArray);

		// for MappedSuperclass hierarchy
		readPropertiesFromMappedSuperClass(parentMetadata);

	}

	/**
	 * Like getParentCFCName, but returns the parent's metadata itself without any persistence
	 * check and does not recognise the base component; callers test the name themselves.
	 */
	private AttributeCollection getParentMetadata(
			AttributeCollection metadata) {
		Object parentMetaDataObj = metadata.get(EXTENDS);
		if (parentMetaDataObj == null) {
			return null;
		}

		if (parentMetaDataObj instanceof AttributeCollection) {
			return ((AttributeCollection) parentMetaDataObj);
		}

		String parentCFCName = getQualifiedCFCName((String) parentMetaDataObj);
		try {
			TemplateProxy parentCFC = TemplateProxyFactory
					.createTemplateProxyForMetaData(parentCFCName,
							FusionContext.getCurrent().pageContext, null);
			return (AttributeCollection) parentCFC.getRuntimeMetadata();
		} catch (Throwable th) {
			throw(new CFCLoadException(th,
					RB.getString(this, "parentCFCLoadError", parentCFCName, cfcName)));
		}
	}

	/**
	 * Unchecked error for invalid attribute values or combinations, carrying the complete message
	 * text.
	 */
	public static class AttributeValidationException extends RuntimeException {

		public AttributeValidationException(String message) {
			super(message);
		}

	}

	/**
	 * Raised when a required attribute is missing. It carries the attribute, property and
	 * component names in public fields, and no message text is built here.
	 */
	public static class PropertyAttributeMissingException extends NeoException {
		public String attributeName;
		public String propertyName;
		public String cfcName;

		public PropertyAttributeMissingException(String attributeName,
				String propertyName, String cfcName) {
			this.attributeName = attributeName;
			this.propertyName = propertyName;
			this.cfcName = cfcName;
		}
	}

	/**
	 * Wraps a failure to load a related, parent or embedded component: getMessage returns the text
	 * built by the binder, and getDetail returns the message of rootCause.
	 */
	public static class CFCLoadException extends ApplicationException {
		private String msg;

		public CFCLoadException(Throwable ex, String msg) {
			super(ex);
			this.msg = msg;
		}

		@Override
		public String getMessage() {
			return msg;
		}

		@Override
		public String getDetail() {
			return rootCause.getMessage();
		}

	}
}
