package coldfusion.orm.mapping;

import coldfusion.sql.DBMetaData;

import java.util.List;
import java.util.Map;

/**
 * Base for relation properties. Subclasses report their kind as one of the relation type constants
 * and resolve their target on demand.
 */
public abstract class RelationField extends Field {

    protected String  targetComponent;
    protected String  cascade;
    protected String  entityName;
    protected String  lazy;
    protected String  fetch;
    protected String  mappedBy;
    protected String[]    fkColumns;
    protected String[]    inverseJoinColumn;
    protected String  linkTable;
    protected String  linkTableSchema;
    protected String  linkTableCatalog;
    private String  sqlType;


    //Enum of Relationship Types.
    public static final int ONE_TO_ONE = 1;
    /**
     * getRelationField compares getRelationType() against these values, so subclasses must return
     * exactly one of them.
     */
    public static final int ONE_TO_MANY = 2;
    public static final int MANY_TO_ONE = 3;
    public static final int MANY_TO_MANY = 4;

    /**
     * Whether this side of the relation is the inverse side.
     */
    private boolean inverse;

    public String getCascade() {
        return cascade;
    }

    public void setCascade(String cascade) {
        this.cascade = cascade;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFetch() {
        return fetch;
    }

    public void setFetch(String fetch) {
        this.fetch = fetch;
    }

    public String getLazy() {
        return lazy;
    }

    public void setLazy(String lazy) {
        this.lazy = lazy;
    }

    public String  getTargetComponent() {
        return targetComponent;
    }

    public void setTargetComponent(String targetComponent) {
        this.targetComponent = targetComponent;
    }

    public String getMappedBy() {
        return mappedBy;
    }

    public void setMappedBy(String mappedBy) {
        this.mappedBy = mappedBy;
    }

    public String[] getFkColumns() {
        return fkColumns;
    }

    public void setFkColumns(String[] fkColumns) {
        this.fkColumns = fkColumns;
    }

    public String[] getInverseJoinColumn() {
        return inverseJoinColumn;
    }

    public void setInverseJoinColumn(String[] inverseJoinColumn) {
        this.inverseJoinColumn = inverseJoinColumn;
    }

    public String getLinkTableCatalog() {
        return linkTableCatalog;
    }

    public void setLinkTableCatalog(String linkTableCatalog) {
        this.linkTableCatalog = linkTableCatalog;
    }

    public String getLinkTableSchema() {
        return linkTableSchema;
    }

    public void setLinkTableSchema(String linkTableSchema) {
        this.linkTableSchema = linkTableSchema;
    }

    public String getLinkTable() {
        return linkTable;
    }

    public void setLinkTable(String linkTable) {
        this.linkTable = linkTable;
    }

    /**
     * Generate the foreign key column names from the id field of the given component.
     *
     * @param cfcPmd The meta data of the component whose id field is used.
     * @param relationName The name of the relation. For a single id field, the column becomes
     *                     relationName + "_id"; otherwise entity name and id column are combined.
     * @return        The foreign key columns, or null if the component has no id field.
     */
    protected String[] generateFKColumnNames(CFCPersistenceMetadata cfcPmd, String relationName) {
        Object idFieldObj = cfcPmd.getIdField();
        String entityName = cfcPmd.getEntityName();
        if(idFieldObj instanceof IDField) {
            IDField idField = (IDField)idFieldObj;
            // With no relation name, entity "Order" with id column "ID" gives "Order_ID". With
            // relation name "customer", the result is "customer_id" whatever the id column is
            // called.
            String column = relationName == null ?
                            entityName + "_" + idField.getColumn() :
                            relationName + "_" + "id";
            return new String[]{column};
        } else if(idFieldObj instanceof CompositeID) {
            // A composite key gives one column per IDField, each prefixed by the entity name; for
            // example, columns "A" and "B" become "Order_A" and "Order_B". The relation name is
            // not used here.
            CompositeID compId = (CompositeID)idFieldObj;
            List<IDField> fields = compId.getFields();
            String[] fkCols = new String[fields.size()];
            for(int i = 0; i < fields.size(); i ++) {
                fkCols[i] = entityName + "_" + fields.get(i).getColumn();
            }
            return fkCols;
        }
        return null;
    }

    /**
     * Resolves Relationship for the Relation Field.
     * @param cfcPmd            The Meta Data object of the component owning this field.
     * @param cfcMetaDataMap The Map consisting Meta Data objects of all CFC's.
     * @param dbMetaData     The database meta data.
     */
    public abstract void resolve(CFCPersistenceMetadata cfcPmd, Map<String, CFCPersistenceMetadata> cfcMetaDataMap,
                                 DBMetaData dbMetaData);

    /**
     * Checked right after resolve; false makes CFCPersistenceMetadata fail with the
     * unresolvedRelation message.
     */
    public abstract boolean isResolved();

    public abstract int getRelationType();

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public void setSqlType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getSqlType() {
        return sqlType;
    }
}
