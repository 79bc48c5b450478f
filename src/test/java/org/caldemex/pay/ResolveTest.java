/*
 * Feeds hand-written gateway replies straight into AlipayResolveImpl and WechatResolveImpl, with
 * no HTTP involved, and checks which listener method each reply triggers. Each Alipay reply is a
 * JSON node plus a sign over that node's exact text, made with whichever private key the test
 * chooses. Alipay.init holds only the gateway public key that the resolver verifies with. The
 * tests pin down how codes, trade statuses, err_code values and signatures map to onSuccess,
 * onFail, onUnknown, onClose and onException.
 */
package org.caldemex.pay;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.caldemex.pay.entity.business.Alipay;
import org.caldemex.pay.entity.business.Wechat;
import org.caldemex.pay.entity.wechat.sign.WechatSign;
import org.caldemex.pay.resolve.impl.AlipayResolveImpl;
import org.caldemex.pay.resolve.impl.WechatResolveImpl;
import org.caldemex.pay.sign.RSAEncrypt;
import org.caldemex.pay.util.XMLUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResolveTest {

    /**
     * Node name given to the resolver. Replies place their fields under it.
     */
    private static final String NODE = "alipay_trade_query_response";

    private String[] gatewayKeys;

    @Before
    public void setUp() throws Exception {
        gatewayKeys = Outcome.keys();
        // Only the public key is configured, because resolving only verifies and never signs as
        // the merchant.
        Alipay.init("2021000000000001", null, gatewayKeys[1], null);
    }

    /**
     * Resolves a raw reply and waits for its single listener call.
     */
    private static Outcome alipay(String response) throws Exception {
        Outcome outcome = new Outcome();
        new AlipayResolveImpl(NODE).resolve(response, outcome);
        return outcome.await();
    }

    /** A reply whose node holds the pairs given, signed with the private key given. */
    private static Outcome alipay(String privateKey, String... pairs) throws Exception {
        // Builds {"k1":"v1",...} from alternating name and value arguments, so the count must be
        // even. Values are not escaped and must not contain quotes.
        StringBuilder node = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            node.append(i > 0 ? "," : "").append('"').append(pairs[i]).append("\":\"").append(pairs[i + 1]).append('"');
        }
        String text = node.append('}').toString();
        // The sign is SHA1withRSA over the node text exactly as written here, encoded as utf-8.
        return alipay("{\"" + NODE + "\":" + text + ",\"sign\":\"" + RSAEncrypt.sign(text, privateKey, "utf-8") + "\"}");
    }

    private static Outcome wechat(String response) throws Exception {
        Outcome outcome = new Outcome();
        new WechatResolveImpl().resolve(response, outcome);
        return outcome.await();
    }

    @Test
    public void alipayCodes() throws Exception {
        // Codes 10003 and 20000 give onUnknown whatever msg says.
        assertEquals("onUnknown", alipay(gatewayKeys[0], "code", "10003", "msg", "wait").call);
        assertEquals("onUnknown", alipay(gatewayKeys[0], "code", "20000", "msg", "Service Unavailable").call);
        // Code 40004 gives onFail, with sub_msg rather than sub_code as the reason.
        Outcome failed = alipay(gatewayKeys[0], "code", "40004", "sub_code", "ACQ.TRADE_NOT_EXIST", "sub_msg", "交易不存在");
        assertEquals("onFail", failed.call);
        assertEquals("交易不存在", failed.reason);
    }

    @Test
    public void alipayTradeStatus() throws Exception {
        String key = gatewayKeys[0];
        // A 10000 reply with no trade_status, such as a refund reply, counts as success.
        assertEquals("onSuccess", alipay(key, "code", "10000", "refund_fee", "1.00").call);
        assertEquals("onSuccess", alipay(key, "code", "10000", "trade_status", "TRADE_SUCCESS").call);
        // With code 10000, the status decides the result: WAIT_BUYER_PAY gives onUnknown,
        // TRADE_CLOSED gives onClose, and TRADE_SUCCESS gives onSuccess.
        assertEquals("onUnknown", alipay(key, "code", "10000", "trade_status", "WAIT_BUYER_PAY").call);
        assertEquals("onClose", alipay(key, "code", "10000", "trade_status", "TRADE_CLOSED").call);
        // TRADE_FINISHED is reported as a failure with the fixed reason 交易失败.
        Outcome finished = alipay(key, "code", "10000", "trade_status", "TRADE_FINISHED");
        assertEquals("onFail", finished.call);
        assertEquals("交易失败", finished.reason);
    }

    @Test
    public void alipayReplySignedWithAnotherKeyFails() throws Exception {
        String other = Outcome.keys()[0];
        // Replies signed with an unrelated key fail verification whatever they say, so even a
        // waiting trade gets reason 签名验证失败.
        assertEquals("签名验证失败", alipay(other, "code", "10000", "refund_fee", "1.00").reason);
        assertEquals("签名验证失败", alipay(other, "code", "10000", "trade_status", "TRADE_SUCCESS").reason);
        assertEquals("签名验证失败", alipay(other, "code", "10000", "trade_status", "WAIT_BUYER_PAY").reason);
    }

    @Test
    public void alipayUnreadableReply() throws Exception {
        // Text that is not JSON, and JSON that lacks the expected node, both end in onException.
        assertEquals("onException", alipay("<html>busy</html>").call);
        assertEquals("onException", alipay("{\"error_response\":{\"code\":\"40002\"}}").call);
    }

    @Test
    public void wechatCodes() throws Exception {
        // return_code FAIL gives onFail with return_msg as the reason. These replies carry no sign
        // at all.
        Outcome refused = wechat("<xml><return_code>FAIL</return_code><return_msg>签名错误</return_msg></xml>");
        assertEquals("onFail", refused.call);
        assertEquals("签名错误", refused.reason);
        // USERPAYING gives onUnknown whether result_code is SUCCESS or FAIL, so err_code matters
        // even on SUCCESS.
        assertEquals("onUnknown", wechat("<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code>"
                + "<err_code>USERPAYING</err_code></xml>").call);
        assertEquals("onUnknown", wechat("<xml><return_code>SUCCESS</return_code><result_code>FAIL</result_code>"
                + "<err_code>USERPAYING</err_code></xml>").call);
        // Any other err_code becomes the failure reason, again regardless of result_code.
        assertEquals("SYSTEMERROR", wechat("<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code>"
                + "<err_code>SYSTEMERROR</err_code></xml>").reason);
        assertEquals("AUTHCODEEXPIRE", wechat("<xml><return_code>SUCCESS</return_code><result_code>FAIL</result_code>"
                + "<err_code>AUTHCODEEXPIRE</err_code></xml>").reason);
    }

    @Test
    public void wechatReplySignature() throws Exception {
        // The key WechatSign signs with is also the one the resolver verifies with.
        Wechat.init("wx01", "1900000001", "wechat-key");
        // A TreeMap gives the entries a fixed key order.
        Map<String, Object> reply = new TreeMap<>();
        reply.put("return_code", "SUCCESS");
        reply.put("result_code", "SUCCESS");
        reply.put("total_fee", "100");
        // sign is computed before it is added, so it covers only the other three entries.
        reply.put("sign", WechatSign.sign(reply));
        assertEquals("onSuccess", wechat(XMLUtil.mapToXml(reply)).call);
        // Changing total_fee after signing makes the stored sign stale, so verification fails.
        reply.put("total_fee", "1");
        assertEquals("签名验证失败", wechat(XMLUtil.mapToXml(reply)).reason);
    }

    @Test
    public void wechatUnreadableReply() throws Exception {
        // Text that is not XML cannot be parsed and is reported through onException.
        assertEquals("onException", wechat("return_code=SUCCESS").call);
    }
}
