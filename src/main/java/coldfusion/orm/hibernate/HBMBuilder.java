/*
 * Turns one persistent CFC's mapping metadata into a Hibernate hbm XML DOM. build creates a
 * hibernate-mapping root, then a single class, subclass or joined-subclass element that holds the
 * id, version, properties, components, relations, collections and joins. When the class loads, a
 * SQL keyword list per database is read once into a static map, and the constructor picks the key
 * for the connected database. getDBEscapedName uses that key to wrap reserved or spaced table and
 * column names in backticks. During one build every helper shares the doc and root fields, and
 * buildUniqueKeys must fill uniqueKeys before any property or many-to-one field is written. For a
 * subclass, properties, relations and collections are steered into or ahead of an existing join
 * child so the element order stays valid.
 */
package coldfusion.orm.hibernate;

import coldfusion.orm.mapping.CFCPersistenceMetadata;
import coldfusion.orm.mapping.CollectionField;
import coldfusion.orm.mapping.CompositeID;
import coldfusion.orm.mapping.EmbeddedField;
import coldfusion.orm.mapping.Field;
import coldfusion.orm.mapping.IDField;
import coldfusion.orm.mapping.IDGenerator;
import coldfusion.orm.mapping.ManyToManyField;
import coldfusion.orm.mapping.ManyToOneField;
import coldfusion.orm.mapping.OneToManyField;
import coldfusion.orm.mapping.OneToOneField;
import coldfusion.orm.mapping.PropertyField;
import coldfusion.orm.mapping.RelationField;
import coldfusion.orm.mapping.TimeStampField;
import coldfusion.orm.mapping.VersionField;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DBMetaData;
import coldfusion.util.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each call to build replaces doc, root and uniqueKeys, so an instance holds only the document
 * from its latest build.
 */
public class HBMBuilder {
	/**
	 * Prefix put before every CFC name written into name, class and extends attributes, so a CFC
	 * named Person is written as "cfc.Person".
	 */
	private static final String cfcStartIdentifier = "cfc.";
	/**
	 * Keyword sets keyed by the left side of each line in sqlkeywords.properties, such as "ansi"
	 * or a short database key like "mysql". The map is shared by all instances and is filled once
	 * in the static block.
	 */
	private static Map<String, Set> keywordMap = new HashMap();
	/**
	 * Maps the product name reported by the database metadata to the short key used in keywordMap.
	 * A product not listed here leaves dbName null, and then only the ANSI set is checked.
	 */
	private static Map<String, String> dbNameMap = new HashMap();
	/**
	 * Metadata of the CFC being mapped; every helper reads from it.
	 */
	private CFCPersistenceMetadata cfc;
	/**
	 * Document under construction; set by createDocument and shared by every helper that creates
	 * elements.
	 */
	private Document doc;
	private Element root;
	/**
	 * Short database key such as "oracle" or "db2". It is null when no metadata was given or the
	 * product name is not in dbNameMap.
	 */
	private String dbName;
	/**
	 * Upper-cased unique-key name mapped to the number of fields that share it across the whole
	 * CFC. buildUniqueKeys fills it before any field element is written.
	 */
	private Map<String, Integer> uniqueKeys;

	static {
		// Runs once when the class is loaded. A missing or unreadable keyword file leaves
		// keywordMap empty, and then only names containing spaces are escaped.
		loadSQLKeyWords();
		// Keys must equal the product names reported by the driver exactly. The DB2 platform
		// variants listed below all share the single "db2" keyword set.
		dbNameMap.put("Oracle", "oracle");
		dbNameMap.put("Apache Derby", "derby");
		dbNameMap.put("Microsoft SQL Server Database", "sqlserver");
		dbNameMap.put("Microsoft SQL Server", "sqlserver");
		dbNameMap.put("DB2/NT", "db2");
		dbNameMap.put("DB2/LINUX", "db2");
		dbNameMap.put("DB2/6000", "db2");
		dbNameMap.put("DB2/HPUX", "db2");
		dbNameMap.put("DB2/SUN", "db2");
		dbNameMap.put("DB2/LINUX390", "db2");
		dbNameMap.put("DB2/AIX64", "db2");
		dbNameMap.put("MySQL", "mysql");
	}

	/**
	 * Resolves dbName once from the database product name. dbMetaData may be null, in which case
	 * escaping relies only on spaces and the ANSI keywords.
	 */
	public HBMBuilder(final CFCPersistenceMetadata cfc, final DBMetaData dbMetaData) {
		this.cfc = cfc;
		if(dbMetaData != null) {
			dbName = dbNameMap.get(dbMetaData.getDatabaseName());
		}
	}

	/**
	 * Parses lines of the form key=word,word into keywordMap. The read runs under doPrivileged, so
	 * file access is checked against this class's own permissions rather than those of its
	 * callers.
	 */
	private static void loadSQLKeyWords() {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				File keywordFile = new File(ServiceFactory.getRuntimeService().getLibDir(), "sqlkeywords.properties");
				if(keywordFile.exists()) {
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new FileReader(keywordFile));
						String lineRead;
						while ((lineRead = reader.readLine()) != null) {
							lineRead = lineRead.trim();
							int index = lineRead.indexOf('=');
							// Lines without '=', such as blank lines, are skipped.
							if(index == -1) {
								continue;
							}
							String key = lineRead.substring(0, index);
							String value = lineRead.substring(index + 1);
							// For example, the line "k=A, B ,," gives key "k" and the set {A, B}.
							// Blank entries are dropped, so the empty string never enters a set.
							String[] keywords = value.split(",");
							Set keywordSet = new HashSet();
							for(String keyword : keywords) {
								// Entries are stored in the case they are written. Lookups
								// upper-case the name, so only upper-case entries can ever match.
								keyword = keyword.trim();
								if(keyword.length() > 0) {
									keywordSet.add(keyword);
								}
							}
							// A repeated key replaces the earlier set rather than adding to it.
							keywordMap.put(key, keywordSet);
						}
					} catch(Exception e) {
						//Do nothing
					} finally {
						// Closing is done in finally, so a read or parse failure still releases
						// the file handle.
						try {
							if(reader != null) {
								reader.close();
							}
						} catch(IOException e) {
						}
					}
				}
				return null;
			}
		});
	}

	/**
	 * Creates a fresh document and fills it with this CFC's mapping. It returns the same object
	 * that getDocument returns afterwards.
	 */
	public Document build() throws ParserConfigurationException {
		createDocument();
		addClassMapping();
		return doc;
	}

	/**
	 * Returns null until build has run.
	 */
	public Document getDocument() {
		return doc;
	}

	/**
	 * All class-level elements, including joined-subclass and subclass, are appended to this
	 * hibernate-mapping root.
	 */
	private void createDocument() throws ParserConfigurationException {
		doc = XmlUtils.createNewDocument();
		root = doc.createElement("hibernate-mapping");
		doc.appendChild(root);
	}

	/**
	 * Only a root class element gets cache, id, discriminator, version and timestamp. These calls
	 * run in the child order that Hibernate's mapping DTD requires: cache, then id, then
	 * discriminator, then version or timestamp.
	 */
	private void addClassMapping() {
		Element classNode = createClassNode();
		if(classNode.getNodeName().equals("class")) {
			addCacheInfo(classNode);
			addId(classNode);
			addDiscriminatorColumn(classNode);
			addVersion(classNode);
			addTimeStamp(classNode);
		}
		// Must run before the property and relation passes, because addPropertyField and
		// addManyToOneRelation read these counts.
		buildUniqueKeys();
		addPropertyFields(classNode, cfc.getPropertyFields());
		addEmbeddedFields(classNode);
		addRelationFields(classNode, cfc.getRelationFields());
		addCollectionMappings(classNode, cfc.getCollectionFields());
		// Join elements for secondary tables come last, after every property-like child. This also
		// keeps getSubclassJoinNode from finding them during the earlier passes.
		addJoinedPropertyFields(classNode);
	}

	/**
	 * Counts how many fields name each unique key, ignoring case. For example, properties with
	 * keys "uk_name" and "UK_NAME" plus a many-to-one with "Uk_Name" give UK_NAME a count of 3; a
	 * key used once counts 1. Only property and many-to-one fields are counted, from the main
	 * lists, embedded components and joined tables.
	 */
	private void buildUniqueKeys() {
		uniqueKeys = new HashMap();
		List<PropertyField> propertyFields = cfc.getPropertyFields();
		if(propertyFields != null) {
			for(PropertyField field : propertyFields) {
				if(field.getUniqueKeyName() != null) {
					String keyName = field.getUniqueKeyName().toUpperCase();
					Integer counter = uniqueKeys.get(keyName);
					if(counter == null) {
						counter = 0;
					}
					uniqueKeys.put(keyName, counter + 1);
				}
			}
		}

		// Among relations only many-to-one fields carry a unique-key name; other relation kinds
		// are skipped.
		List<RelationField> relationFields = cfc.getRelationFields();
		if(relationFields != null) {
			for(RelationField field : relationFields) {
				if(field instanceof ManyToOneField) {
					String keyName = ((ManyToOneField)field).getUniqueKeyName();
					if(keyName != null) {
						keyName = keyName.toUpperCase();
						Integer counter =  uniqueKeys.get(keyName);
						if(counter == null) {
							counter = 0;
						}
						uniqueKeys.put(keyName, counter + 1);
					}
				}
			}
		}

		// Embedded components and joined tables hold property and many-to-one fields too.
		List<Field> otherFields = new ArrayList<Field>();
		if(cfc.getEmbeddedFields() != null) {
			for(EmbeddedField embeddedField : cfc.getEmbeddedFields()) {
				if(embeddedField.getPropertyFields() != null) {
					otherFields.addAll(embeddedField.getPropertyFields());
				}
				if(embeddedField.getRelationFields() != null) {
					otherFields.addAll(embeddedField.getRelationFields());
				}
			}
		}
		if(cfc.getJoinedFields() != null) {
			for(List<Field> joinedFields : cfc.getJoinedFields().values()) {
				otherFields.addAll(joinedFields);
			}
		}
		// merge adds 1 to an existing count or stores 1 for a new key, which has the same effect
		// as the explicit loops above.
		for(Field field : otherFields) {
			String keyName = field instanceof PropertyField ? ((PropertyField)field).getUniqueKeyName()
					: field instanceof ManyToOneField ? ((ManyToOneField)field).getUniqueKeyName() : null;
			if(keyName != null) {
				uniqueKeys.merge(keyName.toUpperCase(), 1, Integer::sum);
			}
		}
	}

	/**
	 * A CFC without a parent becomes a class element with its own table, appended to root. A CFC
	 * with a parent is handed to the inheritance mapping.
	 */
	private Element createClassNode() {
		Element classNode;
		CFCPersistenceMetadata parentCFCPmd = cfc.getParentCFCPmd();
		if(parentCFCPmd == null) {
			classNode = doc.createElement("class");
			addClassAttributes(classNode);
			addTableInfo(classNode);
			root.appendChild(classNode);
		} else {
			classNode = createClassNodeForInheritanceMapping(parentCFCPmd);
		}
		return classNode;
	}

	/**
	 * Picks the inheritance strategy. If the child uses the parent's table (compared
	 * case-insensitively), it becomes a subclass. If the tables differ and there is no
	 * discriminator value, it becomes a joined-subclass. If the tables differ and a discriminator
	 * value is set, it becomes a subclass plus a join. For example, parent table "Payment", child
	 * table "CardPayment" and discriminator "C" select the third case.
	 */
	private Element createClassNodeForInheritanceMapping(CFCPersistenceMetadata parentCFCPmd) {
		if(cfc.getTableName().equalsIgnoreCase(parentCFCPmd.getTableName())) {
			return createClassNodeForTablePerHierarchy();
		} else if(cfc.getDiscriminatorValue() == null) {
			return createClassNodeForTablePerSubclass();
		} else {
			return createClassNodeForTablePerSubclassWithDiscriminator();
		}
	}

	/**
	 * The subclass element has no table of its own. Its rows are recognised by discriminator-value
	 * in the parent's discriminator column.
	 */
	private Element createClassNodeForTablePerHierarchy() {
		Element classNode = doc.createElement("subclass");
		root.appendChild(classNode);
		addClassAttributes(classNode);
		classNode.setAttribute("extends", cfcStartIdentifier + cfc.getParentCfcName());
		classNode.setAttribute("discriminator-value", cfc.getDiscriminatorValue());
		return classNode;
	}

	/**
	 * A joined-subclass owns its table, so later passes write properties straight into it. Its key
	 * element holds the single join column that links each row to the parent row.
	 */
	private Element createClassNodeForTablePerSubclass() {
		Element classNode = doc.createElement("joined-subclass");
		root.appendChild(classNode);
		addClassAttributes(classNode);
		classNode.setAttribute("extends", cfcStartIdentifier + cfc.getParentCfcName());
		addTableInfo(classNode);
		addJoinColumn(classNode, new String[] {cfc.getJoinColumn()}, null);
		return classNode;
	}

	/**
	 * Adds a join on the CFC's own table, keyed by the join column. The later property,
	 * many-to-one and collection passes find this join through getSubclassJoinNode.
	 */
	private Element createClassNodeForTablePerSubclassWithDiscriminator() {
		Element classNode = createClassNodeForTablePerHierarchy();
		createJoinNode(classNode, cfc.getJoinColumn());
		return classNode;
	}

	/**
	 * Writes the key element used by joins and joined-subclass. property-ref is set only for a
	 * non-empty mappedBy, so that the key refers to that property instead of the owner's id.
	 */
	private void addJoinColumn(Element node, String[] joinColumns, String mappedBy) {
		Element keyNode = doc.createElement("key");
		node.appendChild(keyNode);
		if(mappedBy != null && mappedBy.length() > 0) {
			keyNode.setAttribute("property-ref", mappedBy);
		}
		setColumnsOnNode(keyNode, joinColumns);
	}

	/**
	 * lazy is always written. dynamic-insert, dynamic-update, batch-size (0 means unset) and
	 * select-before-update are written only when they differ from the default. mutable,
	 * optimistic-lock, rowid and where are written only on a root class element, never on subclass
	 * or joined-subclass.
	 */
	private void addClassAttributes(Element classNode) {
		String cfcName = cfc.getCfcName();
		classNode.setAttribute("name", cfcStartIdentifier + cfcName);
		String entityName = cfc.getEntityName();
		if(entityName != null) {
			classNode.setAttribute("entity-name", entityName);
		}
		classNode.setAttribute("lazy", String.valueOf(cfc.isLazy()));
		if(cfc.isDynamicInsert()) {
			classNode.setAttribute("dynamic-insert", "true");
		}
		if(cfc.isDynamicUpdate()) {
			classNode.setAttribute("dynamic-update", "true");
		}
		if(cfc.getBatchSize() != 0) {
			classNode.setAttribute("batch-size", String.valueOf(cfc.getBatchSize()));
		}
		if(cfc.isSelectBeforeUpdate()) {
			classNode.setAttribute("select-before-update", "true");
		}
		if(classNode.getNodeName().equals("class")) {
			if(cfc.isReadOnly()) {
				classNode.setAttribute("mutable", "false");
			}
			String optimisticLock = cfc.getOptimisticLock();
			if(optimisticLock != null && optimisticLock.trim().length()> 0) {
				classNode.setAttribute("optimistic-lock", optimisticLock);
			}
			String rowId = cfc.getRowId();
			if(rowId != null && rowId.trim().length() > 0) {
				classNode.setAttribute("rowid", rowId);
			}
			String whereStr = cfc.getWhereString();
			if(whereStr != null) {
				classNode.setAttribute("where", whereStr);
			}
		}
	}

	private void addTableInfo(Element classNode) {
		addTableInfo(classNode, cfc.getTableName(), cfc.getSchema(), cfc.getCatalog());
	}

	/**
	 * Only the table name is escaped. Schema and catalog are written as given and are left out
	 * when null or empty.
	 */
	private void addTableInfo(Element node, String table, String schema, String catalog) {
		table = getDBEscapedName(table);
		node.setAttribute("table", table);
		if(schema != null && schema.length() > 0) {
			node.setAttribute("schema", schema);
		}
		if(catalog != null && catalog.length() > 0) {
			node.setAttribute("catalog", catalog);
		}
	}

	/**
	 * Wraps a name in backticks, which Hibernate turns into the dialect's own quote characters.
	 * This happens when the name contains a space, or when its upper-cased form is in the ANSI set
	 * or in the current database's set. For example, "line item" becomes "`line item`". A null
	 * name stays null, and an empty name is never escaped because blank keywords are dropped when
	 * the file is loaded.
	 */
	private String getDBEscapedName(String name) {
		if(name == null) {
			return null;
		}
		boolean escape = false;
		if(name.indexOf(' ') != -1) {
			escape = true;
		} else {
			// The database-specific set is consulted only when the ANSI set does not already
			// match.
			Set ansiKeywords = keywordMap.get("ansi");
			String nameUcase = name.toUpperCase();
			if(ansiKeywords != null && ansiKeywords.contains(nameUcase)) {
				escape = true;
			} else if(dbName != null){
				Set keywords = keywordMap.get(dbName);
				if(keywords != null && keywords.contains(nameUcase)) {
					escape = true;
				}
			}
		}
		if(escape) {
			char quote = '`';
			// Both ends are checked, so a name that already starts and ends with a backtick is
			// returned unchanged, while one with only a leading backtick is wrapped again.
			if(name.charAt(0) != quote || name.charAt(name.length() - 1) != quote) {
				return quote + name + quote;
			}
		}
		return name;
	}

	/**
	 * A cache element is written only when a strategy is set; the cache name, if any, becomes its
	 * region.
	 */
	private void addCacheInfo(Element classNode) {
		if(cfc.getCacheStrategy() != null) {
			Element cacheElem = (Element)classNode.appendChild(doc.createElement("cache"));
			cacheElem.setAttribute("usage", cfc.getCacheStrategy());
			if(cfc.getCacheName() != null) {
				cacheElem.setAttribute("region", cfc.getCacheName());
			}
		}
	}

	/**
	 * No id element is written when the CFC has no id field. A CompositeID selects the composite
	 * form, and any other value is cast to IDField.
	 */
	private void addId(Element classNode) {
		Object id = cfc.getIdField();
		if(id == null) {
			return;
		}
		if(id instanceof CompositeID) {
			addCompositeId(id, classNode);
		} else {
			addSimpleId(id, classNode);
		}
	}

	/**
	 * Each IDField becomes a key-property with a nested column, and each many-to-one in the key
	 * becomes a key-many-to-one pointing at its target CFC. A length of 0 or a null sql type or
	 * data type leaves that attribute out.
	 */
	private void addCompositeId(Object id, Element classNode) {
		Node compositeNode = classNode.appendChild(doc.createElement("composite-id"));
		CompositeID compositeID = (CompositeID)id;
		List<IDField> fields = compositeID.getFields();
		if(fields != null) {
			for(IDField field : fields) {
				Element keyElem = (Element)compositeNode.appendChild(doc.createElement("key-property"));
				keyElem.setAttribute("name", field.getName());
				Element columnNode = (Element)keyElem.appendChild(doc.createElement("column"));
				columnNode.setAttribute("name", getDBEscapedName(field.getColumn()));
				if(field.getSqlType() != null) {
					columnNode.setAttribute("sql-type", field.getSqlType());
				}
				if(field.getDataType() != null) {
					keyElem.setAttribute("type", getHibernateType(field.getDataType()));
				}
				if(field.getLength() != 0) {
					columnNode.setAttribute("length", String.valueOf(field.getLength()));
				}
			}
		}
		List<ManyToOneField> manyToOneFields = compositeID.getManyToOneFields();
		if(manyToOneFields != null) {
			for(ManyToOneField manyToOneField : manyToOneFields) {
				Element manyToOneElem = (Element)compositeNode.appendChild(doc.createElement("key-many-to-one"));
				manyToOneElem.setAttribute("name", manyToOneField.getName());
				manyToOneElem.setAttribute("class", cfcStartIdentifier + manyToOneField.getTargetComponent());
				// A single foreign-key column becomes a column attribute; several become nested
				// column elements.
				setColumnsOnNode(manyToOneElem, manyToOneField.getFkColumns());
				String lazy = manyToOneField.getLazy();
				if(lazy != null && lazy.trim().length() > 0) {
					manyToOneElem.setAttribute("lazy", lazy);
				}
			}
		}
	}

	/**
	 * Writes the id with a nested column, so that length and sql-type can sit on the column. type
	 * is always written, so the id's data type must be set. Generator parameters become param
	 * children whose text is the value, and the map's keys and values are cast to String.
	 */
	private void addSimpleId(Object id, Element classNode) {
		IDField idField = (IDField)id;
		Element idNode = (Element)classNode.appendChild(doc.createElement("id"));
		idNode.setAttribute("name", idField.getName());
		Element columnNode = (Element)idNode.appendChild(doc.createElement("column"));
		columnNode.setAttribute("name", getDBEscapedName(idField.getColumn()));
		if(idField.getLength() != 0) {
			columnNode.setAttribute("length", String.valueOf(idField.getLength()));
		}
		if(idField.getSqlType() != null) {
			columnNode.setAttribute("sql-type", idField.getSqlType());
		}
		idNode.setAttribute("type", getHibernateType(idField.getDataType()));
		if(idField.getUnsavedValue() != null) {
			idNode.setAttribute("unsaved-value", idField.getUnsavedValue());
		}
		IDGenerator idGenerator = idField.getGenerator();
		if(idGenerator != null) {
			Element generatorNode = (Element)idNode.appendChild(doc.createElement("generator"));
			generatorNode.setAttribute("class", idGenerator.getClassName());
			Map params = idGenerator.getParams();
			if(params != null) {
				for (Object o : params.keySet()) {
					String param = (String) o;
					String paramValue = (String) params.get(param);
					Element paramNode = (Element) generatorNode.appendChild(doc.createElement("param"));
					paramNode.setAttribute("name", param);
					paramNode.appendChild(doc.createTextNode(paramValue));
				}
			}
		}
	}

	/**
	 * Only a root class gets a discriminator column; subclasses supply discriminator-value
	 * instead.
	 */
	private void addDiscriminatorColumn(Element classNode) {
		String discriminatorCol = cfc.getDiscriminatorColumn();
		if(discriminatorCol != null && discriminatorCol.length() > 0) {
			Element discriminatorNode = doc.createElement("discriminator");
			discriminatorNode.setAttribute("column", discriminatorCol);
			classNode.appendChild(discriminatorNode);
		}
	}

	/**
	 * generated="always" is written when the version is generated. insert="false" is written when
	 * insertion is disabled, which keeps the version column out of INSERT statements.
	 */
	private void addVersion(Element classNode) {
		VersionField version = cfc.getVersion();
		if(version == null) {
			return;
		}
		Element versionNode = (Element)classNode.appendChild(doc.createElement("version"));
		versionNode.setAttribute("name", version.getName());
		if(version.getColumn() != null) {
			versionNode.setAttribute("column", getDBEscapedName(version.getColumn()));
		}
		if(version.getDataType() != null) {
			versionNode.setAttribute("type", getHibernateType(version.getDataType()));
		}
		if(version.isGenerated()) {
			versionNode.setAttribute("generated", "always");
		}
		if(!version.isInsertEnabled()) {
			versionNode.setAttribute("insert", "false");
		}
	}

	/**
	 * generated is always written, as "always" or "never", whereas for version it is written only
	 * when set.
	 */
	private void addTimeStamp(Element classNode) {
		TimeStampField timestamp = cfc.getTimestamp();
		if(timestamp == null) {
			return;
		}
		Element timestampNode = (Element)classNode.appendChild(doc.createElement("timestamp"));
		timestampNode.setAttribute("name", timestamp.getName());
		if(timestamp.getColumn() != null) {
			timestampNode.setAttribute("column", getDBEscapedName(timestamp.getColumn()));
		}
		if(timestamp.getSource() != null) {
			timestampNode.setAttribute("source", timestamp.getSource());
		}
		String genString = timestamp.isGenerated() ? "always" : "never";
		timestampNode.setAttribute("generated", genString);
	}

	/**
	 * A null list writes nothing. For a subclass that has a join to its own table, properties go
	 * into that join so they are stored in the subclass table. Joined-subclass and component
	 * elements keep their properties directly.
	 */
	private void addPropertyFields(Element classNode, List<PropertyField> propertyFields) {
		if(propertyFields == null) {
			return;
		}
		if(classNode.getNodeName().equals("subclass")) {
			Element joinNode = getSubclassJoinNode(classNode);
			if(joinNode != null) {
				classNode = joinNode;
			}
		}

		for(PropertyField field : propertyFields) {
			addPropertyField(field, classNode);
		}
	}

	/**
	 * getElementsByTagName searches all descendants in document order. During the property,
	 * relation and collection passes, the only join under a subclass is the one added for a
	 * discriminated subclass, because addJoinedPropertyFields runs last. The method returns null
	 * when there is no join.
	 */
	private Element getSubclassJoinNode(Element classNode) {
		NodeList joins = classNode.getElementsByTagName("join");
		if(joins.getLength() > 0) {
			return (Element)joins.item(0);
		}
		return null;
	}

	/**
	 * Each embedded field becomes a component element holding its own properties, relations and
	 * collections. The component is appended to the class element itself, even when that element
	 * is a subclass with a join.
	 */
	private void addEmbeddedFields(Element classNode) {
		List<EmbeddedField> embeddedFields = cfc.getEmbeddedFields();
		if(embeddedFields == null) {
			return;
		}
		for(EmbeddedField field : embeddedFields) {
			Element componentNode = doc.createElement("component");
			classNode.appendChild(componentNode);
			componentNode.setAttribute("name", field.getName());
			componentNode.setAttribute("class", cfcStartIdentifier + field.getCfcName());
			addPropertyFields(componentNode, field.getPropertyFields());
			addRelationFields(componentNode, field.getRelationFields());
			addCollectionMappings(componentNode, field.getCollectionFields());
		}
	}

	/**
	 * For each secondary table, the first field supplies the join's key columns, schema and
	 * catalog. A property supplies its join column and mappedBy; a relation supplies its
	 * foreign-key columns and link-table schema and catalog. A table whose list is empty, or whose
	 * first field yields no columns, gets no join, and its fields are not written. For example,
	 * table "PersonInfo" with properties bio and photo, where bio's join column is "personId",
	 * gives one join keyed by personId holding two property elements.
	 */
	private void addJoinedPropertyFields(Element classNode) {
		Map<String, List<Field>> joinedPropertyFields = cfc.getJoinedFields();
		if(joinedPropertyFields == null) {
			return;
		}
		for(String joinedTable : joinedPropertyFields.keySet()) {
			List<Field> fields = joinedPropertyFields.get(joinedTable);
			if(fields.size() == 0) {
				continue;
			}
			String[] joinColumns = null;
			String schema = null, catalog = null;
			String mappedBy = null;
			Field field = fields.get(0);
			if(field instanceof PropertyField) {
				PropertyField propField = (PropertyField)field;
				joinColumns = new String[] {propField.getJoinColumn()};
				schema = propField.getSchema();
				catalog = propField.getCatalog();
				mappedBy = propField.getMappedBy();
			} else if(field instanceof RelationField) {
				RelationField relField = (RelationField)field;
				joinColumns = relField.getFkColumns();
				schema = relField.getLinkTableSchema();
				catalog = relField.getLinkTableCatalog();
			}
			if(joinColumns == null) {
				continue;
			}
			Element joinNode = createJoinNode(classNode, joinedTable, schema, catalog, joinColumns, mappedBy);
			for(Field joinField : fields) {
				if(joinField instanceof PropertyField) {
					addPropertyField((PropertyField)joinField, joinNode);
				} else if(joinField instanceof RelationField){
					RelationField relField = (RelationField)joinField;
					// An inverse one-to-one or many-to-one marks the whole join as inverse, so
					// Hibernate does not insert or update that table from this side.
					if((relField instanceof OneToOneField || relField instanceof ManyToOneField) && relField.isInverse()) {
						joinNode.setAttribute("inverse", "true");
					}
					addRelationField(relField, joinNode);
				}
			}
		}
	}

	/**
	 * Creates a join on a secondary table named by the caller. It is appended after the class
	 * element's existing children, and its key may use mappedBy.
	 */
	private Element createJoinNode(Element classNode, String table, String schema, String catalog, String[] joinColumns,
			String mappedBy) {
		Element joinNode = doc.createElement("join");
		addTableInfo(joinNode, table, schema, catalog);
		classNode.appendChild(joinNode);
		addJoinColumn(joinNode, joinColumns, mappedBy);
		return joinNode;
	}

	/**
	 * Creates a join on the CFC's own table, keyed by one column. It is used for a subclass that
	 * keeps its discriminator in the parent table but stores its own columns separately.
	 */
	private Element createJoinNode(Element classNode, String joinColumn) {
		Element joinNode = doc.createElement("join");
		addTableInfo(joinNode);
		classNode.appendChild(joinNode);
		addJoinColumn(joinNode, new String[] {joinColumn}, null);
		return joinNode;
	}

	/**
	 * Writes one property element. A non-empty formula replaces the column: the formula is wrapped
	 * in parentheses and no column child is made. Formula properties therefore skip length,
	 * precision, scale, constraints, default and sql-type.
	 */
	private void addPropertyField(PropertyField field, Element classNode) {
		Element propertyNode = (Element)classNode.appendChild(doc.createElement("property"));
		propertyNode.setAttribute("name", field.getName());
		propertyNode.setAttribute("type", getHibernateType(field.getDataType()));

		Element columnNode = null;
		String formula = field.getFormula();
		if(formula != null && formula.trim().length() > 0) {
			propertyNode.setAttribute("formula", "(" + formula + ")");
		} else {
			columnNode = (Element)propertyNode.appendChild(doc.createElement("column"));
			columnNode.setAttribute("name", getDBEscapedName(field.getColumn()));
		}
		if(columnNode != null) {
			// length stays empty unless it is set, so below it also decides whether sql-type gets
			// a size suffix. A length of 0 means none, and -1 means no precision or no scale.
			String length = "";
			if(field.getLength() != 0) {
				length = String.valueOf(field.getLength());
				columnNode.setAttribute("length", length);
			}
			if(field.getPrecision() != -1) {
				columnNode.setAttribute("precision", String.valueOf(field.getPrecision()));
			}
			if(field.getScale() != -1) {
				columnNode.setAttribute("scale", String.valueOf(field.getScale()));
			}
			if(field.isNotNull()) {
				columnNode.setAttribute("not-null", "true");
			}
			if(field.isUnique()) {
				columnNode.setAttribute("unique", "true");
			}
			// unique-key is written when the field is not unique on its own, or when the key spans
			// more than one field. For example, a unique field whose key UK_A counts 1 gets only
			// unique="true"; if UK_A counts 2, it gets both attributes.
			String uniqueKey = field.getUniqueKeyName();
			if(uniqueKey != null && uniqueKey.trim().length() > 0
					&& (!field.isUnique() || uniqueKeys.get(uniqueKey.toUpperCase()) > 1)) {
				columnNode.setAttribute("unique-key", uniqueKey);
			}
			String index = field.getIndexName();
			if(index != null && index.trim().length() > 0) {
				columnNode.setAttribute("index", index);
			}
			String defaultVal = field.getDefault();
			if(defaultVal != null) {
				columnNode.setAttribute("default", defaultVal);
			}
			String sqlType = field.getSqlType();
			if(sqlType != null) {
				// A size is appended only when the type has no parentheses. For example, sqltype
				// "varchar" with length 50 becomes "varchar(50)", while "decimal(10,2)", or any
				// type with a zero length, is left unchanged.
				if(sqlType.indexOf("(") == -1 && length.length() > 0) {
					sqlType = sqlType + "(" + length + ")";
				}
				columnNode.setAttribute("sql-type", sqlType);
			}
		}
		// These flags are written only when they differ from Hibernate's defaults: insert and
		// update true, optimistic-lock true, lazy false.
		if(!field.isInsertable()) {
			propertyNode.setAttribute("insert", "false");
		}
		if(!field.isUpdatable()) {
			propertyNode.setAttribute("update", "false");
		}
		if(!field.isOptimisticLock()) {
			propertyNode.setAttribute("optimistic-lock", "false");
		}
		if(field.getLazy()) {
			propertyNode.setAttribute("lazy", "true");
		}
		if(field.getGenerated() != null) {
			propertyNode.setAttribute("generated", field.getGenerated());
		}
	}

	/**
	 * A null list writes nothing.
	 */
	private void addRelationFields(Element classNode, List<RelationField> relationFields) {
		if(relationFields == null) {
			return;
		}
		for(RelationField field : relationFields) {
			addRelationField(field, classNode);
		}
	}

	/**
	 * Dispatches on the concrete field type. ManyToManyField is also passed where a OneToManyField
	 * is expected, so it must be tested before the final cast; any other relation is treated as
	 * one-to-many.
	 */
	private void addRelationField(RelationField field, Element classNode) {
		if(field instanceof OneToOneField) {
			addOneToOneRelation((OneToOneField)field, classNode);
		} else if(field instanceof ManyToOneField) {
			addManyToOneRelation((ManyToOneField)field, classNode);
		} else if(field instanceof ManyToManyField) {
			addManyToManyRelation((ManyToManyField)field, classNode);
		} else {
			addOneToManyRelation((OneToManyField)field, classNode);
		}
	}

	/**
	 * A one-to-one with foreign-key columns or a link table is written as a many-to-one with
	 * unique="true", and in a subclass it may move into the join. Without either, it stays a
	 * one-to-one element. With a link table, the node's columns are the inverse join columns;
	 * otherwise they are the foreign-key columns with any sql types.
	 */
	private void addOneToOneRelation(OneToOneField oneToOneField, Element classNode) {
		String elmtName = "one-to-one";
		boolean unique = false;
		if(oneToOneField.getFkColumns() != null || oneToOneField.getLinkTable() != null) {
			elmtName = "many-to-one";
			unique = true;
			if(classNode.getNodeName().equals("subclass")) {
				Element joinNode = getSubclassJoinNode(classNode);
				if(joinNode != null) {
					classNode = joinNode;
				}
			}
		}
		Element oneToOneNode = (Element)classNode.appendChild(doc.createElement(elmtName));
		if(oneToOneField.getLinkTable() != null) {
			setColumnsOnNode(oneToOneNode, oneToOneField.getInverseJoinColumn());
		} else if(oneToOneField.getFkColumns() != null) {
			setColumnsOnNode(oneToOneNode, oneToOneField.getFkColumns(), oneToOneField);
		}
		// not-found="ignore" applies only to the many-to-one form.
		if(unique) {
			oneToOneNode.setAttribute("unique", "true");
			if(oneToOneField.isMissingRowIgnored()) {
				oneToOneNode.setAttribute("not-found", "ignore");
			}
		}
		oneToOneNode.setAttribute("class", cfcStartIdentifier + oneToOneField.getTargetComponent());
		String entityName = oneToOneField.getEntityName();
		if(entityName != null && entityName.trim().length() != 0) {
			oneToOneNode.setAttribute("entity-name", entityName);
		}
		setRelationAttributes(oneToOneField, oneToOneNode);
		if(oneToOneField.isConstrained()) {
			oneToOneNode.setAttribute("constrained", "true");
		}
		String mappedBy = oneToOneField.getMappedBy();
		if(mappedBy != null && mappedBy.trim().length() != 0) {
			oneToOneNode.setAttribute("property-ref", mappedBy);
		}
		String foreignKeyName = oneToOneField.getForeignKeyName();
		if(foreignKeyName != null && foreignKeyName.trim().length() != 0) {
			oneToOneNode.setAttribute("foreign-key", foreignKeyName);
		}
	}

	/**
	 * Sets the attributes shared by relation and collection elements. cascade, fetch and lazy are
	 * written only when non-null.
	 */
	private void setRelationAttributes(RelationField relationField, Element relationNode) {
		relationNode.setAttribute("name", relationField.getName());
		if(relationField.getCascade() != null) {
			relationNode.setAttribute("cascade", relationField.getCascade());
		}
		if(relationField.getFetch() != null) {
			relationNode.setAttribute("fetch", relationField.getFetch());
		}
		String lazyString = relationField.getLazy();
		if(lazyString != null) {
			relationNode.setAttribute("lazy", lazyString);
		}
	}

	/**
	 * Like a property, the field is redirected into a subclass's join. Its columns are the inverse
	 * join columns when a link table is set, and otherwise the foreign-key columns with their sql
	 * types.
	 */
	private void addManyToOneRelation(ManyToOneField manyToOneField, Element classNode) {
		if(classNode.getNodeName().equals("subclass")) {
			Element joinNode = getSubclassJoinNode(classNode);
			if(joinNode != null) {
				classNode = joinNode;
			}
		}
		Element manyToOneNode = (Element)classNode.appendChild(doc.createElement("many-to-one"));
		setRelationAttributes(manyToOneField, manyToOneNode);
		if(manyToOneField.getLinkTable() != null) {
			setColumnsOnNode(manyToOneNode, manyToOneField.getInverseJoinColumn());
		} else {
			setColumnsOnNode(manyToOneNode, manyToOneField.getFkColumns(), manyToOneField);
		}
		manyToOneNode.setAttribute("class", cfcStartIdentifier + manyToOneField.getTargetComponent());
		String entityName = manyToOneField.getEntityName();
		if(entityName != null && entityName.trim().length() != 0) {
			manyToOneNode.setAttribute("entity-name", entityName);
		}
		if(!manyToOneField.isInsertable()) {
			manyToOneNode.setAttribute("insert", "false");
		}
		if(!manyToOneField.isUpdatable()) {
			manyToOneNode.setAttribute("update", "false");
		}
		String mappedBy = manyToOneField.getMappedBy();
		if(mappedBy != null && mappedBy.trim().length() != 0) {
			manyToOneNode.setAttribute("property-ref", mappedBy);
		}
		if(manyToOneField.isUnique()) {
			manyToOneNode.setAttribute("unique", "true");
		}
		if(manyToOneField.isNotNull()) {
			manyToOneNode.setAttribute("not-null", "true");
		}
		if(!manyToOneField.isOptimisticLock()) {
			manyToOneNode.setAttribute("optimistic-lock", "false");
		}
		if(manyToOneField.isMissingRowIgnored()) {
			manyToOneNode.setAttribute("not-found", "ignore");
		}
		String indexName = manyToOneField.getIndexName();
		if(indexName != null && indexName.trim().length() > 0) {
			manyToOneNode.setAttribute("index", indexName);
		}
		// Uses the same unique-key rule as addPropertyField, with the count coming from
		// buildUniqueKeys.
		String uniqueKeyName = manyToOneField.getUniqueKeyName();
		if(uniqueKeyName != null && uniqueKeyName.trim().length() != 0 &&
				(!manyToOneField.isUnique() || uniqueKeys.get(uniqueKeyName.toUpperCase()) > 1)) {
			manyToOneNode.setAttribute("unique-key", uniqueKeyName);
		}
		String foreignKeyName = manyToOneField.getForeignKeyName();
		if(foreignKeyName != null && foreignKeyName.trim().length() != 0) {
			manyToOneNode.setAttribute("foreign-key", foreignKeyName);
		}
	}

	/**
	 * A single column is written as a column attribute, and several as nested column elements. An
	 * empty array writes no column at all.
	 */
	private void setColumnsOnNode(Element node, String[] columns) {
		if(columns.length == 1) {
			node.setAttribute("column", getDBEscapedName(columns[0]));
		} else {
			for(int i = 0; i < columns.length; i++) {
				Element columnNode = (Element)node.appendChild(doc.createElement("column"));
				String column = columns[i];
				columnNode.setAttribute("name", getDBEscapedName(column));
			}
		}
	}

	/**
	 * Works like the two-argument form, but any sql type forces nested column elements. The sql
	 * type is split on commas and matched to the columns by position, and extra columns get no
	 * sql-type. For example, columns {a, b} with "int,bigint" give a as int and b as bigint; a
	 * single column c with "int" gives one nested column c of sql-type int.
	 */
	private void setColumnsOnNode(Element node, String[] columns, RelationField field) {
		if(columns.length == 1 && field.getSqlType() == null) {
			node.setAttribute("column", getDBEscapedName(columns[0]));
		} else {
			String[] sqlTypes = {};
			if(field.getSqlType() != null) {
				sqlTypes = field.getSqlType().split(",");
			}
			for(int i = 0; i < columns.length; i++) {
				Element columnNode = (Element)node.appendChild(doc.createElement("column"));
				String column = columns[i];
				columnNode.setAttribute("name", getDBEscapedName(column));
				if(i < sqlTypes.length) {
					columnNode.setAttribute("sql-type", sqlTypes[i]);
				}
			}
		}
	}

	/**
	 * Without a link table, this is a plain one-to-many keyed by foreign-key columns in the
	 * target's table. With a link table, it becomes a many-to-many with unique="true" on that
	 * table, so each target row can belong to only one owner.
	 */
	private void addOneToManyRelation(OneToManyField oneToManyField, Element classNode) {
		Element collectionElement = addCollectionNodeForRelation(oneToManyField, classNode);
		String orderByStr = oneToManyField.getOrderBy();
		if(orderByStr != null && orderByStr.length() > 0) {
			collectionElement.setAttribute("order-by", orderByStr);
		}
		String linkTable = oneToManyField.getLinkTable();
		Element oneToManyNode;
		if(linkTable != null) {
			collectionElement.setAttribute("table", getDBEscapedName(linkTable));
			String linkTableSchema = oneToManyField.getLinkTableSchema();
			if(linkTableSchema != null && linkTableSchema.length() > 0) {
				collectionElement.setAttribute("schema", linkTableSchema);
			}
			String linkTableCatalog = oneToManyField.getLinkTableCatalog();
			if(linkTableCatalog != null && linkTableCatalog.length() > 0) {
				collectionElement.setAttribute("catalog", linkTableCatalog);
			}
			// The collection element already holds its cache, key and map-key children, so this
			// element follows them.
			oneToManyNode = (Element)collectionElement.appendChild(doc.createElement("many-to-many"));
			oneToManyNode.setAttribute("unique", "true");
			if(oneToManyField.getInverseJoinColumn() != null) {
				setColumnsOnNode(oneToManyNode, oneToManyField.getInverseJoinColumn());
			}
		} else {
			oneToManyNode = (Element)collectionElement.appendChild(doc.createElement("one-to-many"));
		}
		oneToManyNode.setAttribute("class", cfcStartIdentifier + oneToManyField.getTargetComponent());
		String entityName = oneToManyField.getEntityName();
		if(entityName != null && entityName.trim().length() != 0) {
			oneToManyNode.setAttribute("entity-name", entityName);
		}
	}

	/**
	 * Creates a map for "struct" and a bag for any other collection type, and fills in the parts
	 * shared by one-to-many and many-to-many. Children are added as cache, then key, then map-key,
	 * so the caller's one-to-many or many-to-many element lands after them in the order the
	 * mapping DTD requires.
	 */
	private Element addCollectionNodeForRelation(OneToManyField oneToManyField, Element classNode) {
		String collectionType = oneToManyField.getCollectionType();
		Element joinNode = null;
		if(classNode.getNodeName().equals("subclass")) {
			joinNode = getSubclassJoinNode(classNode);
		}
		Element collectionElement;
		if(collectionType.equals("struct") ) {
			collectionElement = doc.createElement("map");
		} else {
			collectionElement = doc.createElement("bag");
		}

		if(joinNode == null) {
			classNode.appendChild(collectionElement);
		} else {
			// In a subclass with a join, the collection is inserted before the join rather than
			// inside it, keeping collections ahead of join elements.
			classNode.insertBefore(collectionElement, joinNode);
		}

		setRelationAttributes(oneToManyField, collectionElement);
		if(oneToManyField.isReadOnly()) {
			collectionElement.setAttribute("mutable", "false");
		}
		if(oneToManyField.isInverse()) {
			collectionElement.setAttribute("inverse", "true");
		}
		// A batch size of 1 is treated as the default and left out.
		if(oneToManyField.getBatchSize() != 1) {
			collectionElement.setAttribute("batch-size", String.valueOf(oneToManyField.getBatchSize()));
		}
		if(!oneToManyField.isOptimisticLock()) {
			collectionElement.setAttribute("optimistic-lock", "false");
		}
		if(oneToManyField.getCacheStrategy() != null) {
			Element cacheElem = (Element)collectionElement.appendChild(doc.createElement("cache"));
			cacheElem.setAttribute("usage", oneToManyField.getCacheStrategy());
			if(oneToManyField.getCacheName() != null) {
				cacheElem.setAttribute("region", oneToManyField.getCacheName());
			}
		}
		if(oneToManyField.getFkColumns() != null) {
			Element keyElem = (Element)collectionElement.appendChild(doc.createElement("key"));
			setColumnsOnNode(keyElem, oneToManyField.getFkColumns());
			if(oneToManyField.getMappedBy() != null) {
				keyElem.setAttribute("property-ref", oneToManyField.getMappedBy());
			}
			String onDelete = oneToManyField.getOnDelete();
			if(onDelete != null) {
				keyElem.setAttribute("on-delete", onDelete);
			}
		}
		// map-key is written only for a map that has a key column.
		if(collectionType.equals("struct") && oneToManyField.getStructKeyColumn() != null) {
			Element mapKeyColumn = (Element) collectionElement.appendChild(doc.createElement("map-key"));
			mapKeyColumn.setAttribute("column", oneToManyField.getStructKeyColumn());
			mapKeyColumn.setAttribute("type", oneToManyField.getStructKeyDataType());
		}
		if(oneToManyField.getWhereString() != null) {
			collectionElement.setAttribute("where", oneToManyField.getWhereString());
		}
		return collectionElement;
	}

	/**
	 * Shares the collection setup with one-to-many, then names the link table and adds a
	 * many-to-many child for the target. Unlike one-to-many, order-by is placed on the
	 * many-to-many element, and property-ref and not-found are also supported.
	 */
	private void addManyToManyRelation(ManyToManyField manyToManyField, Element classNode) {
		Element collectionElement = addCollectionNodeForRelation(manyToManyField, classNode);
		String linkTable = manyToManyField.getLinkTable();
		collectionElement.setAttribute("table", getDBEscapedName(linkTable));
		String linkTableSchema = manyToManyField.getLinkTableSchema();
		if(linkTableSchema != null && linkTableSchema.length() > 0) {
			collectionElement.setAttribute("schema", linkTableSchema);
		}
		String linkTableCatalog = manyToManyField.getLinkTableCatalog();
		if(linkTableCatalog != null && linkTableCatalog.length() > 0) {
			collectionElement.setAttribute("catalog", linkTableCatalog);
		}
		Element manyToManyNode = (Element)collectionElement.appendChild(doc.createElement("many-to-many"));
		manyToManyNode.setAttribute("class", cfcStartIdentifier + manyToManyField.getTargetComponent());
		String entityName = manyToManyField.getEntityName();
		if(entityName != null && entityName.trim().length() != 0) {
			manyToManyNode.setAttribute("entity-name", entityName);
		}
		if(manyToManyField.getInverseJoinColumn() != null) {
			setColumnsOnNode(manyToManyNode, manyToManyField.getInverseJoinColumn());
		}
		String orderByStr = manyToManyField.getOrderBy();
		if(orderByStr != null && orderByStr.length() > 0) {
			manyToManyNode.setAttribute("order-by", orderByStr);
		}
		String mappedBy = manyToManyField.getMappedBy();
		if(mappedBy != null && mappedBy.trim().length() != 0) {
			manyToManyNode.setAttribute("property-ref", mappedBy);
		}
		if(manyToManyField.isMissingRowIgnored()) {
			manyToManyNode.setAttribute("not-found", "ignore");
		}
	}

	/**
	 * A null list writes nothing.
	 */
	private void addCollectionMappings(Element classElement, List<CollectionField> collectionFields) {
		if(collectionFields == null) {
			return;
		}
		for(CollectionField field : collectionFields) {
			addCollectionMapping(field, classElement);
		}
	}

	/**
	 * Maps a collection of plain values kept in its own table. The key column links rows to the
	 * owner, and element gives the value column and type. The element type is written as given,
	 * without getHibernateType. The collection is placed ahead of a subclass join by the same rule
	 * as relation collections.
	 */
	private void addCollectionMapping(CollectionField collectionField, Element classNode) {
		String collectionType = collectionField.getCollectionType();
		Element joinNode = null;
		if(classNode.getNodeName().equals("subclass")) {
			joinNode = getSubclassJoinNode(classNode);
		}
		Element collectionElement;
		if(collectionType.equals("struct")) {
			collectionElement = doc.createElement("map");
		} else {
			collectionElement = doc.createElement("bag");
		}

		if(joinNode == null) {
			classNode.appendChild(collectionElement);
		} else {
			classNode.insertBefore(collectionElement, joinNode);
		}

		collectionElement.setAttribute("name", collectionField.getName());
		String table = collectionField.getTable();
		collectionElement.setAttribute("table", getDBEscapedName(table));
		String schema = collectionField.getSchema();
		if(schema != null && schema.length() > 0) {
			collectionElement.setAttribute("schema", schema);
		}
		String catalog = collectionField.getCatalog();
		if(catalog != null && catalog.length() > 0) {
			collectionElement.setAttribute("catalog", catalog);
		}
		if(collectionField.isReadOnly()) {
			collectionElement.setAttribute("mutable", "false");
		}
		String orderByStr = collectionField.getOrderBy();
		if(orderByStr != null && orderByStr.length() > 0) {
			collectionElement.setAttribute("order-by", orderByStr);
		}
		if(collectionField.getBatchSize() != 1) {
			collectionElement.setAttribute("batch-size", String.valueOf(collectionField.getBatchSize()));
		}
		if(!collectionField.isOptimisticLock()) {
			collectionElement.setAttribute("optimistic-lock", "false");
		}
		if(collectionField.getCacheStrategy() != null) {
			Element cacheElem = (Element)collectionElement.appendChild(doc.createElement("cache"));
			cacheElem.setAttribute("usage", collectionField.getCacheStrategy());
			if(collectionField.getCacheName() != null) {
				cacheElem.setAttribute("region", collectionField.getCacheName());
			}
		}
		// The key takes a single escaped column, unlike relation collections, which may have
		// several.
		if(collectionField.getColumn() != null) {
			Element keyElem = (Element)collectionElement.appendChild(doc.createElement("key"));
			keyElem.setAttribute("column", getDBEscapedName(collectionField.getColumn()));
			if(collectionField.getMappedBy() != null) {
				keyElem.setAttribute("property-ref", collectionField.getMappedBy());
			}
		}
		if(collectionType.equals("struct") && collectionField.getStructKeyColumn() != null) {
			Element mapKeyColumn = (Element)collectionElement.appendChild(doc.createElement("map-key"));
			mapKeyColumn.setAttribute("column", collectionField.getStructKeyColumn());
			mapKeyColumn.setAttribute("type", collectionField.getStructKeyDataType());
		}
		if(collectionField.getElementColumn() != null) {
			Element elementNode = (Element)collectionElement.appendChild(doc.createElement("element"));
			elementNode.setAttribute("column", collectionField.getElementColumn());
			elementNode.setAttribute("type", collectionField.getElementDataType());
		}
	}

	/**
	 * Translates CFC data type names to Hibernate type names and returns anything unmatched
	 * unchanged. For example, "java.sql.NClob" or "CLOB" gives "text", "byte[]" or "Blob" gives
	 * "binary", and "integer" stays "integer". The short aliases ignore case, while the Java class
	 * names must match exactly.
	 */
	private String getHibernateType(String javaType) {
		if(javaType.equals("java.lang.String") || javaType.equalsIgnoreCase("string")) {
			return "string";
		} else if(javaType.equals("byte[]")) {
			return "binary";
		} else if(javaType.equals("java.io.InputStream")) {
			return "binary";
		} else if(javaType.equals("java.sql.Clob") || javaType.equalsIgnoreCase("clob") ||
				javaType.equals("java.sql.NClob") || javaType.equalsIgnoreCase("nclob") ||
				javaType.equals("java.sql.SQLXML") || javaType.equalsIgnoreCase("sqlxml")) {
			return "text";
		} else if(javaType.equals("java.sql.Blob") || javaType.equalsIgnoreCase("blob")) {
			return "binary";
		}
		return javaType;
	}
}
