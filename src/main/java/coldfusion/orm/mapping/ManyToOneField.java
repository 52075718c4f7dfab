package coldfusion.orm.mapping;

import coldfusion.sql.DBMetaData;

import java.util.Map;

/**
 * A many-to-one relation; insertable, updatable and optimisticLock start true.
 */
public class ManyToOneField extends RelationField {

    private String foreignKeyName;
    private String indexName;
    private boolean insertable = true;
    private boolean missingRowIgnored;
    private boolean notNull;
    private boolean optimisticLock = true;
    private boolean unique;
    private String uniqueKeyName;
    private boolean updatable = true;
    private boolean resolved;

    public ManyToOneField() {
    }

    public String getForeignKeyName() {
        return foreignKeyName;
    }

    public void setForeignKeyName(String foreignKeyName) {
        this.foreignKeyName = foreignKeyName;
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

    public boolean isMissingRowIgnored() {
        return missingRowIgnored;
    }

    public void setMissingRowIgnored(boolean missingRowIgnored) {
        this.missingRowIgnored = missingRowIgnored;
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

    /**
     * Takes entity name and full component name from the target. The foreign-key columns live in
     * this entity's table: from fkcolumn, else from the first foreign key of the table that
     * references the target's table, else generated as relationName_id (or from a composite id).
     * Through a link table both column sets of the link table are filled instead.
     */
    public void resolve(CFCPersistenceMetadata cfcPmd, Map<String, CFCPersistenceMetadata> cfcMetaDataMap,
                        DBMetaData dbMetaData) {
        CFCPersistenceMetadata target = bindTarget(this, cfcMetaDataMap);
        resolved = target != null;
        if (!resolved) {
            return;
        }
        if (linkTable != null) {
            resolved = resolveLinkTableColumns(this, cfcPmd, target, cfcMetaDataMap, dbMetaData, null);
            return;
        }
        if (fkColumns == null) {
            fkColumns = foreignKeyColumns(dbMetaData, cfcPmd.getTableName(), cfcPmd.getSchema(), cfcPmd.getCatalog(),
                    target.getTableName(), null);
        }
        if (fkColumns == null) {
            fkColumns = generateFKColumnNames(idOwner(target, cfcMetaDataMap), getName());
        }
        resolved = fkColumns != null;
    }

    public boolean isResolved() {
        return resolved;
    }

    public int getRelationType() {
        return MANY_TO_ONE;
    }
}
