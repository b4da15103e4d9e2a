/*
 * Maps one source field to a destination field: both names, their int type codes, the destination
 * type name, a format code, and pkFlag with pkMethod.
 */
package com.weltedex.workflow.workflowui.base;

import java.io.Serializable;

/**
 * 源字段到目标字段的映射
 */
public class UIfieldMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceName;
    /**
     * Both type codes are ints and default to 0 when never set, while destTypeName is a separate
     * string that nothing here keeps in step with destType.
     */
    private int sourceType;
    private String destName;
    private int destType;
    private String destTypeName;
    private String formateCode;
    /**
     * Because the getter is getPkFlag rather than isPkFlag, bean tools read the property as
     * "pkFlag"; an absent value defaults to false.
     */
    private boolean pkFlag;
    private String pkMethod;

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getDestName() {
        return destName;
    }

    public void setDestName(String destName) {
        this.destName = destName;
    }

    public int getDestType() {
        return destType;
    }

    public void setDestType(int destType) {
        this.destType = destType;
    }

    public String getDestTypeName() {
        return destTypeName;
    }

    public void setDestTypeName(String destTypeName) {
        this.destTypeName = destTypeName;
    }

    public String getFormateCode() {
        return formateCode;
    }

    public void setFormateCode(String formateCode) {
        this.formateCode = formateCode;
    }

    public boolean getPkFlag() {
        return pkFlag;
    }

    public void setPkFlag(boolean pkFlag) {
        this.pkFlag = pkFlag;
    }

    public String getPkMethod() {
        return pkMethod;
    }

    public void setPkMethod(String pkMethod) {
        this.pkMethod = pkMethod;
    }
}
