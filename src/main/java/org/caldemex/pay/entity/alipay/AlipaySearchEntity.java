/*
 * Builds the signed parameter map for a trade query whose method value is alipay.trade.query,
 * identified only by the merchant order number. Build holds an optional token and the required
 * order number, and build() rejects an empty order number. packRequest() fills the common entries
 * with the current time as timestamp, adds the JSON biz_content, and signs last through
 * AlipaySign. toString() joins the sorted map from the latest packRequest() into a key=value&
 * string.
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

public class AlipaySearchEntity extends BaseEntity<Map<String, String>> {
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
    private static final String METHOD="alipay.trade.query";
    private static final String FORMAT="JSON";
    private static final String CHARSET="utf-8";
    private static final String SIGN_TYPE="RSA";
    private static final String VERSION="1.0";

    /**
     * Null until packRequest() runs. Each call creates and stores a new map, which toString() then
     * reads.
     */
    private Map<String,String> params;
    //Third auth token sign
    private String token;
    //Any form of order marked with numbers
    private String outTradeNo;

    /**
     * Private, so every instance passes through Build.build() and has a non-empty outTradeNo.
     */
    private AlipaySearchEntity(Build build) {
        token=build.token;
        outTradeNo=build.outTradeNo;
    }

    @Override
    public Map<String,String> packRequest() {
        // TreeMap ordering places app_auth_token before app_id and sign before sign_type in the
        // toString() output.
        params = new TreeMap();
        params.put(APPID_NAME, Alipay.getAppid());
        params.put(METHOD_NAME, METHOD);
        params.put(FORMAT_NAME, FORMAT);
        params.put(CHARSET_NAME, CHARSET);
        params.put(SIGN_TYPE_NAME,SIGN_TYPE);
        // Always uses the current time formatted as yyyy-MM-dd HH:mm:ss. This builder has no way
        // to preset a timestamp.
        params.put(TIMESTAMP_NAME, TimeUtil.NowFormat("yyyy-MM-dd HH:mm:ss"));
        params.put(VERSION_NAME,VERSION);
        if(!TextUtils.isEmpty(token)){
            params.put(APP_AUTH_TOKEN_NAME,token);
        }
        params.put(BIZCONTENT_NAME,packBizContent());
        // Putting sign last means the map passed to AlipaySign.sign contains biz_content and every
        // fixed entry, but no sign key.
        params.put(SIGN_NAME,AlipaySign.sign(params, CHARSET));
        return params;
    }

    /**
     * Serializes a single-entry map, e.g. order number 1001 gives {"out_trade_no":"1001"}.
     */
    private String packBizContent() {
        Map<String, Object> bizContent;
        // ArrayMap is only available from API 19 (KITKAT), hence the HashMap fallback on older
        // devices.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            bizContent = new ArrayMap<>();
        } else {
            bizContent = new HashMap<>();
        }
        bizContent.put(OUT_TRADE_NO_NAME, outTradeNo);
        return JSON.toJSONString(bizContent);
    }

    /**
     * Appends key=value& for each entry and then drops the last character, turning a=1&b=2& into
     * a=1&b=2. Fails if packRequest() has not been called yet.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String,String>> it = params.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,String> entry = it.next();
            sb.append(entry.getKey()+"="+entry.getValue()+"&");
        }
        return sb.substring(0,sb.length()-1);
    }

    public static class Build{

        //Third auth token sign
        private String token;

        //Any form of order marked with numbers
        private String outTradeNo;

        public Build token(String token){
            this.token=token;
            return this;
        }

        public Build order(String outTradeNo){
            this.outTradeNo=outTradeNo;
            return this;
        }

        /**
         * Throws a NullPointerException without a message when the order number is null or empty.
         * A missing token is allowed.
         */
        public AlipaySearchEntity build(){
            if(TextUtils.isEmpty(outTradeNo)){
                throw new NullPointerException();
            }
            return new AlipaySearchEntity(this);
        }

    }

}
