/*
 * Reads an Alipay gateway JSON response and reports the outcome through OnTradeListener. The
 * nested business object is taken as raw text, flattened into a name-sorted map of string values,
 * and classified by its code and trade_status. Success and pending outcomes must first pass
 * checkSign, which verifies that raw text against the top-level sign.
 */
package org.caldemex.pay.resolve.impl;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.TreeMap;

import org.caldemex.pay.entity.business.Alipay;
import org.caldemex.pay.listener.OnTradeListener;
import org.caldemex.pay.resolve.IResolve;
import org.caldemex.pay.sign.RSAEncrypt;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝响应解析
 */
public class AlipayResolveImpl implements IResolve {

    private static final String SIGN_NAME = "sign";
    private static final String CHARSET = "utf-8";
    /**
     * This names the top-level field whose value is the business object; the signature is checked
     * over that value's text.
     */
    private String key;

    /**
     * These are shared between resolve and checkSign. resolve must store signSrc before checkSign
     * runs, because the check reads the last stored text.
     */
    private String signSrc = "";
    private String sign;

    public AlipayResolveImpl(String key) {
        this.key = key;
    }

    @Override
    public void resolve(String response, OnTradeListener listener) {

        Log.i("response", response);
        //全局业务参数
        Map<String, Object> params = new TreeMap<>();
        try {
            JSONObject jsonObject = new JSONObject(response);

            // If the key is missing, this throws JSONException, which ends in onException.
            signSrc = jsonObject.getString(key);
            Log.i("signSrc", signSrc);

            com.alibaba.fastjson.JSONObject values = JSON.parseObject(signSrc);
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                // Every value is stored as its toString form, so the String casts below hold for
                // any field present.
                params.put(entry.getKey(), entry.getValue().toString());
            }

            String code = (String) params.get("code");
            // Any code other than 10000 ends here without a signature check. 10003 or 20000 gives
            // onUnknown; anything else gives onFail with sub_msg.
            if (!"10000".equals(code)) {
                if ("10003".equals(code) || "20000".equals(code)) {
                    listener.onUnknown();
                } else {
                    String errorMsg = (String) params.get("sub_msg");
                    listener.onFail(errorMsg);
                }

                return;
            }

            String tradeStatus = (String) params.get("trade_status");
            // A response without trade_status is handled like TRADE_SUCCESS.
            if (TextUtils.isEmpty(tradeStatus)) {
                if (checkSign(jsonObject)) {
                    listener.onSuccess(params);
                } else {
                    listener.onFail("签名验证失败");
                }
            } else if ("TRADE_SUCCESS".equals(tradeStatus)) {
                if (checkSign(jsonObject)) {
                    listener.onSuccess(params);
                } else {
                    listener.onFail("签名验证失败");
                }
            } else if ("WAIT_BUYER_PAY".equals(tradeStatus)) {
                if (checkSign(jsonObject)) {
                    listener.onUnknown();
                } else {
                    listener.onFail("签名验证失败");
                }
            } else if ("TRADE_CLOSED".equals(tradeStatus)) {
                // A closed trade is reported without checking the signature.
                listener.onClose();
            } else {
                listener.onFail("交易失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onException(e);
        }
    }

    private boolean checkSign(JSONObject jsonObject) throws JSONException {

        // The signature is verified over the text exactly as received, not over the re-built map,
        // so field order and spacing in the response matter.
        sign = jsonObject.getString(SIGN_NAME);
        return checkSign(signSrc);
    }

    private boolean checkSign(String content) {

        // RSAEncrypt.check receives the content, the stored sign, Alipay's public key and the
        // charset name.
        return RSAEncrypt.check(content, sign, Alipay.getPublicKey(), CHARSET);
    }
}
