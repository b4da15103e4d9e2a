package common.iov.encrypt.key;

import java.util.Base64;

/**
 * Stand-in for common.iov.encrypt.key.Base64Encrypt (see DataEncryptAdapter): the JDK's Base64.
 */
public class Base64Encrypt {

    public String encryptAction(byte[] plain) {
        return Base64.getEncoder().encodeToString(plain);
    }

    public String decryptionAction(String text) {
        return new String(Base64.getDecoder().decode(text));
    }
}
