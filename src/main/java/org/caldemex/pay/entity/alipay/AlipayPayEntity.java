/*
 * Builds the signed parameter map for a barcode payment request whose method value is
 * alipay.trade.pay, with scene fixed to bar_code. Build collects the order number, scanned auth
 * code, subject and total amount, which build() requires, plus optional store, terminal and
 * operator ids. packRequest() fills the common entries, nests the payment fields in a JSON
 * biz_content string and adds the sign entry from AlipaySign last. toString() then flattens that
 * last map into an ampersand-joined string.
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

public class AlipayPayEntity extends BaseEntity<Map<String, String>> {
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
    private static final String SCENE_NAME="scene";
    private static final String AUTH_CODE_NAME="auth_code";
    private static final String SUBJECT_NAME="subject";
    private static final String TOTAL_AMOUNT_NAME="total_amount";
    private static final String ALIPAY_STORE_ID="alipay_store_id";
    private static final String STORE_ID_NAME="store_id";
    private static final String TERMINAL_ID_NAME="terminal_id";
    private static final String OPERATOR_ID_NAME="operator_id";
    private static final String METHOD="alipay.trade.pay";
    private static final String FORMAT="JSON";
    private static final String CHARSET="utf-8";
    private static final String SIGN_TYPE="RSA";
    private static final String VERSION="1.0";
    private static final String SCENE="bar_code";


    /**
     * Filled by packRequest() and read by toString(). It stays null until packRequest() first
     * runs, and each call replaces it with a new map.
     */
    private Map<String,String> params;
    //Third auth token sign
    private String token;
    //Generate timestamp
    private String timestamp;

    //Order
    private String outTradeNo;

    //To scan the barcode
    private String authCode;

    //About products
    private String subject;

    //Total amount
    private String totalAmount;

    //Alipay store id
    private String alipayStoreId;

    //Shop Code
    private String storeId;

    //Terminal number
    private String terminalId;

    //Operator id
    private String operatorId;

    /**
     * Copies each builder value into the entity. Amounts and ids stay strings and are passed on
     * exactly as given, with no parsing.
     */
    public AlipayPayEntity(Build build) {
        token=build.token;
        timestamp=build.timestamp;
        outTradeNo=build.outTradeNo;
        authCode=build.authCode;
        subject=build.subject;
        totalAmount=build.totalAmount;
        alipayStoreId=build.alipayStoreId;
        storeId=build.storeId;
        terminalId=build.terminalId;
        operatorId=build.operatorId;
    }

    @Override
    public Map<String,String> packRequest() {
        // TreeMap ordering fixes the key order toString() emits: app_auth_token, app_id,
        // biz_content, charset, format, method, sign, sign_type, timestamp, version.
        params = new TreeMap();
        params.put(APPID_NAME,Alipay.getAppid());
        params.put(METHOD_NAME,METHOD);
        params.put(FORMAT_NAME,FORMAT);
        params.put(CHARSET_NAME, CHARSET);
        params.put(SIGN_TYPE_NAME,SIGN_TYPE);
        // A null or empty preset timestamp is replaced by the current time as yyyy-MM-dd HH:mm:ss.
        // A preset value is used verbatim.
        if (TextUtils.isEmpty(timestamp)) {
            params.put(TIMESTAMP_NAME, TimeUtil.NowFormat("yyyy-MM-dd HH:mm:ss"));
        } else {
            params.put(TIMESTAMP_NAME, timestamp);
        }
        params.put(VERSION_NAME,VERSION);
        // app_auth_token is added only for a non-empty token; otherwise the key is absent rather
        // than empty.
        if(!TextUtils.isEmpty(token)){
            params.put(APP_AUTH_TOKEN_NAME,token);
        }
        params.put(BIZCONTENT_NAME,packBizContent());
        // Must stay the final put. AlipaySign.sign receives the map with all other entries,
        // biz_content included, and without the sign key.
        params.put(SIGN_NAME,AlipaySign.sign(params,CHARSET));
        return params;
    }

    /**
     * The four fields that build() requires, plus the fixed scene, are always written. The
     * optional ids appear only when non-empty, so an unset id is missing from the JSON rather than
     * present as an empty string.
     */
    private String packBizContent() {
        Map<String, Object> bizContent;
        // ArrayMap is used only on API 19 (KITKAT) and above, where android.util.ArrayMap exists;
        // earlier versions get a HashMap.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            bizContent = new ArrayMap<>();
        } else {
            bizContent = new HashMap<>();
        }
        bizContent.put(OUT_TRADE_NO_NAME,outTradeNo);
        bizContent.put(SCENE_NAME,SCENE);
        bizContent.put(AUTH_CODE_NAME,authCode);
        bizContent.put(SUBJECT_NAME,subject);
        bizContent.put(TOTAL_AMOUNT_NAME,totalAmount);
        if(!TextUtils.isEmpty(alipayStoreId)) {
            bizContent.put(ALIPAY_STORE_ID, alipayStoreId);
        }
        if(!TextUtils.isEmpty(storeId)) {
            bizContent.put(STORE_ID_NAME, storeId);
        }
        if(!TextUtils.isEmpty(terminalId)) {
            bizContent.put(TERMINAL_ID_NAME, terminalId);
        }
        if(!TextUtils.isEmpty(operatorId)) {
            bizContent.put(OPERATOR_ID_NAME, operatorId);
        }
        // Alipay.getSysid() is read when packing, not when building. When it is non-empty it adds
        // a nested object, so biz_content takes a shape like
        // {...,"extend_params":{"sys_service_provider_id":...}}.
        if(!TextUtils.isEmpty(Alipay.getSysid())){
            Map<String,String> extendParams=new HashMap<>();
            extendParams.put("sys_service_provider_id",Alipay.getSysid());
            bizContent.put("extend_params",extendParams);
        }
        return JSON.toJSONString(bizContent);
    }

    /**
     * Joins entries as key=value&, then cuts the trailing & with substring, so a=1&b=2& becomes
     * a=1&b=2. Requires a prior packRequest(), since params is null until then.
     */
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        Iterator<Map.Entry<String,String>> it=params.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,String> entry=it.next();
            sb.append(entry.getKey()+"="+entry.getValue()+"&");
        }
        return sb.substring(0,sb.length()-1);
    }

    /**
     * Setter names differ from the fields they set: code() sets authCode, amount() sets
     * totalAmount, and huaba() sets alipayStoreId.
     */
    public static class Build{

        //Third auth token sign
        private String token;
        //Generate timestamp
        private String timestamp;

        //Order
        private String outTradeNo;

        //To scan the barcode
        private String authCode;

        //About products
        private String subject;

        //Total amount
        private String totalAmount;

        //Alipay store id
        private String alipayStoreId;

        //Shop Code
        private String storeId;

        //Terminal number
        private String terminalId;

        //Operator id
        private String operatorId;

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

        public Build code(String authCode){
            this.authCode=authCode;
            return this;
        }

        public Build subject(String subject){
            this.subject=subject;
            return this;
        }

        public Build amount(String totalAmount){
            this.totalAmount=totalAmount;
            return this;
        }

        public Build huaba(String alipayStoreId){
            this.alipayStoreId=alipayStoreId;
            return this;
        }

        public Build store(String storeId){
            this.storeId=storeId;
            return this;
        }

        public Build terminal(String terminalId){
            this.terminalId=terminalId;
            return this;
        }

        public Build operator(String operatorId){
            this.operatorId=operatorId;
            return this;
        }

        /**
         * Throws a NullPointerException without a message when outTradeNo, authCode, subject or
         * totalAmount is null or empty. For example, amount("") fails here just as leaving the
         * amount unset does. The optional ids are not checked.
         */
        public AlipayPayEntity build(){
            if(TextUtils.isEmpty(outTradeNo)
                    || TextUtils.isEmpty(authCode)
                    || TextUtils.isEmpty(subject)
                    || TextUtils.isEmpty(totalAmount)){
                throw new NullPointerException();
            }
            return new AlipayPayEntity(this);
        }

    }

}
