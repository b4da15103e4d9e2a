/*
 * Holds where a DBDataPackage's rows came from: the SQL text, the source columns and the data
 * source settings, each a plain field with no checks.
 */
package com.weltedex.workflow.db;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 大字段复制所需的源信息: the source SQL, its columns and its data source
 */
public class DBDataPackageEx implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sql;
    /**
     * A list of its own, apart from the DBDataPackage's column list; nothing here keeps the two
     * the same.
     */
    private List<DataColumn> dataColumnList;
    private Map<String, String> dataSourceFrom;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List<DataColumn> getDataColumnList() {
        return dataColumnList;
    }

    public void setDataColumnList(List<DataColumn> dataColumnList) {
        this.dataColumnList = dataColumnList;
    }

    public Map<String, String> getDataSourceFrom() {
        return dataSourceFrom;
    }

    public void setDataSourceFrom(Map<String, String> dataSourceFrom) {
        this.dataSourceFrom = dataSourceFrom;
    }
}
