package com.weltedex.workflow.workflowui.input.arcgis;

import com.weltedex.workflow.workflowui.base.BaseSet;

import java.util.Map;

/**
 * ArcGIS数据迁移插件配置 (filled by fastjson from pluginPara): source tables and new tables are comma
 * lists paired by position; dataSourceMap (db_type, db_ip, db_url, db_username, db_password) comes from BaseSet,
 * destDataSourceMap (the same keys) names the database of the new tables, by default the source's.
 */
public class ArcgisSet extends BaseSet {

    /**
     * Serializable through BaseSet.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Comma list paired by position with destTables, so both need the same count: "a,b" with "x,y"
     * sends a to x and b to y.
     */
    private String tableName;
    /**
     * Kept apart from the db_type key of dataSourceMap; nothing here keeps the two equal.
     */
    private String dbType;
    private String destTables;
    private String destDbType;
    /**
     * Null when pluginPara leaves it out.
     */
    private Map<String, String> destDataSourceMap;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDestTables() {
        return destTables;
    }

    public void setDestTables(String destTables) {
        this.destTables = destTables;
    }

    public String getDestDbType() {
        return destDbType;
    }

    public void setDestDbType(String destDbType) {
        this.destDbType = destDbType;
    }

    public Map<String, String> getDestDataSourceMap() {
        return destDataSourceMap;
    }

    public void setDestDataSourceMap(Map<String, String> destDataSourceMap) {
        this.destDataSourceMap = destDataSourceMap;
    }
}
