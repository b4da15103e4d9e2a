/*
 * Serializable bean of one error-data record: its id, the workflow code and run id it came from,
 * the error data text, and the isProcessor flag as a String. ErrorDataDealParameters carries a
 * list of these records.
 */
package com.weltedex.entity.dg;

import java.io.Serializable;

/**
 * 错误数据记录
 */
public class DgWorkflowErrordataLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String workflowCode;
    private String workflowRunId;
    private String errordata;
    /**
     * isProcessor is held as a String, not a boolean, and the code here puts no rule on its
     * values.
     */
    private String isProcessor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWorkflowCode() {
        return workflowCode;
    }

    public void setWorkflowCode(String workflowCode) {
        this.workflowCode = workflowCode;
    }

    public String getWorkflowRunId() {
        return workflowRunId;
    }

    public void setWorkflowRunId(String workflowRunId) {
        this.workflowRunId = workflowRunId;
    }

    public String getErrordata() {
        return errordata;
    }

    public void setErrordata(String errordata) {
        this.errordata = errordata;
    }

    public String getIsProcessor() {
        return isProcessor;
    }

    public void setIsProcessor(String isProcessor) {
        this.isProcessor = isProcessor;
    }
}
