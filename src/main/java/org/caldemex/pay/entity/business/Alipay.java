/*
 * Holds the Alipay credentials in static fields that init sets and the getters read for the whole
 * process. AlipaySign reads the private key each time it signs.
 */
package org.caldemex.pay.entity.business;

public class Alipay {

    /**
     * 应用appid
     */
    private static String appid;
    /**
     * 私钥
     */
    private static String privateKey;
    /**
     * 公钥
     */
    private static String publicKey;
    /**
     * 系统商pid
     */
    private static String sysid;

    /**
     * 初始化
     *
     * @param appid      appid
     * @param privateKey 私钥
     * @param publicKey  公钥
     * @param sysid      系统商pid
     */
    public static void init(String appid, String privateKey, String publicKey,
                            String sysid) {
        // Each call overwrites all four values, so a later init changes every signature made after
        // it. Until init runs, every getter returns null.
        Alipay.appid = appid;
        Alipay.privateKey = privateKey;
        Alipay.publicKey = publicKey;
        Alipay.sysid = sysid;
    }

    public static String getAppid() {
        return appid;
    }

    public static String getPrivateKey() {
        return privateKey;
    }

    public static String getPublicKey() {
        return publicKey;
    }

    public static String getSysid() {
        return sysid;
    }

}
