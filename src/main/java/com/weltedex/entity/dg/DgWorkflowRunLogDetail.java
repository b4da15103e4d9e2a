/*
 * Serializable bean of one workflow run log entry: the workflow and run codes, the log text, a
 * sequence number, the creation date and the using system.
 */
package com.weltedex.entity.dg;

import java.io.Serializable;
import java.util.Date;

/**
 * 工作流运行日志
 */
public class DgWorkflowRunLogDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String workflowCode;
    private String workflowRunCode;
    private String logContent;
    /**
     * runTimeSequence is a primitive long, so an entry that never sets it reads 0, not null. The
     * code here sets no rule on its order.
     */
    private long runTimeSequence;
    /**
     * getCreateDate and setCreateDate pass the same mutable Date object through, so a caller that
     * changes that Date changes this entry too.
     */
    private Date createDate;
    private String useSystem;

    public String getWorkflowCode() {
        return workflowCode;
    }

    public void setWorkflowCode(String workflowCode) {
        this.workflowCode = workflowCode;
    }

    public String getWorkflowRunCode() {
        return workflowRunCode;
    }

    public void setWorkflowRunCode(String workflowRunCode) {
        this.workflowRunCode = workflowRunCode;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public long getRunTimeSequence() {
        return runTimeSequence;
    }

    public void setRunTimeSequence(long runTimeSequence) {
        this.runTimeSequence = runTimeSequence;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getUseSystem() {
        return useSystem;
    }

    public void setUseSystem(String useSystem) {
        this.useSystem = useSystem;
    }
}
