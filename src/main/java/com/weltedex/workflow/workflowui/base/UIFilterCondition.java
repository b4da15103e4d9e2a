/*
 * Holds one filter rule as four plain strings with no checks.
 */
package com.weltedex.workflow.workflowui.base;

import java.io.Serializable;

/**
 * 过滤条件: field, comparison (=, !=, >, >=, <, <=, like, null, notnull) and value; andOr joins it to the next condition
 */
public class UIFilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    /**
     * Of these codes, "null" and "notnull" are not RelDBCondition codes, so RelDBCondition.getName
     * returns null for them; the others map to an SQL operator, with "!=" becoming "<>".
     */
    private String condition;
    private String value;
    private String andOr;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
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
