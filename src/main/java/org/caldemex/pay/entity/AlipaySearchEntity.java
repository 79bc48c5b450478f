/*
 * Builds the signed parameter map for an Alipay trade query (method alipay.trade.query) that looks
 * an order up by merchant order number. It follows the same steps as the payment entity. build()
 * checks appId, the order number and the key. packRequest() then fills a sorted map with the
 * public parameters and a fresh timestamp, adds the order number as JSON under biz_content, and
 * signs everything present with the key. params is shared by sign() and toString(), so
 * packRequest() must come first.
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
 * 支付宝交易查询请求实体
 * 行注释以"{"结尾，表示该参数为选填参数
 */
public class AlipaySearchEntity extends BaseEntity<Map<String, String>> {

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

    // 当前API的方法：alipay.trade.query
    private static final String METHOD = "alipay.trade.query";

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
     * Null until packRequest() runs, and replaced on every call with a new timestamp each time.
     */
    private Map<String, String> params;
    private String appId;
    private String token;
    private String outTradeNo;
    private String key;

    /**
     * Copies the builder fields unchecked. Required values are enforced only in build().
     */
    public AlipaySearchEntity(Build build) {
        this.appId = build.appId;
        this.token = build.token;
        this.outTradeNo = build.outTradeNo;
        this.key = build.key;
    }

    /**
     * 打包查询请求
     * @return 已签名的请求参数
     */
    @Override
    public Map<String, String> packRequest() {
        // TreeMap是按照键值对的升序排列，这样能保证签名的正确性
        params = new TreeMap<>();

        params.put(APPID_NAME,appId);
        params.put(METHOD_NAME,METHOD);
        params.put(FORMAT_NAME,FORMAT);
        params.put(CHARSET_NAME,CHARSET);
        params.put(SIGN_TYPE_NAME,SIGN_TYPE);
        params.put(TIMESTAMP_NAME, TimeUtil.NowFormat("yyyy-MM-dd HH:mm:ss"));
        params.put(VERSION_NAME,VERSION);
        // token为选填参数，存在时才携带
        if(!TextUtils.isEmpty(token))
            params.put(APP_AUTH_TOKEN_NAME,token);

        // biz_content here is a one-entry JSON object holding out_trade_no. It is signed as a
        // single string value.
        params.put(BIZCONTENT_NAME,packBizContent());

        // Signing happens after every other entry is in place and before sign is put, so sign is
        // not part of the signed text.
        params.put(SIGN_NAME,sign());

        return params;
    }

    private String packBizContent() {
        Map<String,String> bizContent = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                ? new ArrayMap<String, String>()
                : new HashMap<String, String>();

        // Put without an emptiness check because build() already requires the order number to be
        // non-empty.
        bizContent.put(OUT_TRADE_NO_NAME,outTradeNo);

        return JSON.toJSONString(bizContent);
    }

    // 商户签名
    // 商户请求参数的签名串
    private String sign() {
        // params is null if this runs outside packRequest().
        if(null == params)
            throw new NullPointerException();

        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String,String>> iterator = params.entrySet().iterator();

        while (iterator.hasNext()){
            Map.Entry<String, String> next = iterator.next();
            builder.append(next.getKey() + "=" + next.getValue() + "&");
        }

        // Removes the final ampersand from the joined "key=value&" pairs. The pairs come in
        // ascending key order, so app_auth_token, when present, sorts before app_id, and version
        // comes last.
        String cleanSourse = builder.substring(0,builder.length() - 1);

        return RSA2Encrypt.sign(cleanSourse,key,CHARSET);
    }

    // 重写toString
    @Override
    public String toString() {
        // Joins entries the same way as sign(), but including sign. It needs packRequest() first,
        // or params is null and this throws NullPointerException.
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String,String>> iterator = params.entrySet().iterator();

        while (iterator.hasNext()){
            Map.Entry<String,String> next = iterator.next();
            builder.append(next.getKey() + "=" + next.getValue() + "&");
        }

        return builder.substring(0,builder.length() - 1);
    }

    public static class Build {
        private String appId;
        private String token;
        private String outTradeNo;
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

        public Build key(String key) {
            this.key = key;

            return this;
        }

        public AlipaySearchEntity build() {
            // appId, outTradeNo and key must be non-empty, or NullPointerException is thrown.
            // token is optional.
            if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(outTradeNo) || TextUtils.isEmpty(key))
                throw new NullPointerException();

            return new AlipaySearchEntity(this);
        }

    }
}
