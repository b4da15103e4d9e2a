/*
 * Carries one query with its paging and packaging sizes and its column list as a serializable
 * bean; the accessors store and return the same references without copying.
 */
package com.weltedex.workflow.workflowui.input.dbselect;

import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.List;

/**
 * 数据库查询分解插件配置 (filled by fastjson from pluginPara)
 */
public class DBSelectResolveSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sql;
    /**
     * Both sizes are held as text, so a non-numeric value is accepted here and fails only where a
     * reader parses it.
     */
    private String pageSize;
    private String packageSize;
    /**
     * Typed as DataColumn, unlike the raw lists of DBSelectExecuteSet, so its entries need no
     * cast.
     */
    private List<DataColumn> columnList;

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
}
