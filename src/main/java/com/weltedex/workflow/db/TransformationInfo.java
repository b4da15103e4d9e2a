/*
 * Describes one output column of a transformation together with the settings that produce its
 * value. As a DataColumn it compares only by name, type and format, so two entries that differ
 * only in mode or settings count as equal.
 */
package com.weltedex.workflow.db;

import java.io.Serializable;

/**
 * 转换字段: the output column and how its value is made (transforMode 1 merge, 2 sum, 3 average, 4 split, 7 replace, 8 constant, else copy)
 */
public class TransformationInfo extends DataColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Held as text, so a mode must be compared as the string "7", not the number 7.
     */
    private String transforMode;
    /**
     * Each setting is a String left null until set; nothing here checks which ones the chosen mode
     * needs.
     */
    private String separator;
    private String division;
    private String retain;
    private String replaceSource;
    private String replaceTarget;
    private String evaluationValue;

    public String getTransforMode() {
        return transforMode;
    }

    public void setTransforMode(String transforMode) {
        this.transforMode = transforMode;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getDivision() {
        return division;
    }

    public void setDivision(String division) {
        this.division = division;
    }

    public String getRetain() {
        return retain;
    }

    public void setRetain(String retain) {
        this.retain = retain;
    }

    public String getReplaceSource() {
        return replaceSource;
    }

    public void setReplaceSource(String replaceSource) {
        this.replaceSource = replaceSource;
    }

    public String getReplaceTarget() {
        return replaceTarget;
    }

    public void setReplaceTarget(String replaceTarget) {
        this.replaceTarget = replaceTarget;
    }

    public String getEvaluationValue() {
        return evaluationValue;
    }

    public void setEvaluationValue(String evaluationValue) {
        this.evaluationValue = evaluationValue;
    }
}
