/*
 * Builds the signed parameter map for a request whose method value is alipay.trade.cancel. Callers
 * fill the nested Build, call build(), then call packRequest(). packRequest() puts in the fixed
 * app, format, charset, sign type and version entries, a timestamp, an optional auth token and a
 * JSON biz_content holding whichever order ids are set, and adds the sign entry from AlipaySign
 * last. toString() renders the map that packRequest() last produced as an ampersand-joined string,
 * so it must run after packRequest().
 */
package org.caldemex.pay.entity.alipay;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.caldemex.pay.entity.alipay.sign.AlipaySign;
import org.caldemex.pay.entity.base.BaseEntity;
import org.caldemex.pay.entity.business.Alipay;
import org.caldemex.pay.util.TimeUtil;

public class AlipayCancelEntity extends BaseEntity<Map<String, String>> {
    private static final String APPID_NAME = "app_id";
    private static final String METHOD_NAME = "method";
    private static final String FORMAT_NAME = "format";
    private static final String CHARSET_NAME = "charset";
    private static final String SIGN_TYPE_NAME = "sign_type";
    private static final String SIGN_NAME = "sign";
    private static final String TIMESTAMP_NAME = "timestamp";
    private static final String VERSION_NAME = "version";
    private static final String APP_AUTH_TOKEN_NAME="app_auth_token";
    private static final String BIZCONTENT_NAME = "biz_content";
    private static final String OUT_TRADE_NO_NAME = "out_trade_no";
    private static final String TRADE_NO_NAME="trade_no";
    private static final String METHOD="alipay.trade.cancel";
    private static final String FORMAT="JSON";
    private static final String CHARSET="utf-8";
    private static final String SIGN_TYPE="RSA";
    private static final String VERSION="1.0";

    /**
     * Filled by packRequest() and read by toString(). It stays null until the first packRequest()
     * call, and each later call replaces it with a new map.
     */
    private Map<String,String> params;
    //Third auth token sign
    private String token;

    //Generate timestamp
    private String timestamp;

    private String key;

    //Any form of order marked with numbers
    private String outTradeNo;
    //Transaction Number
    private String tradeNo;

    /**
     * Private, so instances come only from Build.build(). The builder's fields are copied here, so
     * setting them again on the builder afterwards does not change this entity.
     */
    private AlipayCancelEntity(Build build) {
        token=build.token;
        timestamp=build.timestamp;
        outTradeNo=build.outTradeNo;
        tradeNo=build.tradeNo;
    }

    @Override
    public Map<String, String> packRequest() {
        // A TreeMap keeps keys in natural string order, so toString() lists them as
        // app_auth_token, app_id, biz_content, charset, format, method, sign, sign_type,
        // timestamp, version.
        params=new TreeMap();
        params.put(APPID_NAME, Alipay.getAppid());
        params.put(METHOD_NAME,METHOD);
        params.put(FORMAT_NAME,FORMAT);
        params.put(CHARSET_NAME,CHARSET);
        params.put(SIGN_TYPE_NAME, SIGN_TYPE);
        // A null or empty timestamp from Build.time() falls back to the current time formatted as
        // yyyy-MM-dd HH:mm:ss. Any other value is sent unchanged, with no format check.
        if (TextUtils.isEmpty(timestamp)) {
            params.put(TIMESTAMP_NAME, TimeUtil.NowFormat("yyyy-MM-dd HH:mm:ss"));
        } else {
            params.put(TIMESTAMP_NAME, timestamp);
        }
        params.put(VERSION_NAME,VERSION);
        // The app_auth_token key is present only when a non-empty token was given to the builder.
        if(!TextUtils.isEmpty(token)){
            params.put(APP_AUTH_TOKEN_NAME,token);
        }
        params.put(BIZCONTENT_NAME,packBizContent());
        // Sign is put last, so the map handed to AlipaySign.sign holds every other entry,
        // including biz_content, but not the sign key itself. A parameter added after this line
        // would not be in the map passed for signing.
        params.put(SIGN_NAME,AlipaySign.sign(params, CHARSET));
        return params;
    }

    /**
     * Writes only the order ids that are non-empty. If neither order() nor tradeNo() was set, the
     * result is the empty JSON object {}.
     */
    private String packBizContent() {
        Map<String, Object> bizContent;
        // android.util.ArrayMap exists only from API 19 (KITKAT), so older devices fall back to
        // HashMap. Either one is just the container that fastjson turns into a JSON object.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            bizContent = new ArrayMap<>();
        } else {
            bizContent = new HashMap<>();
        }
        if (!TextUtils.isEmpty(outTradeNo)) {
            bizContent.put(OUT_TRADE_NO_NAME, outTradeNo);
        }
        if(!TextUtils.isEmpty(tradeNo)){
            bizContent.put(TRADE_NO_NAME,tradeNo);
        }
        return JSON.toJSONString(bizContent);
    }

    /**
     * Appends each entry as key=value followed by &, then drops the final & (a=1&b=2& becomes
     * a=1&b=2). Needs packRequest() to have run first, because params is null before that;
     * afterwards the map always has entries, so the trim never runs on an empty builder.
     */
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        Iterator<Map.Entry<String,String>> it=params.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, String> entry=it.next();
            sb.append(entry.getKey()+"="+entry.getValue()+"&");
        }
        return sb.substring(0,sb.length() - 1);
    }

    /**
     * Each setter returns the same builder for chaining. build() checks nothing, so a cancel
     * entity can be created with no order id at all.
     */
    public static class Build{

        //Third auth token sign
        private String token;

        //Generate timestamp
        private String timestamp;

        //Any form of order marked with numbers
        private String outTradeNo;

        private String tradeNo;

        public Build token(String token){
            this.token=token;
            return this;
        }

        public Build time(String time){
            this.timestamp=time;
            return this;
        }

        public Build order(String outTradeNo){
            this.outTradeNo=outTradeNo;
            return this;
        }

        public Build tradeNo(String tradeNo){
            this.tradeNo=tradeNo;
            return this;
        }

        public AlipayCancelEntity build(){
            return new AlipayCancelEntity(this);
        }

    }

}
