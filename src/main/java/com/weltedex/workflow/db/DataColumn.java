/*
 * Describes one field of a table or file: its name, label, type code and type name, format, table
 * and key and null markers, all plain properties. Identity rests on equals and hashCode, which use
 * only fieldName, fieldType and fieldFormat, so column lists can be compared with List.equals or
 * kept in hash sets by those three values alone.
 */
package com.weltedex.workflow.db;

import java.io.Serializable;
import java.util.Objects;

/**
 * 字段信息 (equal by name, type and format, as the header checks compare column lists: the label of a header
 * read from .xls is its cell position, from .xlsx its name)
 */
public class DataColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String fieldlableName;
    /**
     * Defaults to 0 when never set, and 0 then takes part in equals like any other code.
     */
    private int fieldType;
    private String fieldTypeName;
    private String fieldFormat;
    private String tableName;
    private String isPk;
    private String isNull;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldlableName() {
        return fieldlableName;
    }

    public void setFieldlableName(String fieldlableName) {
        this.fieldlableName = fieldlableName;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldTypeName() {
        return fieldTypeName;
    }

    public void setFieldTypeName(String fieldTypeName) {
        this.fieldTypeName = fieldTypeName;
    }

    public String getFieldFormat() {
        return fieldFormat;
    }

    public void setFieldFormat(String fieldFormat) {
        this.fieldFormat = fieldFormat;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIsPk() {
        return isPk;
    }

    public void setIsPk(String isPk) {
        this.isPk = isPk;
    }

    public String getIsNull() {
        return isNull;
    }

    public void setIsNull(String isNull) {
        this.isNull = isNull;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataColumn)) {
            return false;
        }
        DataColumn other = (DataColumn) o;
        return fieldType == other.fieldType && Objects.equals(fieldName, other.fieldName)
                && Objects.equals(fieldFormat, other.fieldFormat);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal columns always hash alike; a field
        // added to one method must be added to the other.
        return Objects.hash(fieldName, fieldType, fieldFormat);
    }
}
