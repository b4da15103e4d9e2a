package common.iov.encrypt;

import common.iov.encrypt.key.AesEncrypt;
import common.iov.encrypt.key.Base64Encrypt;
import common.iov.encrypt.key.DesEncrypt;

/**
 * Stand-in for the outside encryption library common.iov.encrypt (no registry serves it), written from
 * its callers DataEncryptUtil and DataDecryptUtil: one shared instance handing out the AES, Base64 and
 * triple-DES ciphers of the JDK, keyed from configs/config.properties (encrypt.aes.key, encrypt.des.key).
 */
public class DataEncryptAdapter {

    private static final DataEncryptAdapter INSTANCE = new DataEncryptAdapter();

    private final AesEncrypt aesEncrypt = new AesEncrypt();
    private final Base64Encrypt base64Encrypt = new Base64Encrypt();
    private final DesEncrypt desEncrypt = new DesEncrypt();

    public static DataEncryptAdapter getInstance() {
        return INSTANCE;
    }

    public AesEncrypt getAesEncrypt() {
        return aesEncrypt;
    }

    public Base64Encrypt getBase64Encrypt() {
        return base64Encrypt;
    }

    public DesEncrypt getDesEncrypt() {
        return desEncrypt;
    }
}
