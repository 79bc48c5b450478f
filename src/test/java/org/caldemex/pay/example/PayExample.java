/*
 * Runs each Alipay and WeChat Pay request once against a local HTTP gateway and prints every
 * Outcome. The gateway is built from the merchant's public key and the WeChat key. Alipay and
 * Wechat are then initialised with the matching secrets and with the gateway's own reply key. The
 * calls run in a fixed order: each pay creates the trade that the later query, refund and cancel
 * calls of that provider look up by order number. Moving a pay after those calls makes them answer
 * that the trade does not exist. Closing the gateway in try-with-resources stops its server.
 */
package org.caldemex.pay.example;

import static org.caldemex.pay.Outcome.alipay;
import static org.caldemex.pay.Outcome.wechat;

import gateway.GatewayStandIn;

import org.caldemex.pay.Outcome;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calling app's part, against the gateways' stand-in: every request once, each outcome printed.
 * Run it with: mvn -B test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void run() throws Exception {
        String[] merchant = Outcome.keys();
        // The gateway reads merchant[1] as the merchant's Base64 X.509 public key, while
        // merchant[0] goes to Alipay.init and to key(). Alipay requests pass the gateway's
        // signature check only if merchant[0] signs for that public key.
        try (GatewayStandIn gateway = new GatewayStandIn(merchant[1], "wechat-key")) {
            String alipayUrl = gateway.url() + GatewayStandIn.ALIPAY_PATH;
            // The gateway makes a new RSA key pair on every run, so its public key has to be
            // fetched here rather than fixed.
            Alipay.init("2021000000000001", merchant[0], gateway.publicKey(), "2088000000000001");
            // Must equal the key given to the gateway, which rebuilds every WeChat MD5 signature
            // with it and answers FAIL on a mismatch.
            Wechat.init("wx0000000000000001", "1900000001", "wechat-key");

            print("Alipay pay (RSA)", alipay("post", alipayUrl, new AlipayPayEntity.Build()
                    .order("A1").code("280000000000000001").subject("Coffee").amount("12.00")
                    .store("S1").terminal("T1").operator("O1").build(), "alipay_trade_pay_response"));
            print("Alipay query", alipay("post", alipayUrl,
                    new AlipaySearchEntity.Build().order("A1").build(), "alipay_trade_query_response"));
            // Amounts are in yuan: refunding 2.00 of the 12.00 paid leaves 10.00, so the trade
            // stays open until the cancel below closes it, and the later query by GET then reports
            // TRADE_CLOSED.
            print("Alipay refund", alipay("post", alipayUrl, new AlipayRefundEntity.Build()
                    .order("A1").refund("2.00").build(), "alipay_trade_refund_response"));
            print("Alipay refund query", alipay("post", alipayUrl, new AlipayRefundSearchEntity.Build()
                    .order("A1").build(), "alipay_trade_fastpay_refund_query_response"));
            print("Alipay cancel", alipay("post", alipayUrl,
                    new AlipayCancelEntity.Build().order("A1").build(), "alipay_trade_cancel_response"));
            print("Alipay query by GET", alipay("get", alipayUrl,
                    new AlipaySearchEntity.Build().order("A1").build(), "alipay_trade_query_response"));

            print("Alipay pay (RSA2)", alipay("post", alipayUrl, new org.caldemex.pay.entity.AlipayPayEntity.Build()
                    .appid("2021000000000001").key(merchant[0]).order("A2").code("280000000000000002")
                    .subject("Tea").amount("8.50").build(), "alipay_trade_pay_response"));
            print("Alipay query (RSA2)", alipay("post", alipayUrl, new org.caldemex.pay.entity.AlipaySearchEntity.Build()
                    .appid("2021000000000001").key(merchant[0]).order("A2").build(), "alipay_trade_query_response"));

            String micropay = gateway.url() + "/pay/micropay";
            print("WeChat pay", wechat(micropay, new WechatPayEntity.Build()
                    .body("Cake").order("W1").amount("1500").code("134500000000000001").build()));
            print("WeChat query", wechat(gateway.url() + "/pay/orderquery",
                    new WechatQueryEntity.Build().order("W1").build()));
            // The stated total must equal the 1500 fen paid, and the fee of 500 must not exceed
            // the unrefunded rest, or the gateway answers INVALID_REQUEST.
            print("WeChat refund", wechat(gateway.url() + "/secapi/pay/refund", new WechatRefundEntity.Build()
                    .order("W1").refundNo("R1").amount("1500").refundFee("500").build()));
            print("WeChat cancel", wechat(gateway.url() + "/secapi/pay/reverse",
                    new WechatCancelEntity.Build().order("W1").build()));
        }
    }

    private static void print(String request, Outcome outcome) {
        System.out.println(request + ": " + outcome);
    }
}
