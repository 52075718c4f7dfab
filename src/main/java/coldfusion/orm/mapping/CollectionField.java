/*
 * Holds the mapping settings of one collection field as a plain bean. Each getter returns its
 * field as stored, and every setter but one stores its argument unchanged. Only setCollectionType
 * alters its input, lower-casing it. Before any setter runs, batchSize is 1, collectionType is
 * "array", both data types are "string", optimisticLock is true, readOnly is false and every other
 * field is null.
 */
package coldfusion.orm.mapping;

/**
 * A collection of simple values kept in its own table, mapped as a bag (array) or a map (struct).
 * batchSize 1 means unset; the collection type is kept in lower case, and the data types of
 * struct keys and elements default to "string".
 */
public class CollectionField extends Field {

    /**
     * Starts at 1, the value the class comment calls unset, so a field whose batch size is never
     * set reads back the same as one explicitly set to 1.
     */
    private int batchSize = 1;
    private String cacheName;
    private String cacheStrategy;
    private String catalog;
    /**
     * The default is already lower case, matching what setCollectionType stores.
     */
    private String collectionType = "array";
    private String column;
    private String elementColumn;
    /**
     * Both data types default to "string". Their setters store the value as given, null included,
     * without the lower-casing that the collection type gets.
     */
    private String elementDataType = "string";
    private String mappedBy;
    /**
     * On unless turned off; readOnly, below, starts false.
     */
    private boolean optimisticLock = true;
    private String orderBy;
    private boolean readOnly;
    private String schema;
    private String structKeyColumn;
    private String structKeyDataType = "string";
    private String table;

    public CollectionField() {
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getCacheStrategy() {
        return cacheStrategy;
    }

    public void setCacheStrategy(String cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        // Lower-cased so that "Struct" and "STRUCT" are both stored as "struct"; null stays null
        // and does not bring back the "array" default.
        this.collectionType = collectionType == null ? null : collectionType.toLowerCase();
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getElementColumn() {
        return elementColumn;
    }

    public void setElementColumn(String elementColumn) {
        this.elementColumn = elementColumn;
    }

    public String getElementDataType() {
        return elementDataType;
    }

    public void setElementDataType(String elementDataType) {
        this.elementDataType = elementDataType;
    }

    public String getMappedBy() {
        return mappedBy;
    }

    public void setMappedBy(String mappedBy) {
        this.mappedBy = mappedBy;
    }

    public boolean isOptimisticLock() {
        return optimisticLock;
    }

    public void setOptimisticLock(boolean optimisticLock) {
        this.optimisticLock = optimisticLock;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getStructKeyColumn() {
        return structKeyColumn;
    }

    public void setStructKeyColumn(String structKeyColumn) {
        this.structKeyColumn = structKeyColumn;
    }

    public String getStructKeyDataType() {
        return structKeyDataType;
    }

    public void setStructKeyDataType(String structKeyDataType) {
        this.structKeyDataType = structKeyDataType;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
