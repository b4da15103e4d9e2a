/*
 * Holds one plugin call of a workflow run: identifying strings for the workflow, run, system,
 * plugin, node and caches, an outValue, a list of input values, and two maps through which input
 * reaches a plugin and results come back. XlsxUtil, for instance, passes it on to FileExcelUtil.
 * The maps and the list start empty, so a fresh object never returns null from their getters.
 */
package com.weltedex.workflow.parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作流统一入参对象: the master fills it, the plugins read the request and write the response
 */
public class WorkFlowParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String wfCode;
    private String wfRunId;
    private String useSystem;
    private String pluginName;
    private String activitiNodeId;
    private String outValue;
    private String pluginCacheName;
    private String wfCacheName;
    /**
     * The getters return this live map, not a copy, so puts made through getRequestMap() or
     * getResponseMap() change this object directly.
     */
    private Map<String, Object> requestMap = new HashMap<>();
    private Map<String, Object> responseMap = new HashMap<>();
    /**
     * Starts empty; setInValueList stores the given list itself, so later changes to that list
     * show up here.
     */
    private List<String> inValueList = new ArrayList<>();

    public String getWfCode() {
        return wfCode;
    }

    public void setWfCode(String wfCode) {
        this.wfCode = wfCode;
    }

    public String getWfRunId() {
        return wfRunId;
    }

    public void setWfRunId(String wfRunId) {
        this.wfRunId = wfRunId;
    }

    public String getUseSystem() {
        return useSystem;
    }

    public void setUseSystem(String useSystem) {
        this.useSystem = useSystem;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getActivitiNodeId() {
        return activitiNodeId;
    }

    public void setActivitiNodeId(String activitiNodeId) {
        this.activitiNodeId = activitiNodeId;
    }

    public String getOutValue() {
        return outValue;
    }

    public void setOutValue(String outValue) {
        this.outValue = outValue;
    }

    public String getPluginCacheName() {
        return pluginCacheName;
    }

    public void setPluginCacheName(String pluginCacheName) {
        this.pluginCacheName = pluginCacheName;
    }

    public String getWfCacheName() {
        return wfCacheName;
    }

    public void setWfCacheName(String wfCacheName) {
        this.wfCacheName = wfCacheName;
    }

    public Map<String, Object> getRequestMap() {
        return requestMap;
    }

    /**
     * Replaces the map outright; passing null makes later getRequestMap() calls return null,
     * unlike a fresh object.
     */
    public void setRequestMap(Map<String, Object> requestMap) {
        this.requestMap = requestMap;
    }

    public Map<String, Object> getResponseMap() {
        return responseMap;
    }

    public void setResponseMap(Map<String, Object> responseMap) {
        this.responseMap = responseMap;
    }

    public List<String> getInValueList() {
        return inValueList;
    }

    public void setInValueList(List<String> inValueList) {
        this.inValueList = inValueList;
    }
}
