package coldfusion.orm.mapping;

import coldfusion.sql.DBMetaData;
import coldfusion.sql.ForeignKeyMetaData;
import coldfusion.sql.TableMetaData;
import coldfusion.util.RuntimeWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of every mapped property. Only the name is common; lazy is deliberately absent because
 * PropertyField and RelationField type it differently. The static helpers are shared by the
 * relation kinds when they resolve their targets.
 */
public class Field {

    private String name;

    public Field() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Finds the metadata of a component: first by its full name, then by the last segment of the
     * name, both ignoring case. Returns null when nothing matches.
     */
    static CFCPersistenceMetadata findMetadata(String component, Map<String, CFCPersistenceMetadata> cfcMetaDataMap) {
        if (component == null || cfcMetaDataMap == null) {
            return null;
        }
        CFCPersistenceMetadata found = cfcMetaDataMap.get(component);
        if (found != null) {
            return found;
        }
        String shortName = lastSegment(component);
        CFCPersistenceMetadata byShortName = null;
        for (Map.Entry<String, CFCPersistenceMetadata> entry : cfcMetaDataMap.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            if (entry.getKey().equalsIgnoreCase(component)) {
                return entry.getValue();
            }
            if (byShortName == null && lastSegment(entry.getKey()).equalsIgnoreCase(shortName)) {
                byShortName = entry.getValue();
            }
        }
        return byShortName;
    }

    /**
     * Finds the relation's target and takes its entity name and full component name (so the
     * mapping's class attribute is right). Returns the target, or null when it is not found.
     */
    static CFCPersistenceMetadata bindTarget(RelationField field, Map<String, CFCPersistenceMetadata> cfcMetaDataMap) {
        CFCPersistenceMetadata target = findMetadata(field.targetComponent, cfcMetaDataMap);
        if (target != null) {
            field.targetComponent = target.getCfcName();
            field.entityName = target.getEntityName();
        }
        return target;
    }

    /**
     * The first relation of the given type in the target (own or joined relations) whose target is
     * the owner, or null. Targets are matched the same way as in findMetadata, so a relation that
     * names the owner by a short or differently cased name is found too.
     */
    static RelationField findOpposite(CFCPersistenceMetadata target, CFCPersistenceMetadata owner, int relationType,
                                      Map<String, CFCPersistenceMetadata> cfcMetaDataMap, RelationField self) {
        List<Field> candidates = new ArrayList<Field>();
        if (target.getRelationFields() != null) {
            candidates.addAll(target.getRelationFields());
        }
        if (target.getJoinedFields() != null) {
            for (List<Field> fields : target.getJoinedFields().values()) {
                candidates.addAll(fields);
            }
        }
        for (Field field : candidates) {
            if (field != self && field instanceof RelationField) {
                RelationField relation = (RelationField) field;
                if (relation.getRelationType() == relationType
                        && findMetadata(relation.getTargetComponent(), cfcMetaDataMap) == owner) {
                    return relation;
                }
            }
        }
        return null;
    }

    private static String lastSegment(String name) {
        int index = Math.max(name.lastIndexOf('.'), Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')));
        return name.substring(index + 1);
    }

    /**
     * Walks up the parents of a subclass entity to the one that declares the id, since only that
     * one can give generated foreign-key column names.
     */
    static CFCPersistenceMetadata idOwner(CFCPersistenceMetadata cfcPmd, Map<String, CFCPersistenceMetadata> cfcMetaDataMap) {
        CFCPersistenceMetadata current = cfcPmd;
        for (int depth = 0; depth < 32 && current.getIdField() == null && current.getParentCfcName() != null; depth++) {
            CFCPersistenceMetadata parent = current.getParentCFCPmd() != null ? current.getParentCFCPmd()
                    : findMetadata(current.getParentCfcName(), cfcMetaDataMap);
            if (parent == null) {
                break;
            }
            current = parent;
        }
        return current;
    }

    /**
     * The column of the first foreign key of the given table that references pkTable, skipping
     * the excluded columns. Null without database metadata, for an unknown table or when no key
     * matches.
     */
    static String[] foreignKeyColumns(DBMetaData dbMetaData, String table, String schema, String catalog,
                                      String pkTable, String[] excluded) {
        if (dbMetaData == null || table == null || pkTable == null) {
            return null;
        }
        try {
            TableMetaData tableMetaData = dbMetaData.getTableMetaData(table, schema, catalog);
            if (tableMetaData == null || tableMetaData.getForeignKeys() == null) {
                return null;
            }
            for (ForeignKeyMetaData fk : tableMetaData.getForeignKeys().values()) {
                if (pkTable.equalsIgnoreCase(fk.getPktableName()) && !contains(excluded, fk.getFkColName())) {
                    return new String[]{fk.getFkColName()};
                }
            }
        } catch (SQLException e) {
            throw new RuntimeWrapper(e);
        }
        return null;
    }

    private static boolean contains(String[] columns, String column) {
        if (columns != null) {
            for (String c : columns) {
                if (c != null && c.equalsIgnoreCase(column)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills the two column sets of a relation mapped through a link table: fkColumns point from the
     * link table back to the owner, inverseJoinColumn to the target. Each comes from the attribute,
     * else from the opposite relation of the target (its sides swapped), else from the link table's
     * foreign keys, else it is generated from the id of the referenced entity. Returns whether both
     * sets are filled.
     */
    static boolean resolveLinkTableColumns(RelationField field, CFCPersistenceMetadata owner, CFCPersistenceMetadata target,
                                        Map<String, CFCPersistenceMetadata> cfcMetaDataMap, DBMetaData dbMetaData,
                                        RelationField opposite) {
        if (opposite != null) {
            if (field.fkColumns == null) {
                field.fkColumns = opposite.inverseJoinColumn;
            }
            if (field.inverseJoinColumn == null) {
                field.inverseJoinColumn = opposite.fkColumns;
            }
        }
        if (field.fkColumns == null) {
            field.fkColumns = foreignKeyColumns(dbMetaData, field.linkTable, field.linkTableSchema,
                    field.linkTableCatalog, owner.getTableName(), field.inverseJoinColumn);
        }
        if (field.inverseJoinColumn == null) {
            field.inverseJoinColumn = foreignKeyColumns(dbMetaData, field.linkTable, field.linkTableSchema,
                    field.linkTableCatalog, target.getTableName(), field.fkColumns);
        }
        if (field.fkColumns == null) {
            field.fkColumns = field.generateFKColumnNames(idOwner(owner, cfcMetaDataMap), null);
        }
        if (field.inverseJoinColumn == null) {
            field.inverseJoinColumn = field.generateFKColumnNames(idOwner(target, cfcMetaDataMap), null);
        }
        return field.fkColumns != null && field.inverseJoinColumn != null;
    }
}
