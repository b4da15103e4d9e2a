package com.weltedex.internalInterface;

import java.io.Serializable;

/**
 * 查询条件: condMark is an SQL operator (db) or term, prefix, wildcard (clouddb)
 */
public class Condition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;

    private String fieldValue;

    private String condMark;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getCondMark() {
        return condMark;
    }

    public void setCondMark(String condMark) {
        this.condMark = condMark;
    }
}
