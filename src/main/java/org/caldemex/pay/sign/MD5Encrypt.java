/*
 * Turns a string into its MD5 digest as 32 lowercase hexadecimal characters, encoding the text as
 * UTF-8 before hashing.
 */
package org.caldemex.pay.sign;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public class MD5Encrypt {

    /**
     * @param content 内容，按UTF-8编码
     * @return 32位小写十六进制摘要
     */
    public static String encrypt(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            // The BigInteger built with signum 1 reads the 16 bytes as a positive number, so a
            // digest that begins with byte 0x0a would print one digit short. The %032x format pads
            // it back to 32 characters with leading zeros.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
