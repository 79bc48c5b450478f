/*
 * Builds the signed parameter map for an Alipay barcode payment request (method alipay.trade.pay).
 * Callers fill a Build, and its build() rejects missing required values. packRequest() then puts
 * the fixed public parameters and a fresh timestamp into a sorted map. It adds the order fields as
 * JSON under biz_content and finally signs every entry present so far with the merchant key. The
 * map is kept in the params field, which sign() and toString() both read, so packRequest() must
 * run before toString().
 */
package org.caldemex.pay.entity;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.caldemex.pay.entity.base.BaseEntity;
import org.caldemex.pay.sign.RSA2Encrypt;
import org.caldemex.pay.util.TimeUtil;

/**
 * 支付宝条码支付请求实体
 * 行注释以"{"结尾，表示该参数为选填参数
 */
public class AlipayPayEntity extends BaseEntity<Map<String, String>> {

    // 支付宝开放平台的app_id
    private static final String APPID_NAME = "app_id";

    // 当前API的方法名
    private static final String METHOD_NAME = "method";

    // JSON格式
    private static final String FORMAT_NAME = "format";

    // 编码类型
    private static final String CHARSET_NAME = "charset";

    // 签名类型[RSA2]
    private static final String SIGN_TYPE_NAME = "sign_type";

    // 商户生成签名字符串
    private static final String SIGN_NAME = "sign";

    // 发送请求的时间，格式yyyy-MM-dd HH:mm:ss
    private static final String TIMESTAMP_NAME = "timestamp";

    // 调用的API版本号
    private static final String VERSION_NAME = "version";

    // 应用授权令牌{
    private static final String APP_AUTH_TOKEN_NAME = "app_auth_token";

    // 请求参数的集合，json格式字符串
    private static final String BIZCONTENT_NAME = "biz_content";

    // 商户订单号
    private static final String OUT_TRADE_NO_NAME = "out_trade_no";

    // 支付场景
    private static final String SCENE_NAME = "scene";

    // 支付授权码
    private static final String AUTH_CODE_NAME = "auth_code";

    // 订单标题
    private static final String SUBJECT_NAME = "subject";

    // 订单总金额
    private static final String TOTAL_AMOUNT_NAME = "total_amount";

    // 支付宝店铺编号：商户创建门店后支付宝生成的唯一ID{
    private static final String ALIPAY_STORE_ID = "alipay_store_id";

    // 商户门店编号{
    private static final String STORE_ID_NAME = "store_id";
    // 终端id{
    private static final String TERMINAL_ID_NAME = "terminal_id";
    // 操作员id，商户自定义，同商户开放平台上面的操作员ID{
    private static final String OPERATOR_ID_NAME = "operator_id";



    // 当前API的方法：alipay.trade.pay
    private static final String METHOD = "alipay.trade.pay";

    // JSON
    private static final String FORMAT = "JSON";

    // utf-8
    private static final String CHARSET = "utf-8";

    // RSA2
    private static final String SIGN_TYPE = "RSA2";

    // 1.0
    private static final String VERSION = "1.0";

    // 条码支付，取值：bar_code
    private static final String SCENE = "bar_code";

    /**
     * Null until packRequest() runs. Each call replaces it with a new map holding a new timestamp,
     * so two calls give different signatures.
     */
    private Map<String, String> params;
    private String appId;
    private String token;
    private String outTradeNo;
    private String authCode;
    private String subject;
    private String totalAmount;
    private String alipayStoreId;
    private String storeId;
    private String terminalId;
    private String operatorId;
    /**
     * Merchant signing key passed to RSA2Encrypt.sign in sign(). build() requires it to be
     * non-empty.
     */
    private String key;

    /**
     * Copies every builder field without checks. Only build() enforces the required ones, so
     * calling this constructor directly can leave them null or empty.
     */
    public AlipayPayEntity(Build build) {
        this.appId = build.appId;
        this.token = build.token;
        this.outTradeNo = build.outTradeNo;
        this.authCode = build.authCode;
        this.subject = build.subject;
        this.totalAmount = build.totalAmount;
        this.alipayStoreId = build.alipayStoreId;
        this.storeId = build.storeId;
        this.terminalId = build.terminalId;
        this.operatorId = build.operatorId;
        this.key = build.key;
    }

    /**
     * 打包支付请求参数
     * 公共请求参数如存在token值，就必须携带
     * @return 已签名的请求参数
     */
    @Override
    public Map<String,String> packRequest() {
        // TreeMap是按照键值对的升序排列，这样能保证签名的正确性
        params = new TreeMap<>();

        params.put(APPID_NAME,appId);
        params.put(METHOD_NAME,METHOD);
        params.put(FORMAT_NAME,FORMAT);
        params.put(CHARSET_NAME,CHARSET);
        params.put(SIGN_TYPE_NAME,SIGN_TYPE);
        // The timestamp is taken here, so the signature covers the moment of packing, not of
        // building.
        params.put(TIMESTAMP_NAME, TimeUtil.NowFormat("yyyy-MM-dd HH:mm:ss"));
        params.put(VERSION_NAME,VERSION);

        // token为选填参数，存在时才携带
        if(!TextUtils.isEmpty(this.token))
            params.put(APP_AUTH_TOKEN_NAME,token);

        // Order fields go in as one JSON string, so inside the signed text they count as a single
        // value under the key biz_content.
        params.put(BIZCONTENT_NAME,packBizContent());
        // Must stay last. sign() reads the map as it stands, so the sign entry itself is left out
        // of the signed text, and any parameter added after this line would not be covered.
        params.put(SIGN_NAME,sign());

        return params;
    }

    // 打包请求体
    private String packBizContent() {
        // ArrayMap is used from API level 19 (KITKAT) up and HashMap below it. Either way the map
        // is only serialized to JSON.
        Map<String,String> bizContent = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                ? new ArrayMap<String, String>()
                : new HashMap<String, String>();

        bizContent.put(OUT_TRADE_NO_NAME,outTradeNo);
        bizContent.put(SCENE_NAME,SCENE);
        bizContent.put(AUTH_CODE_NAME,authCode);
        bizContent.put(SUBJECT_NAME,subject);
        bizContent.put(TOTAL_AMOUNT_NAME,totalAmount);
        // Optional store, terminal and operator ids are left out of the JSON entirely when null or
        // empty, rather than sent as empty values.
        if(!TextUtils.isEmpty(alipayStoreId))
            bizContent.put(ALIPAY_STORE_ID,alipayStoreId);
        if(!TextUtils.isEmpty(storeId))
            bizContent.put(STORE_ID_NAME,storeId);
        if(!TextUtils.isEmpty(terminalId))
            bizContent.put(TERMINAL_ID_NAME,terminalId);
        if(!TextUtils.isEmpty(operatorId))
            bizContent.put(OPERATOR_ID_NAME,operatorId);

        return JSON.toJSONString(bizContent);
    }

    // 商户签名
    // 商户请求参数的签名串
    private String sign() {
        // Guards against a call outside packRequest(), where params would still be null.
        if(null == params)
            throw new NullPointerException();

        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String,String>> iterator = params.entrySet().iterator();

        while (iterator.hasNext()){
            Map.Entry<String, String> next = iterator.next();
            // Keys and values are joined raw, with no escaping, in the TreeMap's ascending key
            // order. For example, app_auth_token (when present) comes before app_id, then
            // biz_content, charset and so on up to version.
            builder.append(next.getKey() + "=" + next.getValue() + "&");
        }

        // Drops the trailing ampersand, so "a=1&b=2&" becomes "a=1&b=2". params already holds the
        // fixed entries and biz_content here, so the length is never zero.
        String cleanSourse = builder.substring(0,builder.length() - 1);

        // The charset passed here is the same utf-8 value sent in the charset parameter.
        return RSA2Encrypt.sign(cleanSourse,key,CHARSET);
    }

    // 重写toString
    @Override
    public String toString() {
        // Joins entries the same way as sign(), but now the sign entry is included. Throws
        // NullPointerException if packRequest() has not run, since params is still null.
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String,String>> iterator = params.entrySet().iterator();

        while (iterator.hasNext()){
            Map.Entry<String,String> next = iterator.next();
            builder.append(next.getKey() + "=" + next.getValue() + "&");
        }

        return builder.substring(0,builder.length() - 1);
    }

    /**
     * Fluent builder where each setter stores one value and returns this so calls can be chained.
     * Setters accept any value, and checks wait until build().
     */
    public static class Build {
        private String appId;
        private String token;
        private String outTradeNo;
        private String authCode;
        private String subject;
        private String totalAmount;
        private String alipayStoreId;
        private String storeId;
        private String terminalId;
        private String operatorId;
        private String key;

        public Build appid(String appId) {
            this.appId = appId;

            return this;
        }

        public Build token(String token) {
            this.token = token;

            return this;
        }

        public Build order(String outTradeNo) {
            this.outTradeNo = outTradeNo;

            return this;
        }

        public Build code(String authCode) {
            this.authCode = authCode;

            return this;
        }

        public Build subject(String subject) {
            this.subject = subject;

            return this;
        }

        public Build amount(String totalAmount) {
            this.totalAmount = totalAmount;

            return this;
        }

        public Build huaba(String alipayStoreId) {
            this.alipayStoreId = alipayStoreId;

            return this;
        }

        public Build store(String storeId) {
            this.storeId = storeId;

            return this;
        }

        public Build terminal(String terminalId) {
            this.terminalId = terminalId;

            return this;
        }

        public Build operator(String operatorId) {
            this.operatorId = operatorId;

            return this;
        }

        public Build key(String key) {
            this.key = key;

            return this;
        }

        public AlipayPayEntity build() {
            // appId, outTradeNo, authCode, subject, totalAmount and key are required, and a null
            // or empty one throws NullPointerException. token and the four store, terminal and
            // operator ids may stay unset.
            if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(outTradeNo) || TextUtils.isEmpty(authCode)
                    || TextUtils.isEmpty(subject) || TextUtils.isEmpty(totalAmount) || TextUtils.isEmpty(key))
                throw new NullPointerException();

            return new AlipayPayEntity(this);
        }

    }
}
