/*
 * Holds one condition of a database query as plain fields, from its opening bracket to its and/or
 * joiner.
 */
package com.weltedex.workflow.workflowui.base;

import java.io.Serializable;

/**
 * 数据库条件: firstBracket fieldName condition value sencondBracket andOr; condition "null", "notnull" or a
 * RelDBCondition code; value is a constant when isConstant, else the name of a row field; fieldType a java.sql.Types code.
 */
public class UIQueryBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String firstBracket;
    private String fieldName;
    /**
     * RelDBCondition.getName turns a code into the SQL operator, for example "!=" into "<>" and
     * "like" into "like"; it returns null for "null" and "notnull", which are not in that enum.
     */
    private String condition;
    private String value;
    private String sencondBracket;
    private String andOr;
    /**
     * The getter is getIsConstant, not isConstant, so bean tools see the property as "isConstant";
     * renaming either method changes the JSON key.
     */
    private boolean isConstant;
    /**
     * Defaults to 0 when absent; 12, for instance, is java.sql.Types.VARCHAR.
     */
    private int fieldType;

    public String getFirstBracket() {
        return firstBracket;
    }

    public void setFirstBracket(String firstBracket) {
        this.firstBracket = firstBracket;
    }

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

    public String getSencondBracket() {
        return sencondBracket;
    }

    public void setSencondBracket(String sencondBracket) {
        this.sencondBracket = sencondBracket;
    }

    public String getAndOr() {
        return andOr;
    }

    public void setAndOr(String andOr) {
        this.andOr = andOr;
    }

    public boolean getIsConstant() {
        return isConstant;
    }

    public void setIsConstant(boolean isConstant) {
        this.isConstant = isConstant;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
}
