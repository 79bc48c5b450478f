/*
 * Produces the signed XML for a WeChat Pay cancel request on one merchant order number. The
 * builder supplies the order number. packRequest joins it with the Wechat credentials, a fresh
 * nonce and the MD5 sign type in a key-sorted map, signs that map through WechatSign and converts
 * it to XML.
 */
package org.caldemex.pay.entity.wechat;

import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import org.caldemex.pay.entity.base.BaseEntity;
import org.caldemex.pay.entity.business.Wechat;
import org.caldemex.pay.entity.wechat.sign.WechatSign;
import org.caldemex.pay.util.XMLUtil;

/**
 * 微信取消传输对象
 */
public class WechatCancelEntity extends BaseEntity<String> {

    /**
     * 公众账号
     */
    private static final String APPID_NAME = "appid";
    /**
     * 商户号
     */
    private static final String MCHID_NAME = "mch_id";
    /**
     * 子商户号
     */
    private static final String SUB_MCHID_NAME = "sub_mch_id";
    /**
     * 默认随机字符串
     */
    private static final String NONCE_STR_NAME = "nonce_str";
    /**
     * 签名
     */
    private static final String SIGN_NAME = "sign";
    /**
     * 签名类型
     */
    private static final String SIGN_TYPE_NAME = "sign_type";

    /**
     * 商户订单号
     */
    private static final String OUT_TRADE_NO_NAME = "out_trade_no";

    /**
     * 参数列表
     */
    private Map<String, Object> params;

    /**
     * 商户订单号
     */
    private String outTradeNo;

    public WechatCancelEntity(WechatCancelEntity.Build build) {
        //必传
        outTradeNo = build.outTradeNo;
    }

    @Override
    public String packRequest() {
        // 装配请求对象
        params = new TreeMap<>();
        // The TreeMap sorts its keys, so signing and the XML both follow the order appid, mch_id,
        // nonce_str, out_trade_no, sign_type, sub_mch_id.
        params.put(APPID_NAME, Wechat.getAppid());
        params.put(MCHID_NAME, Wechat.getMchId());
        // isEmpty is true for null or "", so sub_mch_id appears only when a sub-merchant was
        // configured.
        if (!TextUtils.isEmpty(Wechat.getSubMchId())) {
            params.put(SUB_MCHID_NAME, Wechat.getSubMchId());
        }
        params.put(NONCE_STR_NAME, nonceStr());
        params.put(SIGN_TYPE_NAME, "MD5");
        // The sign is computed once all fields are present and before sign itself is added, so it
        // covers exactly these keys.
        params.put(OUT_TRADE_NO_NAME, outTradeNo);
        // 生成签名
        params.put(SIGN_NAME, WechatSign.sign(params));
        // 装换为 xml
        return XMLUtil.mapToXml(params);
    }

    @Override
    public String toString() {
        // Reflects the map from the last packRequest call; before the first call, params is null.
        return XMLUtil.mapToXml(params);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String nonceStr() {
        // 16 random bytes become 32 lowercase hex characters. %02x prints a negative byte such as
        // -1 as ff, so each byte adds exactly two characters.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }


    /**
     * 构造器
     */
    public static class Build {
        /**
         * 商户订单号
         */
        private String outTradeNo;

        /**
         * 设置订单号
         *
         * @param outTradeNo 商户订单号
         * @return 构造器对象
         */
        public Build order(String outTradeNo) {
            this.outTradeNo = outTradeNo;
            return this;
        }

        /**
         * 对象构造
         *
         * @return WechatCancelEntity 传输对象
         */
        public WechatCancelEntity build() {
            return new WechatCancelEntity(this);
        }
    }

}
