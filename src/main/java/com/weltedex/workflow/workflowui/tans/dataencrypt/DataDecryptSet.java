/*
 * Holds, as a serializable bean, the per-field decryption entries and the isKill flag, both null
 * until set.
 */
package com.weltedex.workflow.workflowui.tans.dataencrypt;

import com.weltedex.workflow.db.DataDecryptInfo;
import com.weltedex.workflow.workflowui.base.BaseSet;
import java.io.Serializable;
import java.util.List;

/**
 * 数据解密插件配置
 */
public class DataDecryptSet extends BaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DataDecryptInfo> dataDecryptInfoList;
    /**
     * A text flag; its effect depends on the exact string a reader compares it with.
     */
    private String isKill;

    public List<DataDecryptInfo> getDataDecryptInfoList() {
        return dataDecryptInfoList;
    }

    public void setDataDecryptInfoList(List<DataDecryptInfo> dataDecryptInfoList) {
        this.dataDecryptInfoList = dataDecryptInfoList;
    }

    public String getIsKill() {
        return isKill;
    }

    public void setIsKill(String isKill) {
        this.isKill = isKill;
    }
}
