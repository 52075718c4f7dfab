package coldfusion.orm.mapping;

import coldfusion.sql.DBMetaData;

import java.util.Map;

/**
 * A one-to-many relation, mapped as a bag (array) or a map (struct). batchSize 1 means unset, and
 * the collection type is kept in lower case because the mapping writer compares it with "struct".
 */
public class OneToManyField extends RelationField {

    private int batchSize = 1;
    private String cacheName;
    private String cacheStrategy;
    private String collectionType = "array";
    private String onDelete;
    private boolean optimisticLock = true;
    private String orderBy;
    private boolean readOnly;
    private String structKeyColumn;
    private String structKeyDataType = "string";
    private String whereString;
    private boolean resolved;

    public OneToManyField() {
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

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType == null ? null : collectionType.toLowerCase();
    }

    public String getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(String onDelete) {
        this.onDelete = onDelete;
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

    public String getWhereString() {
        return whereString;
    }

    public void setWhereString(String whereString) {
        this.whereString = whereString;
    }

    /**
     * Takes entity name and full component name from the target. Without a link table the key
     * columns live in the target's table and point back at this entity: from fkcolumn, else from
     * the target's many-to-one back to this component (resolved first), else from the first foreign
     * key of the target's table that references this entity's table, else generated from this
     * entity's id. Through a link table (always for many-to-many) both column sets are filled,
     * taking the target's opposite relation on the same link table with its sides swapped.
     */
    public void resolve(CFCPersistenceMetadata cfcPmd, Map<String, CFCPersistenceMetadata> cfcMetaDataMap,
                        DBMetaData dbMetaData) {
        CFCPersistenceMetadata target = bindTarget(this, cfcMetaDataMap);
        resolved = target != null;
        if (!resolved) {
            return;
        }
        RelationField opposite = findOpposite(target, cfcPmd,
                getRelationType() == MANY_TO_MANY ? MANY_TO_MANY : MANY_TO_ONE, cfcMetaDataMap, this);
        if (linkTable != null) {
            if (opposite != null && !linkTable.equalsIgnoreCase(opposite.getLinkTable())) {
                opposite = null;
            }
            resolved = resolveLinkTableColumns(this, cfcPmd, target, cfcMetaDataMap, dbMetaData, opposite);
            return;
        }
        if (fkColumns == null && opposite != null && opposite.getLinkTable() == null) {
            opposite.resolve(target, cfcMetaDataMap, dbMetaData);
            fkColumns = opposite.getFkColumns();
        }
        if (fkColumns == null) {
            fkColumns = foreignKeyColumns(dbMetaData, target.getTableName(), target.getSchema(), target.getCatalog(),
                    cfcPmd.getTableName(), null);
        }
        if (fkColumns == null) {
            fkColumns = generateFKColumnNames(idOwner(cfcPmd, cfcMetaDataMap), null);
        }
        resolved = fkColumns != null;
    }

    public boolean isResolved() {
        return resolved;
    }

    public int getRelationType() {
        return ONE_TO_MANY;
    }
}
