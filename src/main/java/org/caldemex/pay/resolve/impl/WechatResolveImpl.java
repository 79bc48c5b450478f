/*
 * Reads a WeChat Pay XML response and reports the outcome through OnTradeListener. The body is
 * parsed into a flat map. Then return_code, result_code and err_code are checked in that order.
 * Only a fully successful result is signature-checked. checkSign rebuilds the signature from the
 * received fields and compares it to the sign field.
 */
package org.caldemex.pay.resolve.impl;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.caldemex.pay.entity.wechat.sign.WechatSign;
import org.caldemex.pay.listener.OnTradeListener;
import org.caldemex.pay.resolve.IResolve;
import org.caldemex.pay.util.XMLUtil;
import org.json.JSONException;
import org.xml.sax.SAXException;

public class WechatResolveImpl implements IResolve {

    @Override
    public void resolve(String response, OnTradeListener listener) {

        Log.i("response", response);
        //全局业务参数
        Map<String, Object> params;
        try {

            // Malformed XML or a parser failure lands in the catch below and is reported through
            // onException.
            params = XMLUtil.getMapFromXML(response);
            String code = (String) params.get("return_code");
            // If return_code is not SUCCESS, the call fails with return_msg and no signature
            // check.
            if ("SUCCESS".equals(code)) {

                String result_code = (String) params.get("result_code");
                if ("SUCCESS".equals(result_code)) {

                    String err_code = (String) params.get("err_code");
                    // This is the only path that checks the signature: both codes are SUCCESS and
                    // err_code is absent or empty.
                    if (TextUtils.isEmpty(err_code)) {
                        if (checkSign(params)) {
                            listener.onSuccess(params);
                        } else {
                            listener.onFail("签名验证失败");
                        }
                    } else if ("USERPAYING".equals(err_code)) {
                        listener.onUnknown();
                    } else {
                        listener.onFail(err_code);
                    }
                } else {
                    String err_code = (String) params.get("err_code");
                    if ("USERPAYING".equals(err_code)) {
                        listener.onUnknown();
                    } else {
                        // err_code is passed as read, so a failed result without that field
                        // reaches onFail with null.
                        listener.onFail(err_code);
                    }
                }
            } else {
                listener.onFail((String) params.get("return_msg"));
            }
        } catch (IOException | ParserConfigurationException | SAXException | JSONException e) {
            e.printStackTrace();
            listener.onException(e);
        }
    }

    /**
     * The fields are re-signed through WechatSign.sign and compared with the received sign; a
     * missing sign compares unequal, giving onFail. For example, {a=1, b="", sign=X} is re-signed
     * as {a=1}.
     */
    private boolean checkSign(Map<String, Object> params) throws JSONException {

        // Every field but sign and the empty ones, in ascending name order, as the gateway signs them.
        Map<String, Object> signed = new TreeMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // The cast requires every parsed value to be a String.
            if (!"sign".equals(entry.getKey()) && !TextUtils.isEmpty((String) entry.getValue())) {
                signed.put(entry.getKey(), entry.getValue());
            }
        }
        return WechatSign.sign(signed).equals(params.get("sign"));
    }
}
