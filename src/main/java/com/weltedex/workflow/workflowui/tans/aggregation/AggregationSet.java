/*
 * Describes a join of inputs as a serializable bean: the name of the main input, a map from each
 * joined input to its list of conditions, and the list of output columns.
 */
package com.weltedex.workflow.workflowui.tans.aggregation;

import com.weltedex.workflow.db.AggregationColumn;
import com.weltedex.workflow.workflowui.base.BaseSet;
import com.weltedex.workflow.workflowui.base.UIAggregationCondition;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 数据聚合插件配置: the main input, the join conditions per joined input, the output columns
 */
public class AggregationSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String inValuePK;
    /**
     * Despite its name this is a Map keyed by input; e.g. {"b": [c1, c2]} gives input b two
     * conditions, and an input with no key has no conditions here.
     */
    private Map<String, List<UIAggregationCondition>> aggregationConditionList;
    /**
     * Each AggregationColumn describes one output column; the list is stored and returned as it
     * was passed in.
     */
    private List<AggregationColumn> aggregationsList;

    public String getInValuePK() {
        return inValuePK;
    }

    public void setInValuePK(String inValuePK) {
        this.inValuePK = inValuePK;
    }

    public Map<String, List<UIAggregationCondition>> getAggregationConditionList() {
        return aggregationConditionList;
    }

    public void setAggregationConditionList(Map<String, List<UIAggregationCondition>> aggregationConditionList) {
        this.aggregationConditionList = aggregationConditionList;
    }

    public List<AggregationColumn> getAggregationsList() {
        return aggregationsList;
    }

    public void setAggregationsList(List<AggregationColumn> aggregationsList) {
        this.aggregationsList = aggregationsList;
    }
}
