/*
 * Describes one result column by its label and type name; DataPackage carries a list of these as
 * its column headers.
 */
package com.weltedex.internalInterface;

/**
 * 表头的基本属性
 *
 */
public class Header {
    
    private String fieldlableName;//字段名称
    
    private String fieldTypeName;//字段类型

    public String getFieldlableName() {
        return fieldlableName;
    }

    public void setFieldlableName(String fieldlableName) {
        this.fieldlableName = fieldlableName;
    }

    public String getFieldTypeName() {
        return fieldTypeName;
    }

    public void setFieldTypeName(String fieldTypeName) {
        this.fieldTypeName = fieldTypeName;
    }
    
    
}
