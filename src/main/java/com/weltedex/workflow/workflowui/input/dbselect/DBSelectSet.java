package com.weltedex.workflow.workflowui.input.dbselect;

import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.List;

/**
 * 数据库查询插件配置 (filled by fastjson from pluginPara): pageSize rows per page query, packageSize rows per
 * cache package ("0" takes the default); dbType is the source type code (00000000 MySQL, 00000001 Oracle, 00000002 SQL Server).
 */
public class DBSelectSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sql;
    /**
     * Sizes are text. A missing key leaves null, which differs from "0", the value that takes the
     * default.
     */
    private String pageSize;
    private String packageSize;
    private List<DataColumn> columnList;
    /**
     * Compared as a code string, so the leading zeros matter: "00000001" is not "1".
     */
    private String dbType;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }

    public List<DataColumn> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<DataColumn> columnList) {
        this.columnList = columnList;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
}
