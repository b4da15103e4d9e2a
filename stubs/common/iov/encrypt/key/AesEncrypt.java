package common.iov.encrypt.key;

import com.weltedex.common.framework.config.ConfigHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for common.iov.encrypt.key.AesEncrypt (see DataEncryptAdapter): JDK AES (ECB, PKCS5 padding)
 * with the key of setting encrypt.aes.key (16, 24 or 32 characters); cipher text as Base64.
 */
public class AesEncrypt {

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(ConfigHelper.getValue("encrypt.aes.key").getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    public String encrypt(byte[] plain) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain));
    }

    public String decrypt(String cipherText) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(cipherText)));
    }
}
