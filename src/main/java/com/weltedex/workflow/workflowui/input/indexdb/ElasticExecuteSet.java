/*
 * Describes an index query that runs page by page, as a serializable bean: the document type, the
 * pages to fetch, the list of conditions, and an optional increment field with its type and two
 * bounds.
 */
package com.weltedex.workflow.workflowui.input.indexdb;

import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.List;

/**
 * 索引库分页执行插件配置: pageList holds {"pageSize","pageNumber"} objects; with an incrementField the
 * range is (incrementFielValue, incrementFielMaxValue]
 */
public class ElasticExecuteSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String docType;
    /**
     * Raw List, so nothing checks the element type; a reader has to cast each page entry itself.
     */
    private List pageList;
    private List<ESQueryBuilder> queryBuilderList;
    private String incrementField;
    private String incrementFieldType;
    /**
     * Both bounds are boxed Longs that stay null until set; unboxing a null into a long throws
     * NullPointerException, so a reader must check for null first.
     */
    private Long incrementFielValue;
    private Long incrementFielMaxValue;

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public List getPageList() {
        return pageList;
    }

    public void setPageList(List pageList) {
        this.pageList = pageList;
    }

    public List<ESQueryBuilder> getQueryBuilderList() {
        return queryBuilderList;
    }

    public void setQueryBuilderList(List<ESQueryBuilder> queryBuilderList) {
        this.queryBuilderList = queryBuilderList;
    }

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

    /**
     * Returns the boxed value itself, which is null when nothing was set.
     */
    public Long getIncrementFielValue() {
        return incrementFielValue;
    }

    public void setIncrementFielValue(Long incrementFielValue) {
        this.incrementFielValue = incrementFielValue;
    }

    public Long getIncrementFielMaxValue() {
        return incrementFielMaxValue;
    }

    public void setIncrementFielMaxValue(Long incrementFielMaxValue) {
        this.incrementFielMaxValue = incrementFielMaxValue;
    }
}
