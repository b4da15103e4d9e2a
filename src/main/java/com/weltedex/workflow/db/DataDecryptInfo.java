package com.weltedex.workflow.db;

import java.io.Serializable;

/**
 * 解密字段: a column plus its decryption type (Aes, Base64, Des)
 */
public class DataDecryptInfo extends DataColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * decryptType is ignored by the inherited equals and hashCode.
     */
    private String decryptType;

    public String getDecryptType() {
        return decryptType;
    }

    public void setDecryptType(String decryptType) {
        this.decryptType = decryptType;
    }
}
