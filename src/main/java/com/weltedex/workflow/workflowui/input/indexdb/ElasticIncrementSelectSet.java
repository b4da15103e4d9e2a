/*
 * Adds an increment field, its type and its last value to the inherited paged index-read settings,
 * so one bean carries both the query and the increment state.
 */
package com.weltedex.workflow.workflowui.input.indexdb;

import java.io.Serializable;

/**
 * 索引库增量读取插件配置: incrementFieldType "time" or "long"; incrementFielValue is the last maximum,
 * written back into pluginPara after each run
 */
public class ElasticIncrementSelectSet extends ElasticSelectSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String incrementField;
    private String incrementFieldType;
    /**
     * A boxed Long that stays null until set; unboxing it while null throws NullPointerException.
     */
    private Long incrementFielValue;

    public String getIncrementField() {
        return incrementField;
    }

    public void setIncrementField(String incrementField) {
        this.incrementField = incrementField;
    }

    public String getIncrementFieldType() {
        return incrementFieldType;
    }

    public void setIncrementFieldType(String incrementFieldType) {
        this.incrementFieldType = incrementFieldType;
    }

    public Long getIncrementFielValue() {
        return incrementFielValue;
    }

    public void setIncrementFielValue(Long incrementFielValue) {
        this.incrementFielValue = incrementFielValue;
    }
}
