/*
 * Signs and verifies text with RSA, using keys given as Base64 strings and signatures in Base64.
 * The public sign always uses SHA1withRSA. The package-private four-argument sign takes any
 * algorithm name, and RSA2Encrypt reuses it with SHA-256. check always verifies with SHA1withRSA,
 * so it accepts only signatures of the three-argument kind. The signer throws on any failure,
 * while check turns every failure into false.
 */
package org.caldemex.pay.sign;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA签名（SHA1withRSA），密钥为Base64文本
 */
public class RSAEncrypt {

    /**
     * Algorithm used by the three-argument sign and by every check call.
     */
    private static final String ALGORITHM = "SHA1WithRSA";

    /**
     * 签名
     *
     * @param content    待签名内容
     * @param privateKey PKCS#8私钥，Base64
     * @param charset    字符集
     * @return Base64签名
     */
    public static String sign(String content, String privateKey, String charset) {
        return sign(content, privateKey, charset, ALGORITHM);
    }

    static String sign(String content, String privateKey, String charset, String algorithm) {
        try {
            // privateKey must be the Base64 text of a PKCS#8 DER key. A public key, or text that
            // is not Base64, fails here or in generatePrivate.
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(spec));
            // charset decides which bytes get signed, so a verifier must encode the same text with
            // the same charset. An unknown charset name throws and is wrapped like any other
            // failure.
            signature.update(content.getBytes(charset));
            // NO_WRAP produces the signature as a single line with no newline characters.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Every failure, whether a bad key, an unknown algorithm or an unknown charset,
            // reaches the caller as IllegalArgumentException with the original cause attached.
            throw new IllegalArgumentException("签名失败", e);
        }
    }

    /**
     * 验签
     *
     * @param content   已签名内容
     * @param sign      Base64签名
     * @param publicKey X.509公钥，Base64
     * @param charset   字符集
     * @return 签名是否有效
     */
    public static boolean check(String content, String sign, String publicKey, String charset) {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT));
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(spec);
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(key);
            signature.update(content.getBytes(charset));
            // A malformed key, an unknown charset or bad Base64 in the signature all throw inside
            // the try, so check reports them as false instead of raising.
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
