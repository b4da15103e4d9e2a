/*
 * Holds, as a serializable bean, the list of field conversion entries and the isKill flag, both
 * null until set.
 */
package com.weltedex.workflow.workflowui.tans.mapping;

import com.weltedex.workflow.db.TransformationInfo;
import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.List;

/**
 * 数据转换插件配置
 */
public class TransformationSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TransformationInfo> transformationList;
    /**
     * A text flag; any value is accepted here, and its meaning rests with the reader.
     */
    private String isKill;

    public List<TransformationInfo> getTransformationList() {
        return transformationList;
    }

    public void setTransformationList(List<TransformationInfo> transformationList) {
        this.transformationList = transformationList;
    }

    public String getIsKill() {
        return isKill;
    }

    public void setIsKill(String isKill) {
        this.isKill = isKill;
    }
}
