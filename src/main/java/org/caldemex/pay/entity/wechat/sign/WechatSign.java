/*
 * Computes the WeChat Pay MD5 signature: joins the entries as key=value& in the map's iteration
 * order, appends key= and the stored Wechat key, then hashes and upper-cases the result.
 */
package org.caldemex.pay.entity.wechat.sign;

import java.util.Map;

import org.caldemex.pay.entity.business.Wechat;
import org.caldemex.pay.sign.MD5Encrypt;

public class WechatSign {

    /**
     * 生成签名
     *
     * @param params 请求参数
     * @return 签名结果
     */
    public static String sign(Map<String, Object> params) {
        if (params == null) {
            throw new NullPointerException();
        }
        StringBuilder src = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // The callers pass a TreeMap, which gives ascending key order. A null value is
            // concatenated as the text null and still included.
            src.append(entry.getKey() + "=" + entry.getValue() + "&");
        }
        src.append("key=" + Wechat.getKey());
        // md5 生成
        return MD5Encrypt.encrypt(src.toString()).toUpperCase();
    }

}
