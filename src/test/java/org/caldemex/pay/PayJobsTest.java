/*
 * Runs every Alipay and WeChat job end to end against a local GatewayStandIn server, which
 * remembers trades across calls within a test. setUp creates a merchant key pair, creates the
 * gateway with the merchant's public key and the WeChat key, and points both Alipay and Wechat
 * configuration at it. tearDown closes the gateway. Each request goes through Outcome, which
 * blocks until the listener fires, so every step sees the state the previous step left. That is
 * how a query, cancel or refund can find the payment made just before it. The transport test
 * covers GET, a rejected method, a refused connection and HTTP errors.
 */
package org.caldemex.pay;

import static org.caldemex.pay.Outcome.alipay;
import static org.caldemex.pay.Outcome.wechat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStandIn;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.IllegalFormatFlagsException;

import org.caldemex.pay.entity.alipay.AlipayCancelEntity;
import org.caldemex.pay.entity.alipay.AlipayPayEntity;
import org.caldemex.pay.entity.alipay.AlipayRefundEntity;
import org.caldemex.pay.entity.alipay.AlipayRefundSearchEntity;
import org.caldemex.pay.entity.alipay.AlipaySearchEntity;
import org.caldemex.pay.entity.business.Alipay;
import org.caldemex.pay.entity.business.Wechat;
import org.caldemex.pay.entity.wechat.WechatCancelEntity;
import org.caldemex.pay.entity.wechat.WechatPayEntity;
import org.caldemex.pay.entity.wechat.WechatQueryEntity;
import org.caldemex.pay.entity.wechat.WechatRefundEntity;
import org.caldemex.pay.http.build.Build;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job end to end: entity, Build, executor, HTTP, the gateways' stand-in, callback, resolver, listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    /**
     * Reply node names that AlipayResolveImpl reads for pay replies and for query replies.
     */
    private static final String PAY = "alipay_trade_pay_response";
    private static final String QUERY = "alipay_trade_query_response";

    /**
     * Index 0 is the private key that signs requests. Index 1 is the public key the gateway checks
     * them with.
     */
    private String[] merchant;
    private GatewayStandIn gateway;
    private String alipayUrl;

    @Before
    public void setUp() throws Exception {
        merchant = Outcome.keys();
        gateway = new GatewayStandIn(merchant[1], "wechat-key");
        alipayUrl = gateway.url() + GatewayStandIn.ALIPAY_PATH;
        // The gateway's public key lets replies be verified. The fourth argument makes requests
        // carry extend_params.
        Alipay.init("2021000000000001", merchant[0], gateway.publicKey(), "2088000000000001");
        // The four-argument form, so WeChat requests carry sub_mch_id 1900000002.
        Wechat.init("wx01", "1900000001", "1900000002", "wechat-key");
    }

    @After
    public void tearDown() {
        gateway.close();
    }

    private Outcome pay(String order, String amount) throws Exception {
        // Every optional field is filled so the full pay request is exercised. The amount string
        // comes back as total_amount, which alipayPay checks.
        return alipay("post", alipayUrl, new AlipayPayEntity.Build().order(order).code("2800001")
                .subject("Coffee").amount(amount).token("tok").time("2026-12-16 10:00:00")
                .store("S1").terminal("T1").operator("O1").build(), PAY);
    }

    private Outcome query(String type, String order) throws Exception {
        // type selects the HTTP method, either post or get.
        return alipay(type, alipayUrl, new AlipaySearchEntity.Build().order(order).build(), QUERY);
    }

    private Outcome wechatPay(String order, String fee) throws Exception {
        // WeChat fees are sent as whole-number strings such as 1500, not as decimal amounts.
        return wechat(gateway.url() + "/pay/micropay",
                new WechatPayEntity.Build().body("Cake").order(order).amount(fee).code("1345001").build());
    }

    private Outcome wechatQuery(String order) throws Exception {
        return wechat(gateway.url() + "/pay/orderquery", new WechatQueryEntity.Build().order(order).build());
    }

    @Test
    public void alipayPay() throws Exception {
        Outcome paid = pay("A1", "12.00");
        assertEquals("onSuccess", paid.call);
        assertEquals("A1", paid.resp.get("out_trade_no"));
        assertEquals("12.00", paid.resp.get("total_amount"));
        assertNotNull(paid.resp.get("trade_no"));
    }

    @Test
    public void alipayQuery() throws Exception {
        // The query finds A1 only because the pay before it recorded the trade at the gateway.
        pay("A1", "12.00");
        Outcome found = query("post", "A1");
        assertEquals("onSuccess", found.call);
        assertEquals("TRADE_SUCCESS", found.resp.get("trade_status"));
        // An unknown order ends in onFail, with the gateway's sub_msg as the reason.
        Outcome missing = query("post", "nope");
        assertEquals("onFail", missing.call);
        assertEquals("交易不存在", missing.reason);
    }

    @Test
    public void alipayCancelClosesTheTrade() throws Exception {
        pay("A1", "12.00");
        Outcome cancelled = alipay("post", alipayUrl, new AlipayCancelEntity.Build().order("A1").build(),
                "alipay_trade_cancel_response");
        assertEquals("onSuccess", cancelled.call);
        assertEquals("A1", cancelled.resp.get("out_trade_no"));
        // After the cancel, the query reports a closed trade, which the resolver reports through
        // onClose.
        assertEquals("onClose", query("post", "A1").call);
    }

    @Test
    public void alipayRefundAndRefundQuery() throws Exception {
        // With 10.00 paid and 4.00 refunded, 6.00 remains, so the later request for 7.00 exceeds
        // the balance and fails.
        pay("A1", "10.00");
        Outcome refunded = alipay("post", alipayUrl, new AlipayRefundEntity.Build().order("A1").refund("4.00").build(),
                "alipay_trade_refund_response");
        assertEquals("onSuccess", refunded.call);
        assertEquals("4.00", refunded.resp.get("refund_fee"));
        Outcome tooMuch = alipay("post", alipayUrl, new AlipayRefundEntity.Build().order("A1").refund("7.00").build(),
                "alipay_trade_refund_response");
        assertEquals("onFail", tooMuch.call);
        Outcome asked = alipay("post", alipayUrl, new AlipayRefundSearchEntity.Build().order("A1").build(),
                "alipay_trade_fastpay_refund_query_response");
        assertEquals("onSuccess", asked.call);
        // The refund query reports only the 4.00 that succeeded; the rejected 7.00 was never
        // added.
        assertEquals("4.00", asked.resp.get("refund_amount"));
    }

    @Test
    public void alipayRsa2PayAndQuery() throws Exception {
        // RSA2 entities carry their own appid and key. Their replies still go through
        // AlipayResolveImpl, which uses the gateway key configured in setUp.
        Outcome paid = alipay("post", alipayUrl, new org.caldemex.pay.entity.AlipayPayEntity.Build()
                .appid("2021000000000001").key(merchant[0]).order("A2").code("2800002")
                .subject("Tea").amount("8.50").build(), PAY);
        assertEquals("onSuccess", paid.call);
        assertEquals("8.50", paid.resp.get("total_amount"));
        Outcome found = alipay("post", alipayUrl, new org.caldemex.pay.entity.AlipaySearchEntity.Build()
                .appid("2021000000000001").key(merchant[0]).order("A2").build(), QUERY);
        assertEquals("onSuccess", found.call);
        assertEquals("TRADE_SUCCESS", found.resp.get("trade_status"));
    }

    @Test
    public void alipayRequestSignedWithAnotherKeyFails() throws Exception {
        // This re-init swaps in an unrelated private key. The gateway, which holds merchant[1],
        // rejects the signature, and its message becomes the reason.
        Alipay.init("2021000000000001", Outcome.keys()[0], gateway.publicKey(), null);
        Outcome paid = pay("A1", "1.00");
        assertEquals("onFail", paid.call);
        assertEquals("验签出错", paid.reason);
    }

    @Test
    public void wechatPayAndQuery() throws Exception {
        Outcome paid = wechatPay("W1", "1500");
        assertEquals("onSuccess", paid.call);
        assertEquals("W1", paid.resp.get("out_trade_no"));
        assertEquals("1500", paid.resp.get("total_fee"));
        assertNotNull(paid.resp.get("transaction_id"));
        Outcome found = wechatQuery("W1");
        assertEquals("onSuccess", found.call);
        assertEquals("SUCCESS", found.resp.get("trade_state"));
        // A missing WeChat order fails with its err_code as the reason.
        assertEquals("ORDERNOTEXIST", wechatQuery("W2").reason);
    }

    @Test
    public void wechatCancelRevokesTheOrder() throws Exception {
        wechatPay("W1", "1500");
        Outcome cancelled = wechat(gateway.url() + "/secapi/pay/reverse", new WechatCancelEntity.Build().order("W1").build());
        assertEquals("onSuccess", cancelled.call);
        assertEquals("REVOKED", wechatQuery("W1").resp.get("trade_state"));
    }

    @Test
    public void wechatRefund() throws Exception {
        wechatPay("W1", "1500");
        String url = gateway.url() + "/secapi/pay/refund";
        Outcome refunded = wechat(url, new WechatRefundEntity.Build()
                .order("W1").refundNo("R1").amount("1500").refundFee("500").build());
        assertEquals("onSuccess", refunded.call);
        assertEquals("500", refunded.resp.get("refund_fee"));
        assertEquals("REFUND", wechatQuery("W1").resp.get("trade_state"));
        Outcome tooMuch = wechat(url, new WechatRefundEntity.Build()
                .order("W1").refundNo("R2").amount("1500").refundFee("1001").build());
        assertEquals("onFail", tooMuch.call);
        assertEquals("INVALID_REQUEST", tooMuch.reason);
    }

    @Test
    public void wechatRequestWithAnotherKeyFails() throws Exception {
        // Three-argument init with a key the gateway does not share. The gateway's sign check
        // fails, and its return_msg becomes the reason.
        Wechat.init("wx01", "1900000001", "other-key");
        Outcome paid = wechatPay("W1", "100");
        assertEquals("onFail", paid.call);
        assertEquals("签名错误", paid.reason);
    }

    @Test
    public void transport() throws Exception {
        pay("A1", "3.00");
        // GET sends the same request in the query string and gets the same answer.
        Outcome byGet = query("get", "A1");
        assertEquals("onSuccess", byGet.call);
        assertEquals("3.00", byGet.resp.get("total_amount"));

        try {
            // Build rejects the put method when build is called, before any request is sent.
            new Build("put").url(alipayUrl).build();
            throw new AssertionError("put was accepted");
        } catch (IllegalFormatFlagsException expected) {
        }

        int port;
        // Binding port 0 and then closing the socket leaves a port that was just free, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Outcome refused = alipay("post", "http://127.0.0.1:" + port + GatewayStandIn.ALIPAY_PATH,
                new AlipaySearchEntity.Build().order("A1").build(), QUERY);
        // Connection errors reach onException with the original ConnectException, not a wrapper.
        assertEquals("onException", refused.call);
        assertTrue(refused.error instanceof ConnectException);

        // An HTTP 404 also goes to onException, with the status code in the message.
        Outcome notFound = wechat(gateway.url() + "/nowhere", new WechatQueryEntity.Build().order("W1").build());
        assertEquals("onException", notFound.call);
        assertTrue(notFound.error.getMessage().contains("404"));

        // A one-element array lets the handler lambda record the method and the query the server
        // received.
        String[] asked = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery();
            // Answers 404 with no body, since only the request is inspected. The outcome here is
            // onException and is not checked.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // The space and the # in the order would break a raw query string, so the request must
        // encode them.
        WechatQueryEntity xmlByGet = new WechatQueryEntity.Build().order("W1 #2").build();
        wechat("get", "http://127.0.0.1:" + server.getAddress().getPort() + "/pay/orderquery", xmlByGet);
        // stop(0) shuts the server down without a grace period. asked[0] is already set, because
        // wechat waited for the listener call that follows the reply.
        server.stop(0);
        // getQuery returns the decoded query, so equality shows the entity's whole string form
        // arrived intact.
        assertEquals("GET " + xmlByGet, asked[0]);
    }
}
