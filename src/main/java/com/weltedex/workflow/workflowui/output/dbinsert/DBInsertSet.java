/*
 * Describes a write of rows into a database table as a serializable bean: the table, the action,
 * field mappings, conditions, the key field, the database type code and the isKill flag. Fields
 * start null, and the accessors hand over the stored references unchanged.
 */
package com.weltedex.workflow.workflowui.output.dbinsert;

import com.weltedex.workflow.workflowui.base.BaseSet;
import com.weltedex.workflow.workflowui.base.UIQueryBuilder;
import com.weltedex.workflow.workflowui.base.UIfieldMap;
import java.io.Serializable;
import java.util.List;

/**
 * 数据库写入插件配置 (filled by fastjson from pluginPara): actionType insert, update or upinsert; dbType is the
 * destination type code (00000000 MySQL, 00000001 Oracle, 00000002 SQL Server); isKill "0" keeps the input packages.
 */
public class DBInsertSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    /**
     * Held as plain text; nothing here limits it to the three actions, so an unknown value reaches
     * the writer unchanged.
     */
    private String actionType;
    private List<UIfieldMap> fieldMapList;
    private List<UIQueryBuilder> queryBuilderList;
    /**
     * A single mapping rather than a list, so this bean can describe only one key field.
     */
    private UIfieldMap pkInfo;
    /**
     * Kept as text, so the leading zeros are part of the value: as Strings, "00000001" does not
     * equal "1".
     */
    private String dbType;
    private String isKill;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public List<UIfieldMap> getFieldMapList() {
        return fieldMapList;
    }

    public void setFieldMapList(List<UIfieldMap> fieldMapList) {
        this.fieldMapList = fieldMapList;
    }

    public List<UIQueryBuilder> getQueryBuilderList() {
        return queryBuilderList;
    }

    public void setQueryBuilderList(List<UIQueryBuilder> queryBuilderList) {
        this.queryBuilderList = queryBuilderList;
    }

    public UIfieldMap getPkInfo() {
        return pkInfo;
    }

    public void setPkInfo(UIfieldMap pkInfo) {
        this.pkInfo = pkInfo;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getIsKill() {
        return isKill;
    }

    public void setIsKill(String isKill) {
        this.isKill = isKill;
    }
}
