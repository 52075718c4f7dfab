/*
 * Stores every attribute of one column or formula property as a field with a plain getter and
 * setter, none of which validate or convert the value. The initial values in the declarations are
 * the baseline the mapping writer compares against, so changing one of them changes which
 * attributes get written for every property that leaves it untouched.
 */
package coldfusion.orm.mapping;

/**
 * A plain column (or formula) property. The mapping writer emits an attribute only when it differs
 * from the initial value here: length 0 and precision/scale -1 mean unset; insertable, updatable
 * and optimisticLock start true, notNull, unique and lazy false. A non-null table puts the
 * property into a join on that table.
 */
public class PropertyField extends Field {

    private String catalog;
    private String column;
    private String dataType;
    private String defaultValue;
    private String formula;
    private String generated;
    private String indexName;
    private boolean insertable = true;
    private String joinColumn;
    private boolean lazy = false;
    private int length = 0;
    private String mappedBy;
    private boolean notNull = false;
    private boolean optimisticLock = true;
    /**
     * Because -1 is the unset marker, an explicit precision of 0 differs from the default and so
     * counts as set.
     */
    private int precision = -1;
    /**
     * Same rule as precision: a scale of 0 is a real value, distinct from the -1 marker.
     */
    private int scale = -1;
    private String schema;
    private String sqlType;
    private String table;
    private boolean unique = false;
    private String uniqueKeyName;
    /**
     * Like insertable and optimisticLock, this starts true, so only a false value differs from the
     * default.
     */
    private boolean updatable = true;

    public PropertyField() {
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDefault() {
        return defaultValue;
    }

    /**
     * The field is named defaultValue because default is a reserved word in Java, while the getter
     * and setter keep the attribute's own name.
     */
    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getGenerated() {
        return generated;
    }

    public void setGenerated(String generated) {
        this.generated = generated;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public boolean isInsertable() {
        return insertable;
    }

    public void setInsertable(boolean insertable) {
        this.insertable = insertable;
    }

    public String getJoinColumn() {
        return joinColumn;
    }

    public void setJoinColumn(String joinColumn) {
        this.joinColumn = joinColumn;
    }

    /**
     * A boolean getter named with get rather than is; JavaBeans accepts both forms for a boolean
     * property.
     */
    public boolean getLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getMappedBy() {
        return mappedBy;
    }

    public void setMappedBy(String mappedBy) {
        this.mappedBy = mappedBy;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isOptimisticLock() {
        return optimisticLock;
    }

    public void setOptimisticLock(boolean optimisticLock) {
        this.optimisticLock = optimisticLock;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * Reads the value stored by setSQLType; there is no setter spelled setSqlType.
     */
    public String getSqlType() {
        return sqlType;
    }

    /**
     * Spelled with capitals here, unlike IDField and RelationField.
     */
    public void setSQLType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getTable() {
        return table;
    }

    /**
     * Stored as given; any non-null value, even an empty string, places the property in a join on
     * that table.
     */
    public void setTable(String table) {
        this.table = table;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getUniqueKeyName() {
        return uniqueKeyName;
    }

    public void setUniqueKeyName(String uniqueKeyName) {
        this.uniqueKeyName = uniqueKeyName;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }
}
