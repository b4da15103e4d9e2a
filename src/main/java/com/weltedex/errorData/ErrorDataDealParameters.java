package com.weltedex.errorData;

import com.weltedex.entity.dg.DgWorkflowErrordataLog;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 错误数据处理参数 (ErrorDataDeal.actionCall): type "byBatch" (every unprocessed record of the run of the
 * first record in list) or "byDataBean" (the records of list); dataSource the target index's data source
 * (ip, port, es_cluster, es_index, es_doctype).
 */
public class ErrorDataDealParameters implements Serializable {

    /**
     * Kept at 1L so serialized parameters stay readable.
     */
    private static final long serialVersionUID = 1L;

    private String type;
    /**
     * These are entity.dg.DgWorkflowErrordataLog records, which have isProcessor.
     * plugin.bean.WorkflowErrordataLog is a different class with node fields.
     */
    private List<DgWorkflowErrordataLog> list;
    private Map<String, String> dataSource;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<DgWorkflowErrordataLog> getList() {
        return list;
    }

    public void setList(List<DgWorkflowErrordataLog> list) {
        this.list = list;
    }

    public Map<String, String> getDataSource() {
        return dataSource;
    }

    public void setDataSource(Map<String, String> dataSource) {
        this.dataSource = dataSource;
    }
}
