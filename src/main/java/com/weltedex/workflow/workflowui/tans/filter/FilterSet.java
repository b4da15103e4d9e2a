/*
 * Holds, as a serializable bean, the name of the input to filter and its list of conditions, both
 * null until set.
 */
package com.weltedex.workflow.workflowui.tans.filter;

import com.weltedex.workflow.workflowui.base.BaseSet;
import com.weltedex.workflow.workflowui.base.UIFilterCondition;
import java.io.Serializable;
import java.util.List;

/**
 * 数据过滤插件配置
 */
public class FilterSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String inValue;
    /**
     * Shares UIFilterCondition with RmDuplicateSet, so changing that type changes both.
     */
    private List<UIFilterCondition> filterConditionList;

    public String getInValue() {
        return inValue;
    }

    public void setInValue(String inValue) {
        this.inValue = inValue;
    }

    public List<UIFilterCondition> getFilterConditionList() {
        return filterConditionList;
    }

    public void setFilterConditionList(List<UIFilterCondition> filterConditionList) {
        this.filterConditionList = filterConditionList;
    }
}
