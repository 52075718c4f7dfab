/*
 * Holds the persistence mapping of one component: entity and table names, flags for locking,
 * caching, batching and laziness, an identifier, and its fields sorted into plain properties,
 * embedded, relation, collection and per-table joined groups. The add methods file each field as
 * it is gathered. A property that names a table goes into a joined map keyed by that table, and so
 * does a many-to-one or one-to-one relation that names a link table. Once metadata for all
 * components exists, resolveRelationships resolves every relation against the full map and the
 * database metadata. setParentCFCPmd links a subclass to its parent through either a join column
 * or a discriminator.
 */
package coldfusion.orm.mapping;

import coldfusion.sql.DBMetaData;
import coldfusion.sql.ForeignKeyMetaData;
import coldfusion.sql.TableMetaData;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CFCPersistenceMetadata {

    private String entityName;
    private String cfcName;
    private String parentCfcName;
    private String tableName;
    private String schema;
    private String catalog;
    private boolean dynamicInsert;
    private boolean dynamicUpdate;

    private boolean readOnly;

    private boolean selectBeforeUpdate;

    private String discriminatorColumn;
    private String discriminatorValue;
    private String joinColumn;

    private int batchSize;
    private String optimisticLock;
    /**
     * Lazy loading is on unless a caller turns it off.
     */
    private boolean lazy = true;
    private String  rowId;
    /**
     * Stays null until addIdField runs, then holds either a single IDField or a CompositeID, so
     * readers must test its type.
     */
    private Object id;
    private String cacheName;
    private String cacheStrategy;
    private VersionField version;
    private TimeStampField timestamp;
    /**
     * Created up front, so getPropertyFields never returns null; the embedded, relation and
     * collection lists stay null until their first add, and their getters return null until then.
     */
    private List<PropertyField> propertyFields = new ArrayList<PropertyField>();
    private List<EmbeddedField> embeddedFields;
    private List<RelationField> relationFields;
    private List<CollectionField> collectionFields;
    private CFCPersistenceMetadata parentCFCPmd;
    /**
     * Maps a table name, matched case-insensitively, to the fields stored in that table; stays
     * null until the first joined property or link-table relation is added.
     */
    private Map<String, List<Field>> joinedFields;
    private String whereString;

    private String saveMapping;
    private String datasource;

    public CFCPersistenceMetadata() {
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getCfcName() {
        return cfcName;
    }

    public void setCfcName(String cfcName) {
        this.cfcName = cfcName;
    }

    public String getParentCfcName() {
        return parentCfcName;
    }

    public void setParentCfcName(String parentCfcName) {
        this.parentCfcName = parentCfcName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public boolean isDynamicInsert() {
        return dynamicInsert;
    }

    public void setDynamicInsert(boolean dynamicInsert) {
        this.dynamicInsert = dynamicInsert;
    }

    public boolean isDynamicUpdate() {
        return dynamicUpdate;
    }

    public void setDynamicUpdate(boolean dynamicUpdate) {
        this.dynamicUpdate = dynamicUpdate;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isSelectBeforeUpdate() {
        return selectBeforeUpdate;
    }

    public void setSelectBeforeUpdate (boolean selectBeforeUpdate) {
        this.selectBeforeUpdate = selectBeforeUpdate;
    }

    public String getDiscriminatorValue() {
        return this.discriminatorValue;
    }

    public void setDiscriminatorValue (String discriminatorValue) {
        this.discriminatorValue = discriminatorValue;
    }

    public String getDiscriminatorColumn() {
        return discriminatorColumn;
    }

    public void setDiscriminatorColumn (String discriminatorColumn) {
        this.discriminatorColumn = discriminatorColumn;
    }

    public String getJoinColumn() {
        return joinColumn;
    }

    public void setJoinColumn (String joinColumn) {
        this.joinColumn = joinColumn;
    }

    /**
     * Promotes the id as more keys arrive: a first field "a" is stored as is; a second field "b"
     * replaces it with a CompositeID holding [a, b]; a third field is appended to that composite.
     */
    public void addIdField (IDField idField) {

        if (id == null) {
            id = idField;
        } else if (id instanceof CompositeID) {
            CompositeID compositeId = (CompositeID)id;
            compositeId.addField(idField);
        } else {
            CompositeID compositeId = new CompositeID();
            compositeId.addField((IDField)id);
            compositeId.addField(idField);
            id = compositeId;
        }
    }

    /**
     * Always leaves id as a CompositeID. If a single IDField was already present, the many-to-one
     * is added before it, unlike the IDField path, which keeps arrival order; if id was null, the
     * composite holds only this relation.
     */
    public void addIdField (ManyToOneField manyToOne) {
        CompositeID compositeId;
        if (id instanceof CompositeID) {
            compositeId = (CompositeID)id;
            compositeId.addField(manyToOne);
        } else {
            compositeId = new CompositeID();
            compositeId.addField(manyToOne);
            if (id instanceof IDField) {
                compositeId.addField((IDField)id);
            }
        }
        id = compositeId;
    }

    /**
     * Returns null, an IDField or a CompositeID, depending on how many keys were added.
     */
    public Object getIdField() {
        return id;
    }

    public void addPropertyField(PropertyField field) {

        // A property with its own table is kept only in joinedFields, never in propertyFields, so
        // methods that scan propertyFields do not see it.
        if (field.getTable() != null) {
            if (joinedFields==null) {
                joinedFields = new CaseInsensitiveMap();
            }

            // The list is created and registered on the first field for a table; later fields for
            // the same table, in any letter case, share it.
            List<Field> fieldList = joinedFields.get(field.getTable());
            if (fieldList ==null) {
               fieldList = new ArrayList<Field>();
               joinedFields.put(field.getTable(), fieldList);
            }

            fieldList.add(field);
        } else {
            propertyFields.add(field);
        }
    }

    public List<PropertyField> getPropertyFields() {
        return propertyFields;
    }

    public Map<String, List<Field>> getJoinedFields() {
        return joinedFields;
    }

    /**
     * Searches only the ordinary properties, comparing column names case-insensitively; the first
     * match wins, and null means no property in the main table maps to that column.
     */
    public String getMappedPropertyField(String columnName) {
        for(PropertyField field : propertyFields) {
            if(field.getColumn().equalsIgnoreCase(columnName)) {
                return field.getName();
            }
        }
        return null;
    }

    public void addEmbeddedField(EmbeddedField field) {
        if(embeddedFields == null) {
            embeddedFields = new ArrayList<EmbeddedField>();
        }
        embeddedFields.add(field);
    }

    public List<EmbeddedField> getEmbeddedFields() {
        return embeddedFields;
    }

    public void addRelationField(RelationField field) {

        // Only many-to-one and one-to-one relations with a link table are routed to joinedFields;
        // relations of any other type stay in relationFields even when they name a link table.
        if (field.getLinkTable() != null
                && (field instanceof ManyToOneField||field instanceof OneToOneField)) {
            if (joinedFields==null) {
                joinedFields = new CaseInsensitiveMap();
            }

            List<Field> fieldList = joinedFields.get(field.getLinkTable());
            if (fieldList ==null) {
               fieldList = new ArrayList<Field>();
               joinedFields.put(field.getLinkTable(), fieldList);
            }
            fieldList.add(field);
        } else {
            if(relationFields == null) {
                relationFields = new ArrayList<RelationField>();
            }

            relationFields.add(field);
        }
    }

    public List<RelationField> getRelationFields() {
        return relationFields;
    }

    /**
     * Returns the first relation whose type constant equals relationType and whose target
     * component matches case-insensitively; the ordinary relation list is searched before the
     * link-table relations, and null means no match.
     */
    public RelationField getRelationField(String targetComponent, int relationType) {
        if (relationFields != null) {
            for (RelationField field : relationFields) {
                if (field.getRelationType() == relationType
                        && field.getTargetComponent().equalsIgnoreCase(
                                targetComponent)) {
                    return field;
                }
            }
        }

        // Relations mapped through a link table are kept among the joined fields
        if(joinedFields != null){
            for(String joinTable:joinedFields.keySet()){
                List<Field> joinedProperties = joinedFields.get(joinTable);
                if(joinedProperties != null&&joinedProperties.size()!=0){
                    for(Field field:joinedProperties){
                        if(field instanceof RelationField){
                            RelationField relField = (RelationField) field;
                            if (relField.getRelationType() == relationType
                                    && relField.getTargetComponent().equalsIgnoreCase(
                                            targetComponent)) {
                                return relField;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    public void addCollectionField(CollectionField col) {
        if (collectionFields == null) {
            collectionFields = new ArrayList<CollectionField>();
        }
        collectionFields.add(col);
    }

    public List<CollectionField> getCollectionFields() {
        return collectionFields;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }


    public String getOptimisticLock() {
        return optimisticLock;
    }

    public void setOptimisticLock(String optimisticLock) {
        this.optimisticLock = optimisticLock;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public TimeStampField getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(TimeStampField field) {
        this.timestamp = field;
    }

    public VersionField getVersion() {
        return version;
    }

    public void setVersion(VersionField version) {
        this.version = version;
    }

    /**
     * Must run after cfcMetaDataMap holds every component, because each relation looks up its
     * target there. Relations are resolved in three groups: ordinary ones, link-table ones, then
     * many-to-one parts of a composite id. The first relation still unresolved raises an
     * AttributeValidationException naming the field and this component, and any relation after it
     * is left unresolved.
     */
    public void resolveRelationships(Map<String, CFCPersistenceMetadata> cfcMetaDataMap,
                                     DBMetaData dbMetaData) {

        if (relationFields != null) {
            for(final RelationField relationField: this.relationFields) {
                relationField.resolve(this, cfcMetaDataMap, dbMetaData);
                if (!relationField.isResolved()) {
                    throw new CFPropertyBinder.AttributeValidationException(RB.getString(this, "unresolvedRelation",
                            relationField.getName(), cfcName));
                }
            }
        }

        // Relations mapped through a link table are kept among the joined fields
        if(joinedFields != null){
            for(String joinedTable:joinedFields.keySet()){
                List<Field> fields = joinedFields.get(joinedTable);
                // An empty list for a table has nothing to resolve.
                if(fields.size()==0) continue;

                for (Field joinField : fields) {
                    // Joined plain properties also sit in these lists and are skipped; only
                    // relation fields get resolved.
                    RelationField relationField = joinField instanceof RelationField ? (RelationField) joinField
                            : null;

                    if (relationField != null) {
                        relationField.resolve(this, cfcMetaDataMap, dbMetaData);
                        if (!relationField.isResolved()) {
                            throw new CFPropertyBinder.AttributeValidationException(RB.getString(this, "unresolvedRelation",
                                    relationField.getName(), cfcName));
                        }
                    }
                }
            }
        }

        List<ManyToOneField> idManyToOneFields = null;
        // Many-to-one keys exist only inside a composite id, so a single IDField adds nothing
        // here.
        if (id instanceof CompositeID) {
            idManyToOneFields = ((CompositeID) id).getManyToOneFields();
        }
        if(idManyToOneFields != null) {
            for(RelationField relationField : idManyToOneFields) {
                relationField.resolve(this, cfcMetaDataMap, dbMetaData);
                if (!relationField.isResolved()) {
                    throw new CFPropertyBinder.AttributeValidationException(RB.getString(this, "unresolvedRelation",
                            relationField.getName(), cfcName));
                }
            }
        }
    }

    /**
     * A null parent leaves this metadata unchanged. Otherwise the table name must already be set.
     * A different table from the parent's means a joined subclass, which needs a join column. The
     * same table means both share one table, told apart by a discriminator.
     */
    public void setParentCFCPmd(CFCPersistenceMetadata parentCfc, DBMetaData dbMetaData) {
        if (parentCfc == null) {
           return;
        }
        parentCFCPmd = parentCfc;
        String tableName = getTableName();
        String parentTable = parentCfc.getTableName();
        if (!tableName.equalsIgnoreCase(parentTable)) {
            // Without an explicit join column, take the first foreign key that references the parent table
            if (joinColumn == null && dbMetaData != null) {
                try {
                    // Looks up this component's own table, using this component's schema and
                    // catalog.
                    TableMetaData tableMetaData = dbMetaData.getTableMetaData(tableName, schema, catalog);
                    if (tableMetaData != null ) {

                        Map<String, ForeignKeyMetaData> fks = tableMetaData.getForeignKeys();
                        // Takes the first foreign key, in the map's iteration order, whose
                        // referenced table equals the parent table case-insensitively, and uses
                        // its column as the join column.
                        for (ForeignKeyMetaData fkMetaData:fks.values() ) {
                            if (fkMetaData.getPktableName().equalsIgnoreCase(parentTable)) {
                                joinColumn = fkMetaData.getFkColName();
                                break;
                            }
                        }

                    }
                } catch (SQLException e) {
                    // Rethrows the SQL failure unchecked, since the method declares no checked
                    // exception.
                    throw new RuntimeWrapper(e);
                }
            }
            // Also reached when dbMetaData is null or no foreign key points at the parent, so a
            // subclass in a separate table always ends with a join column or an exception.
            if (joinColumn == null) {
                    throw new CFPropertyBinder.AttributeValidationException(RB.getString(this, "joinColumnMissing", cfcName));
            }
        } else {
            // Writes to the parent, and only when it has no discriminator yet, so all subclasses
            // share it: a parent entity "Animal" gets the column "AnimalType".
            if (parentCFCPmd.getDiscriminatorColumn() == null) {
                parentCFCPmd.setDiscriminatorColumn(parentCFCPmd.getEntityName()+"Type");
            }

            // By default each subclass's rows are tagged with its own entity name, for example
            // "Dog" in the column above.
            if (discriminatorValue == null) {
                discriminatorValue = entityName;
            }
        }
    }

    public CFCPersistenceMetadata getParentCFCPmd() {
        return parentCFCPmd;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getCacheName() {
        return cacheName;
    }

    public String getCacheStrategy() {
        return cacheStrategy;
    }

    public void setCacheStrategy(String cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
    }

    public void setWhereString(String whereString){
        this.whereString = whereString;
    }

    public String getWhereString(){
        return this.whereString;
    }

    public String getSaveMapping() {
        return saveMapping;
    }

    public void setSaveMapping(String saveMapping) {
        this.saveMapping = saveMapping;
    }

    public void setDatasource(String datasource) {
         this.datasource = datasource;
    }

    public String getDatasource() {
         return datasource;
    }
}
