/*
 * Describes one condition of an index query as a serializable bean: an optional opening bracket, a
 * field with its type, a condition with its value, an optional closing bracket and the and/or that
 * joins it to the next condition.
 */
package com.weltedex.workflow.workflowui.input.indexdb;

import java.io.Serializable;

/**
 * 索引库查询条件 (condition: term, prefix, wildcard, mustNot, null, notnull; andOr: and, or)
 */
public class ESQueryBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String firstBracket;
    private String fieldName;
    private String fieldType;
    private String condition;
    private String value;
    /**
     * The accessor names getSencondBracket and setSencondBracket define the bean property name, so
     * a mapper that binds by property expects this spelling, and renaming the accessors changes
     * the key.
     */
    private String sencondBracket;
    private String andOr;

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

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /** a java.sql.Types value, kept as its text */
    public void setFieldType(int fieldType) {
        // Stores the number's decimal text, e.g. 12 becomes "12", so both setters fill the same
        // String field and getFieldType always returns text.
        this.fieldType = String.valueOf(fieldType);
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
}
