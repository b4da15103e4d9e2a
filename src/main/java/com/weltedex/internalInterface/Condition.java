package com.weltedex.internalInterface;

import java.io.Serializable;

/**
 * 查询条件: for a database condMark is the SQL operator, for the index term, prefix or wildcard
 */
public class Condition implements Serializable {

    /**
     * Kept at 1L so serialized conditions stay readable.
     */
    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String condMark;
    /**
     * Always text, even for a numeric field. The receiver converts it by the operator's target.
     */
    private String fieldValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCondMark() {
        return condMark;
    }

    public void setCondMark(String condMark) {
        this.condMark = condMark;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
