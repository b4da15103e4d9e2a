/*
 * Keeps the settings of an index write as a serializable bean: the document type, the field
 * mappings and the isKill flag, all null until set.
 */
package com.weltedex.workflow.workflowui.output.IndexDBSet;

import com.weltedex.workflow.workflowui.base.BaseSet;
import com.weltedex.workflow.workflowui.base.UIfieldMap;
import java.io.Serializable;
import java.util.List;

/**
 * 索引库写入插件配置 (dataSourceMap: db_ip, db_port, es_cluster, es_index)
 */
public class ElasticInsertSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String docType;
    private List<UIfieldMap> fieldMapList;
    /**
     * A text flag rather than a boolean, so what it means depends on the exact string a reader
     * compares it with.
     */
    private String isKill;

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public List<UIfieldMap> getFieldMapList() {
        return fieldMapList;
    }

    public void setFieldMapList(List<UIfieldMap> fieldMapList) {
        this.fieldMapList = fieldMapList;
    }

    public String getIsKill() {
        return isKill;
    }

    public void setIsKill(String isKill) {
        this.isKill = isKill;
    }
}
