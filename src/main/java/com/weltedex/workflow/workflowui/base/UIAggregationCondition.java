package com.weltedex.workflow.workflowui.base;

import java.io.Serializable;

/**
 * 聚合关联条件: the field of the main input, the field of the joined input (value), andOr
 */
public class UIAggregationCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    /**
     * Names a field of the joined input; it is not a constant.
     */
    private String value;
    private String andOr;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAndOr() {
        return andOr;
    }

    public void setAndOr(String andOr) {
        this.andOr = andOr;
    }
}
