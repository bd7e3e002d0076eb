/*
 * Decrypts byte arrays with AES in CBC mode with PKCS5 padding and returns them as UTF-8 text,
 * using built-in key and IV arrays when the caller passes none, and derives a 128-bit AES key from
 * a seed string. Decryption failures come back as null instead of an exception.
 */
package com.velbeno.plugin.magicemoji.util;

import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 该类包含加密，解密等操作的方法
 */

public class EncryptionUtils {

    // 解密的key (placeholder)
    public static final byte[] DEFAULT_KEY = {0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    // 资源解密的key (placeholder)
    public static final byte[] DEFAULT_RES_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * 16-byte IV used by the overloads that take no IV; CBC mode needs an IV as long as the
     * 16-byte AES block.
     */
    public static final byte[] DEFAULT_IV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};

    /**
     * 获取解密后的字符串
     */
    public static String aesDecrypt(byte[] filename) {
        String result;
        try {
            result = aesDecrypt(filename, DEFAULT_KEY, DEFAULT_IV);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public static String aesDecrypt(byte[] filename, byte[] key) {
        String result = null;
        try {
            result = aesDecrypt(filename, key, DEFAULT_IV);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }


    /**
     * 解密文件内容，转换为对应字符串，失败时返回 null
     */

    public static String aesDecrypt(byte[] filename, byte[] keyByte, byte[] iv) {

        String result = null;

        try {
            // The key must be 16, 24 or 32 bytes and the IV 16 bytes; other sizes, a wrong key or
            // damaged data make init or doFinal throw, and the catch below turns that into null.
            SecretKeySpec keySpec = new SecretKeySpec(keyByte, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec,
                    new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(filename);
            result = new String(decrypted, "utf-8");
        } catch (Exception e) {
            Log.d("camera", "decrpyt error:" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * 生成加密所需的key
     */

    public static byte[] getRawKey(String seed) {
        byte[] result = null;

        KeyGenerator kgen;
        try {
            kgen = KeyGenerator.getInstance("AES");

            // SHA1PRNG from the "Crypto" provider, seeded with the seed string's bytes in the
            // platform default charset, drives the 128-bit key generation; if the algorithm or
            // provider is missing, the method returns null.
            final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG",
                    "Crypto");
            sr.setSeed(seed.getBytes());
            kgen.init(128, sr);
            SecretKey skey = kgen.generateKey();
            result = skey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        return result;
    }
}
