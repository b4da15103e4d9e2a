package com.weltedex.workflow.db;

import java.io.Serializable;

/**
 * 聚合输出字段: a column plus the input variable it is taken from
 */
public class AggregationColumn extends DataColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not part of equals or hashCode, which DataColumn bases on name, type and format only.
     */
    private String inValueSource;

    public String getInValueSource() {
        return inValueSource;
    }

    public void setInValueSource(String inValueSource) {
        this.inValueSource = inValueSource;
    }
}
