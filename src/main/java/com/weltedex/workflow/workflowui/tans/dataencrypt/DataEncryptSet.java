/*
 * Holds, as a serializable bean, the per-field encryption entries and the isKill flag, both null
 * until set.
 */
package com.weltedex.workflow.workflowui.tans.dataencrypt;

import com.weltedex.workflow.db.DataEncryptInfo;
import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.List;

/**
 * 数据加密插件配置
 */
public class DataEncryptSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DataEncryptInfo> dataEncryptInfoList;
    /**
     * Stored as text rather than a boolean, so any value is accepted and the reader decides what
     * it means.
     */
    private String isKill;

    public List<DataEncryptInfo> getDataEncryptInfoList() {
        return dataEncryptInfoList;
    }

    public void setDataEncryptInfoList(List<DataEncryptInfo> dataEncryptInfoList) {
        this.dataEncryptInfoList = dataEncryptInfoList;
    }

    public String getIsKill() {
        return isKill;
    }

    public void setIsKill(String isKill) {
        this.isKill = isKill;
    }
}
