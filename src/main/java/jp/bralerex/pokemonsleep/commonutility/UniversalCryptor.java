package jp.bralerex.pokemonsleep.commonutility;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding. The key and the IV are the UTF-8 bytes of the given
 * strings. Both methods return null on any failure.
 */
public final class UniversalCryptor {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private UniversalCryptor() {
    }

    public static byte[] Encrypt(byte[] data, String iv, String key) {
        return Crypt(Cipher.ENCRYPT_MODE, data, iv, key);
    }

    public static byte[] Decrypt(byte[] data, String iv, String key) {
        return Crypt(Cipher.DECRYPT_MODE, data, iv, key);
    }

    private static byte[] Crypt(int mode, byte[] data, String iv, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
