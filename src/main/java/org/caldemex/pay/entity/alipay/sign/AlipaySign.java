/*
 * Builds a key=value& string from the given parameters and signs it with RSA, using the private
 * key held in Alipay.
 */
package org.caldemex.pay.entity.alipay.sign;

import java.util.Map;

import org.caldemex.pay.entity.business.Alipay;
import org.caldemex.pay.sign.RSAEncrypt;

public class AlipaySign {

    /**
     * 生成签名
     *
     * @param params  请求参数
     * @param charset 签名字符集
     * @return 签名后的字符串
     */
    public static String sign(Map<String, String> params, String charset) {
        if (params == null) {
            throw new NullPointerException();
        }
        StringBuilder src = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            src.append(entry.getKey() + "=" + entry.getValue() + "&");
        }
        // Drops the trailing '&'. Pairs keep the map's own iteration order. An empty map leaves
        // src empty, so substring(0, -1) throws StringIndexOutOfBoundsException.
        String signSrc = src.substring(0, src.length() - 1);
        // 签名
        return RSAEncrypt.sign(signSrc, Alipay.getPrivateKey(), charset);
    }

}
