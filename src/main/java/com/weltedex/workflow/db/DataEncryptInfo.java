package com.weltedex.workflow.db;

import java.io.Serializable;

/**
 * 加密字段: a column plus its encryption type (Aes, Base64, Des)
 */
public class DataEncryptInfo extends DataColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * encryptType is ignored by the inherited equals and hashCode.
     */
    private String encryptType;

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }
}
