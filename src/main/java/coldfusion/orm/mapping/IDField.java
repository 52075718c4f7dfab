/*
 * Carries the settings of one id property (column, data type, generator, length, SQL type, unsaved
 * value) as plain getters and setters that store values without checks or conversion.
 */
package coldfusion.orm.mapping;

/**
 * A single id property. A length of 0 means unset.
 */
public class IDField extends Field {

    private String column;
    private String dataType;
    /**
     * Stays null until setGenerator is called; the object passed in is kept as it is.
     */
    private IDGenerator generator;
    private int length = 0;
    private String sqlType;
    private String unsavedValue;

    public IDField() {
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

    public IDGenerator getGenerator() {
        return generator;
    }

    public void setGenerator(IDGenerator generator) {
        this.generator = generator;
    }

    public int getLength() {
        return length;
    }

    /**
     * Any int is accepted, including negatives; only 0 is the unset marker.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public String getSqlType() {
        return sqlType;
    }

    public void setSqlType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getUnsavedValue() {
        return unsavedValue;
    }

    public void setUnsavedValue(String unsavedValue) {
        this.unsavedValue = unsavedValue;
    }
}
