/*
 * Builds the signed XML body of a WeChat Pay payment made with a customer's authorization code.
 * The builder gathers the order fields and the constructor copies them. packRequest combines them
 * with the Wechat credentials, a random nonce and the MD5 sign type in a key-sorted map, signs the
 * map through WechatSign and returns it as XML. Wechat.init must have run first, because the
 * credentials are read when packRequest runs, not at construction.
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
 * 微信提交支付传输对象
 */
public class WechatPayEntity extends BaseEntity<String> {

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
     * 商品描述
     */
    private static final String BODY_NAME = "body";
    /**
     * 附加数据
     */
    private static final String ATTACH_NAME = "attach";
    /**
     * 商户订单号
     */
    private static final String OUT_TRADE_NO_NAME = "out_trade_no";
    /**
     * 支付金额
     */
    private static final String TOTAL_FEE_NAME = "total_fee";
    /**
     * 终端IP
     */
    private static final String SPBILL_CREATE_IP_NAME = "spbill_create_ip";
    /**
     * 支付授权码
     */
    private static final String AUTH_CODE_NAME = "auth_code";

    /**
     * 参数列表
     */
    private Map<String, Object> params;

    /**
     * 商品描述
     */
    private String body;
    /**
     * 附加数据
     */
    private String attach;
    /**
     * 商户订单号
     */
    private String outTradeNo;
    /**
     * 支付金额
     */
    private String totalFee;
    /**
     * 终端IP
     */
    private String ip;
    /**
     * 支付授权码
     */
    private String authCode;

    /**
     * Fields are copied once, so changing the builder afterwards does not alter this entity.
     * Nothing is validated, and a missing required value stays null and is put into the map as
     * null.
     */
    public WechatPayEntity(Build build) {
        //必传
        body = build.body;
        attach = build.attach;
        //必传
        outTradeNo = build.outTradeNo;
        //必传
        totalFee = build.totalFee;
        ip = build.ip;
        //必传
        authCode = build.authCode;
    }

    @Override
    public String packRequest() {
        // 装配请求对象
        params = new TreeMap<>();
        // Because params is a TreeMap, the signed text and the XML list keys in this order: appid,
        // attach, auth_code, body, mch_id, nonce_str, out_trade_no, sign_type, spbill_create_ip,
        // sub_mch_id, total_fee.
        params.put(APPID_NAME, Wechat.getAppid());
        params.put(MCHID_NAME, Wechat.getMchId());
        // sub_mch_id is left out when no sub-merchant is configured, since isEmpty covers both
        // null and "".
        if (!TextUtils.isEmpty(Wechat.getSubMchId())) {
            params.put(SUB_MCHID_NAME, Wechat.getSubMchId());
        }
        params.put(NONCE_STR_NAME, nonceStr());
        params.put(SIGN_TYPE_NAME, "MD5");
        params.put(OUT_TRADE_NO_NAME, outTradeNo);
        params.put(BODY_NAME, body);
        // attach is optional. It is left out when null or empty, so it then takes no part in the
        // signature.
        if (!TextUtils.isEmpty(attach)) {
            params.put(ATTACH_NAME, attach);
        }
        // spbill_create_ip is always sent: a null or empty ip falls back to 127.0.0.1.
        if (!TextUtils.isEmpty(ip)) {
            params.put(SPBILL_CREATE_IP_NAME, ip);
        }else{
            params.put(SPBILL_CREATE_IP_NAME, "127.0.0.1");
        }
        // The amount string is passed on exactly as given; no numeric parsing or unit conversion
        // happens here.
        params.put(TOTAL_FEE_NAME, totalFee);
        // sign is added only after all the fields above, so it signs them but not itself. A second
        // packRequest builds a new map with a new nonce, and therefore a different sign.
        params.put(AUTH_CODE_NAME, authCode);
        // 生成签名
        params.put(SIGN_NAME, WechatSign.sign(params));
        // 装换为 xml
        return XMLUtil.mapToXml(params);
    }

    @Override
    public String toString() {
        // Shows the map from the last packRequest call; params is still null if packRequest has
        // not run.
        return XMLUtil.mapToXml(params);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String nonceStr() {
        // 16 random bytes give a 32-character lowercase hex nonce. %02x renders a negative byte
        // such as -1 as ff, so each byte yields exactly two characters.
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
         * 订单描述
         */
        private String body;
        /**
         * 附加数据
         */
        private String attach;
        /**
         * 商户订单号
         */
        private String outTradeNo;
        /**
         * 支付金额
         */
        private String totalFee;
        /**
         * 终端IP
         */
        private String ip;
        /**
         * 支付授权码
         */
        private String authCode;

        /**
         * 添加描述
         *
         * @param body 订单描述
         * @return 构造器对象
         */
        public Build body(String body) {
            this.body = body;
            return this;
        }

        /**
         * 添加附加数据
         *
         * @param attach 附加数据
         * @return 构造器对象
         */
        public Build attach(String attach) {
            this.attach = attach;
            return this;
        }

        /**
         * 添加订单号
         *
         * @param outTradeNo 商户订单号
         * @return 构造器对象
         */
        public Build order(String outTradeNo) {
            this.outTradeNo = outTradeNo;
            return this;
        }

        /**
         * 支付授权码
         *
         * @param authCode 支付授权码
         * @return 构造器对象
         */
        public Build code(String authCode) {
            this.authCode = authCode;
            return this;
        }

        /**
         * 总金额
         *
         * @param totalFee 总金额
         * @return 构造器对象
         */
        public Build amount(String totalFee) {
            this.totalFee = totalFee;
            return this;
        }

        /**
         * 终端 ip
         *
         * @param ip 终端 ip
         * @return 构造器对象
         */
        public Build ip(String ip) {
            this.ip = ip;
            return this;
        }

        /**
         * 对象构造
         *
         * @return WechatPayEntity 传输对象
         */
        public WechatPayEntity build() {
            // build can be called repeatedly; each call creates a separate entity from the
            // builder's current values.
            return new WechatPayEntity(this);
        }
    }
}
