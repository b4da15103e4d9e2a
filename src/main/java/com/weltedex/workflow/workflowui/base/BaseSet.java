/*
 * Holds the settings every plugin configuration shares: a data source map and a per-computer task
 * count. fastjson fills them through the setters, so a missing key leaves the map null and the
 * count 0.
 */
package com.weltedex.workflow.workflowui.base;

import java.io.Serializable;
import java.util.Map;

/**
 * 插件配置基类 (filled by fastjson from pluginPara)
 */
public class BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> dataSourceMap;
    private int taskNumPerComputer;

    public Map<String, String> getDataSourceMap() {
        return dataSourceMap;
    }

    public void setDataSourceMap(Map<String, String> dataSourceMap) {
        this.dataSourceMap = dataSourceMap;
    }

    public int getTaskNumPerComputer() {
        return taskNumPerComputer;
    }

    public void setTaskNumPerComputer(int taskNumPerComputer) {
        this.taskNumPerComputer = taskNumPerComputer;
    }
}
