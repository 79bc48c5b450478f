package org.caldemex.pay.resolve.impl;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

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

            params = XMLUtil.getMapFromXML(response);
            String code = (String) params.get("return_code");
            if ("SUCCESS".equals(code)) {

                String result_code = (String) params.get("result_code");
                if ("SUCCESS".equals(result_code)) {

                    String err_code = (String) params.get("err_code");
                    if (TextUtils.isEmpty(err_code)) {
                        listener.onSuccess(params);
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
                        listener.onFail(err_code);
                    }
                }
            } else {
                listener.onFail((String) params.get("return_msg"));
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
            listener.onException(e);
        }
    }

    private boolean checkSign(Map<String, Object> params) throws JSONException {

        return true;
    }
}
