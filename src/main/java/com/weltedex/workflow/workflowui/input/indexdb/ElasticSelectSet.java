/*
 * Keeps the settings of an index read as a serializable bean: the document type, a list of
 * conditions, rows per page and rows per package. ElasticIncrementSelectSet extends it with
 * increment fields.
 */
package com.weltedex.workflow.workflowui.input.indexdb;

import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.List;

/**
 * 索引库读取插件配置 (dataSourceMap: ip, port, es_cluster, es_index)
 */
public class ElasticSelectSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String docType;
    private List<ESQueryBuilder> queryBuilderList;
    /**
     * Both sizes are text, so a value such as "0" or "" reaches the reader unchanged, and any
     * default or check is applied there.
     */
    private String pageSize;
    private String packageSize;

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public List<ESQueryBuilder> getQueryBuilderList() {
        return queryBuilderList;
    }

    public void setQueryBuilderList(List<ESQueryBuilder> queryBuilderList) {
        this.queryBuilderList = queryBuilderList;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }
}
