/*
 * Holds a plugin's page-query settings as a serializable bean; its fields start null and are only
 * stored and read back through plain accessors.
 */
package com.weltedex.workflow.workflowui.input.dbselect;

import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 数据库分页查询执行插件配置 (filled by fastjson from pluginPara): sqlList the page queries; paramMap the increment
 * values (incrementSelectResolveValueType, incrementSelectResolveValue).
 */
public class DBSelectExecuteSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Raw List and Map types let any element type in, so whoever reads sqlList or paramMap has to
     * cast each entry itself.
     */
    private List sqlList;
    private Map paramMap;
    /**
     * Kept as text; turning it into a number is left to the reader.
     */
    private String packageSize;

    public List getSqlList() {
        return sqlList;
    }

    public void setSqlList(List sqlList) {
        this.sqlList = sqlList;
    }

    public Map getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map paramMap) {
        this.paramMap = paramMap;
    }

    public String getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }
}
