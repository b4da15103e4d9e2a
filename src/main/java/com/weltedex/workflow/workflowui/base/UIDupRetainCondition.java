/*
 * Holds one retain rule of duplicate removal as three strings. Nothing here checks the values, so
 * a retainMode or handleMode outside the listed words passes through unchanged, and the reading
 * code decides how to treat it.
 */
package com.weltedex.workflow.workflowui.base;

import java.io.Serializable;

/**
 * 去重保留条件: field, retainMode (row/column) and handleMode (random/max/min)
 */
public class UIDupRetainCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String retainMode;
    private String handleMode;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getRetainMode() {
        return retainMode;
    }

    public void setRetainMode(String retainMode) {
        this.retainMode = retainMode;
    }

    public String getHandleMode() {
        return handleMode;
    }

    public void setHandleMode(String handleMode) {
        this.handleMode = handleMode;
    }
}
