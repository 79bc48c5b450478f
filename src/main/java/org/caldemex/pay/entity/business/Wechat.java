/*
 * Keeps the WeChat Pay credentials in static fields shared by every request entity. init must run
 * before any packRequest, or the getters return null and those nulls go into the request map.
 */
package org.caldemex.pay.entity.business;

public class Wechat {

    /**
     * 应用appid
     */
    private static String appid;
    /**
     * 应用商户号
     */
    private static String mchId;
    /**
     * 子商户号
     */
    private static String subMchId;
    /**
     * 安全key
     */
    private static String key;

    public static void init(String appid, String mchid, String key) {
        // Passes null as the sub-merchant. This also clears one set by an earlier four-argument
        // init, so entities then leave out sub_mch_id.
        init(appid, mchid, null, key);
    }

    public static void init(String appid, String mchid, String subMchId, String key) {
        Wechat.appid = appid;
        Wechat.mchId = mchid;
        Wechat.subMchId = subMchId;
        Wechat.key = key;
    }

    public static String getAppid() {
        return appid;
    }

    public static String getMchId() {
        return mchId;
    }

    public static String getSubMchId() {
        return subMchId;
    }

    public static String getKey() {
        return key;
    }

}
