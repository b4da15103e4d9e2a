package common.iov.encrypt.key;

import com.weltedex.common.framework.config.ConfigHelper;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for common.iov.encrypt.key.DesEncrypt (see DataEncryptAdapter): JDK triple DES (DESede, ECB,
 * PKCS5 padding) with the 24-character key of setting encrypt.des.key, and hex text for the cipher bytes.
 */
public class DesEncrypt {

    private byte[] des3(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(ConfigHelper.getValue("encrypt.des.key").getBytes(StandardCharsets.UTF_8), "DESede"));
        return cipher.doFinal(data);
    }

    public byte[] des3Encrypt(byte[] plain) throws Exception {
        return des3(Cipher.ENCRYPT_MODE, plain);
    }

    public byte[] des3Decrypt(byte[] cipherBytes) throws Exception {
        return des3(Cipher.DECRYPT_MODE, cipherBytes);
    }

    public String byteArray2HexStr(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public byte[] hexStr2ByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
