/*
 * Holds the settings of the incremental query plugin on top of BaseSet: the SQL, the page and
 * package sizes, and the field, type and last value that mark where the previous run stopped.
 */
package com.weltedex.workflow.workflowui.input.dbselect;

import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;

/**
 * 数据库增量查询插件配置 (filled by fastjson from pluginPara and written back with the new maximum):
 * incrementFieldType "time" or "long"; incrementFielValue the last maximum (epoch milliseconds for time).
 */
public class DBIncrementSelectSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sql;
    /**
     * Both sizes are Strings, so the plugin must parse them, and a missing key leaves null.
     */
    private String pageSize;
    private String packageSize;
    private String incrementField;
    private String incrementFieldType;
    /**
     * A boxed Long, so it is null before any value has been stored, which is distinct from 0. Its
     * JSON key is exactly "incrementFielValue", matching the getter and setter, so renaming them
     * changes what fastjson reads and writes.
     */
    private Long incrementFielValue;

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

    public String getIncrementField() {
        return incrementField;
    }

    public void setIncrementField(String incrementField) {
        this.incrementField = incrementField;
    }

    public String getIncrementFieldType() {
        return incrementFieldType;
    }

    public void setIncrementFieldType(String incrementFieldType) {
        this.incrementFieldType = incrementFieldType;
    }

    public Long getIncrementFielValue() {
        return incrementFielValue;
    }

    public void setIncrementFielValue(Long incrementFielValue) {
        this.incrementFielValue = incrementFielValue;
    }
}
