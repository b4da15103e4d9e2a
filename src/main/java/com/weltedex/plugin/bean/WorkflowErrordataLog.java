/*
 * Serializable bean of one error-data log entry for a workflow node: the record id, the workflow
 * code and run id, the node's code and name, a type, the failing data and a memo about the error.
 * It has every field of DgWorkflowErrordataLog except isProcessor, and adds nodecode, nodename,
 * type and errormemo.
 */
package com.weltedex.plugin.bean;

import java.io.Serializable;

/**
 * 错误数据日志
 */
public class WorkflowErrordataLog implements Serializable {

    /**
     * A fixed serialVersionUID of 1L keeps serialized forms readable after compatible changes such
     * as added fields, but not after a field's type changes.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String workflowCode;
    private String workflowRunId;
    private String nodecode;
    private String nodename;
    private String type;
    private String errordata;
    private String errormemo;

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

    public String getNodecode() {
        return nodecode;
    }

    public void setNodecode(String nodecode) {
        this.nodecode = nodecode;
    }

    public String getNodename() {
        return nodename;
    }

    public void setNodename(String nodename) {
        this.nodename = nodename;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getErrordata() {
        return errordata;
    }

    public void setErrordata(String errordata) {
        this.errordata = errordata;
    }

    public String getErrormemo() {
        return errormemo;
    }

    public void setErrormemo(String errormemo) {
        this.errormemo = errormemo;
    }
}
