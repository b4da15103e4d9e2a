package com.weltedex.workflow.workflowui.input.indexdb;

import java.io.Serializable;

/**
 * 索引库查询条件: one term of an Elasticsearch query ("(" field condition value ")" and/or)
 */
public class ESQueryBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String firstBracket;
    private String fieldName;
    private String fieldType;
    private String condition;
    private String value;
    private String sencondBracket;
    private String andOr;

    public String getFirstBracket() {
        return firstBracket;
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

    /** 字段类型, a java.sql.Types code */
    public void setFieldType(int fieldType) {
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

    public String getAndOr() {
        return andOr;
    }
}
