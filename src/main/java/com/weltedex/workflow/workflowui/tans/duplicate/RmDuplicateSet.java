/*
 * Describes duplicate removal as a serializable bean: the input name, the duplicate entries, the
 * conditions that make two rows duplicates, and the conditions that pick which row to keep.
 */
package com.weltedex.workflow.workflowui.tans.duplicate;

import com.weltedex.workflow.db.RmDuplicateInfo;
import com.weltedex.workflow.workflowui.base.BaseSet;
import com.weltedex.workflow.workflowui.base.UIDupRetainCondition;
import com.weltedex.workflow.workflowui.base.UIFilterCondition;
import java.io.Serializable;
import java.util.List;

/**
 * 数据去重插件配置
 */
public class RmDuplicateSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Names the input as text; nothing here checks it against the inputs that exist.
     */
    private String inValue;
    private List<RmDuplicateInfo> rmDuplicateInfoList;
    /**
     * Uses the same UIFilterCondition type as FilterSet, so a change to that type affects both
     * beans.
     */
    private List<UIFilterCondition> duplicateConditionList;
    /**
     * The accessor prefix getUi gives the bean property uiDupRetainConditionList, so a mapper that
     * binds by name expects that key.
     */
    private List<UIDupRetainCondition> uiDupRetainConditionList;

    public String getInValue() {
        return inValue;
    }

    public void setInValue(String inValue) {
        this.inValue = inValue;
    }

    public List<RmDuplicateInfo> getRmDuplicateInfoList() {
        return rmDuplicateInfoList;
    }

    public void setRmDuplicateInfoList(List<RmDuplicateInfo> rmDuplicateInfoList) {
        this.rmDuplicateInfoList = rmDuplicateInfoList;
    }

    public List<UIFilterCondition> getDuplicateConditionList() {
        return duplicateConditionList;
    }

    public void setDuplicateConditionList(List<UIFilterCondition> duplicateConditionList) {
        this.duplicateConditionList = duplicateConditionList;
    }

    public List<UIDupRetainCondition> getUiDupRetainConditionList() {
        return uiDupRetainConditionList;
    }

    public void setUiDupRetainConditionList(List<UIDupRetainCondition> uiDupRetainConditionList) {
        this.uiDupRetainConditionList = uiDupRetainConditionList;
    }
}
