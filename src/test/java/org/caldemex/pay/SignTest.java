/*
 * Checks entity request signatures with the JDK Signature API instead of RSAEncrypt.check, and
 * also checks the WeChat MD5 sign and the XML round trip. verifies rebuilds the signed string from
 * a packed request and tests it against the public key of the pair that signed it.
 */
package org.caldemex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.caldemex.pay.entity.alipay.AlipayPayEntity;
import org.caldemex.pay.entity.business.Alipay;
import org.caldemex.pay.entity.business.Wechat;
import org.caldemex.pay.entity.wechat.sign.WechatSign;
import org.caldemex.pay.util.XMLUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignTest {

    /** Whether the request's sign verifies over its other parameters, in key order, with the key. */
    private static boolean verifies(Map<String, String> request, String algorithm, String publicKey) throws Exception {
        // Joins every parameter except sign in the map's iteration order. Verification succeeds
        // only if packRequest iterates in the same order that was signed.
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : request.entrySet()) {
            if (!entry.getKey().equals("sign")) {
                // For example, {app_id=x, charset=y, sign=z} gives app_id=x&charset=y.
                content.append(content.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        Signature signature = Signature.getInstance(algorithm);
        signature.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        // The bytes are UTF-8, so the subject 咖啡 checks that non-ASCII text is signed in that
        // encoding.
        signature.update(content.toString().getBytes("UTF-8"));
        return signature.verify(Base64.getDecoder().decode(request.get("sign")));
    }

    @Test
    public void rsaRequestVerifiesWithTheMerchantsPublicKey() throws Exception {
        String[] keys = Outcome.keys();
        // Only the private key is configured. The RSA entity signs with it, and keys[1] verifies.
        Alipay.init("2021000000000001", keys[0], null, null);
        Map<String, String> request = new AlipayPayEntity.Build()
                .order("A1").code("2800001").subject("咖啡").amount("1.00").build().packRequest();
        // RSA entities declare sign_type RSA and verify with SHA1withRSA. RSA2 entities declare
        // RSA2 and verify with SHA256withRSA.
        assertEquals("RSA", request.get("sign_type"));
        assertTrue(verifies(request, "SHA1withRSA", keys[1]));
    }

    @Test
    public void rsa2RequestVerifiesWithTheMerchantsPublicKey() throws Exception {
        String[] keys = Outcome.keys();
        // No Alipay.init is needed here, because the RSA2 entity takes its key from the builder.
        Map<String, String> request = new org.caldemex.pay.entity.AlipaySearchEntity.Build()
                .appid("2021000000000001").key(keys[0]).order("A1").build().packRequest();
        assertEquals("RSA2", request.get("sign_type"));
        assertTrue(verifies(request, "SHA256withRSA", keys[1]));
    }

    @Test
    public void wechatSignIsTheUpperCaseMd5OfTheDocumentedString() {
        Wechat.init("wx01", "1900000001", "k");
        // LinkedHashMap fixes the order as a then b. The Integer 2 checks that non-string values
        // are signed by their text form.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", 2);
        // md5("a=1&b=2&key=k")
        assertEquals("F8F06AFA2E241A36469B9DAC959B3474", WechatSign.sign(params));
    }

    @Test
    public void xmlReadsBackWhatItWrote() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        // Characters that must be escaped should come back unchanged after mapToXml escapes them
        // and the parser unescapes them.
        params.put("body", "Tea & <cake>");
        params.put("total_fee", 100);
        // A null value is written as the text null and read back as that string, not dropped, so
        // the map still has 3 entries.
        params.put("attach", null);
        Map<String, Object> read = XMLUtil.getMapFromXML(XMLUtil.mapToXml(params));
        assertEquals("Tea & <cake>", read.get("body"));
        // Numbers come back as strings, because getMapFromXML keeps only text content.
        assertEquals("100", read.get("total_fee"));
        assertEquals("null", read.get("attach"));
        assertEquals(3, read.size());
    }
}
