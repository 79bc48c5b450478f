/*
 * Produces SHA-256 RSA signatures by passing the algorithm name to the shared four-argument
 * RSAEncrypt.sign. Key decoding, charset handling and error wrapping are therefore the same as for
 * RSA.
 */
package org.caldemex.pay.sign;

/**
 * RSA2签名（SHA256withRSA），密钥为Base64文本
 */
public class RSA2Encrypt {

    /**
     * 签名
     *
     * @param content    待签名内容
     * @param privateKey PKCS#8私钥，Base64
     * @param charset    字符集
     * @return Base64签名
     */
    public static String sign(String content, String privateKey, String charset) {
        return RSAEncrypt.sign(content, privateKey, charset, "SHA256WithRSA");
    }
}
