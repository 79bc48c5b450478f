/*
 * Stand-in for the two payment gateways, Alipay's open API gateway and WeChat Pay's merchant API,
 * which can't be reached here. It listens on 127.0.0.1, checks each request's signature and
 * answers from what the request holds, keeping its trades in memory.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GatewayStandIn implements AutoCloseable {

    public static final String ALIPAY_PATH = "/gateway.do";

    /** One trade, at either gateway; amounts in yuan for Alipay, in fen for WeChat. */
    private static class Trade {
        String outTradeNo;
        String tradeNo;
        BigDecimal total;
        BigDecimal refunded = BigDecimal.ZERO;
        String status;
    }

    private final PublicKey merchantKey;
    private final String wechatKey;
    private final KeyPair keyPair;
    private final HttpServer server;
    private final Map<String, Trade> alipayTrades = new HashMap<>();
    private final Map<String, Trade> wechatTrades = new HashMap<>();
    private int serial;

    public GatewayStandIn(String merchantPublicKey, String wechatKey) throws Exception {
        this.merchantKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getMimeDecoder().decode(merchantPublicKey)));
        this.wechatKey = wechatKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The gateway's public key, Base64 X.509, with which the merchant checks replies. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /** http://127.0.0.1:PORT; Alipay's requests go to ALIPAY_PATH, WeChat's to its API paths. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            if (ALIPAY_PATH.equals(path)) {
                String form = "GET".equals(exchange.getRequestMethod())
                        ? exchange.getRequestURI().getRawQuery() : body;
                reply(exchange, 200, "application/json;charset=utf-8", alipay(decodeForm(form)));
            } else if (path.equals("/pay/micropay") || path.equals("/pay/orderquery")
                    || path.equals("/secapi/pay/reverse") || path.equals("/secapi/pay/refund")) {
                reply(exchange, 200, "text/xml;charset=utf-8", wechat(path, parseXml(body)));
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---------------------------------------------------------------- Alipay

    private String alipay(Map<String, String> params) throws Exception {
        String method = params.get("method");
        String algorithm = "RSA2".equals(params.get("sign_type")) ? "SHA256withRSA" : "SHA1withRSA";
        Map<String, String> node;
        if (!verify(params, algorithm)) {
            node = alipayError("40002", "isv.invalid-signature", "验签出错");
        } else {
            node = alipayMethod(method, params.get("biz_content"));
        }
        String text = toJson(node);
        // Replies are always signed SHA1withRSA here, even for RSA2 requests; real Alipay signs
        // its reply with the app's sign type, SHA256withRSA for RSA2.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signature.sign());
        return "{\"" + String.valueOf(method).replace('.', '_') + "_response\":" + text
                + ",\"sign\":\"" + sign + "\"}";
    }

    private boolean verify(Map<String, String> params, String algorithm) {
        try {
            StringBuilder content = signedPairs(params);
            content.setLength(Math.max(0, content.length() - 1));
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(merchantKey);
            signature.update(content.toString().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getMimeDecoder().decode(params.get("sign")));
        } catch (Exception e) {
            return false;
        }
    }

    /** Every parameter but sign, sorted by name, each as name=value&. */
    private static StringBuilder signedPairs(Map<String, String> params) {
        StringBuilder content = new StringBuilder();
        // Empty values are kept in the signed string here, whereas both Alipay and WeChat Pay
        // leave parameters with empty values out of it.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!"sign".equals(entry.getKey())) {
                content.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        return content;
    }

    private Map<String, String> alipayMethod(String method, String biz) {
        String outTradeNo = jsonField(biz, "out_trade_no");
        // Any auth code is paid at once here; real Alipay checks the code and can refuse the
        // payment or report it as waiting for the buyer.
        if ("alipay.trade.pay".equals(method)) {
            Trade trade = new Trade();
            trade.outTradeNo = outTradeNo;
            trade.tradeNo = "2026" + String.format("%012d", ++serial);
            trade.total = new BigDecimal(jsonField(biz, "total_amount"));
            trade.status = "TRADE_SUCCESS";
            alipayTrades.put(outTradeNo, trade);
            alipayTrades.put(trade.tradeNo, trade);
            return alipaySuccess(trade, "total_amount", trade.total.toPlainString());
        }
        Trade trade = alipayTrades.get(outTradeNo != null ? outTradeNo : jsonField(biz, "trade_no"));
        if (trade == null) {
            return alipayError("40004", "ACQ.TRADE_NOT_EXIST", "交易不存在");
        }
        if ("alipay.trade.query".equals(method)) {
            Map<String, String> node = alipaySuccess(trade, "total_amount", trade.total.toPlainString());
            node.put("trade_status", trade.status);
            return node;
        } else if ("alipay.trade.cancel".equals(method)) {
            trade.status = "TRADE_CLOSED";
            trade.refunded = trade.total;
            return alipaySuccess(trade, "action", "close");
        } else if ("alipay.trade.refund".equals(method)) {
            if (!refund(trade, new BigDecimal(jsonField(biz, "refund_amount")))) {
                return alipayError("40004", "ACQ.REFUND_AMT_NOT_EQUAL_TOTAL", "退款金额超限");
            }
            if (trade.refunded.compareTo(trade.total) == 0) {
                trade.status = "TRADE_CLOSED";
            }
            return alipaySuccess(trade, "refund_fee", trade.refunded.toPlainString());
        } else if ("alipay.trade.fastpay.refund.query".equals(method)) {
            return alipaySuccess(trade, "refund_amount", trade.refunded.toPlainString());
        }
        return alipayError("40004", "ACQ.INVALID_METHOD", "不支持的接口");
    }

    private static Map<String, String> alipaySuccess(Trade trade, String name, String value) {
        Map<String, String> node = new LinkedHashMap<>();
        node.put("code", "10000");
        node.put("msg", "Success");
        node.put("out_trade_no", trade.outTradeNo);
        node.put("trade_no", trade.tradeNo);
        node.put(name, value);
        return node;
    }

    private static Map<String, String> alipayError(String code, String subCode, String subMsg) {
        Map<String, String> node = new LinkedHashMap<>();
        node.put("code", code);
        node.put("msg", "Business Failed");
        node.put("sub_code", subCode);
        node.put("sub_msg", subMsg);
        return node;
    }

    /** Adds the amount to what was refunded, if no more than what is left. */
    private static boolean refund(Trade trade, BigDecimal amount) {
        if (amount.signum() <= 0 || trade.refunded.add(amount).compareTo(trade.total) > 0) {
            return false;
        }
        trade.refunded = trade.refunded.add(amount);
        return true;
    }

    private static String toJson(Map<String, String> node) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : node.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":\"")
                    .append(entry.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }

    /** A string field of a flat JSON object, or null. */
    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static Map<String, String> decodeForm(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- WeChat

    private String wechat(String path, Map<String, String> params) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        if (!wechatSign(params).equals(params.get("sign"))) {
            out.put("return_code", "FAIL");
            out.put("return_msg", "签名错误");
            return toXml(out);
        }
        // Real WeChat Pay replies also carry appid, mch_id and nonce_str, which the replies built
        // here leave out.
        out.put("return_code", "SUCCESS");
        out.put("return_msg", "OK");
        String outTradeNo = params.get("out_trade_no");
        Trade trade = wechatTrades.get(outTradeNo);
        String error = null;
        // The buyer's code is never checked and a repeated out_trade_no silently replaces the
        // earlier trade here; real WeChat Pay checks the code and rejects a reused order number.
        if (path.equals("/pay/micropay")) {
            trade = new Trade();
            trade.outTradeNo = outTradeNo;
            trade.tradeNo = "4200" + String.format("%012d", ++serial);
            trade.total = new BigDecimal(params.get("total_fee"));
            trade.status = "SUCCESS";
            wechatTrades.put(outTradeNo, trade);
        } else if (trade == null) {
            error = "ORDERNOTEXIST";
        } else if (path.equals("/secapi/pay/reverse")) {
            trade.status = "REVOKED";
            trade.refunded = trade.total;
        } else if (path.equals("/secapi/pay/refund")) {
            if (new BigDecimal(params.get("total_fee")).compareTo(trade.total) != 0
                    || !refund(trade, new BigDecimal(params.get("refund_fee")))) {
                error = "INVALID_REQUEST";
            } else {
                trade.status = "REFUND";
                out.put("out_refund_no", params.get("out_refund_no"));
                out.put("refund_fee", params.get("refund_fee"));
            }
        }
        if (error != null) {
            out.put("result_code", "FAIL");
            out.put("err_code", error);
            out.put("err_code_des", error.equals("ORDERNOTEXIST") ? "订单不存在" : "请求参数错误");
            out.put("sign", wechatSign(out));
            return toXml(out);
        }
        out.put("result_code", "SUCCESS");
        out.put("out_trade_no", trade.outTradeNo);
        out.put("transaction_id", trade.tradeNo);
        out.put("total_fee", trade.total.toPlainString());
        if (path.equals("/pay/orderquery")) {
            out.put("trade_state", trade.status);
        }
        out.put("sign", wechatSign(out));
        return toXml(out);
    }

    private String wechatSign(Map<String, String> params) throws Exception {
        StringBuilder content = signedPairs(params).append("key=").append(wechatKey);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(content.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, md5));
    }

    private static Map<String, String> parseXml(String xml) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement().getChildNodes();
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                params.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
            }
        }
        return params;
    }

    private static String toXml(Map<String, String> params) {
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            xml.append('<').append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
                    .append("]]></").append(entry.getKey()).append('>');
        }
        return xml.append("</xml>").toString();
    }

    // ---------------------------------------------------------------- HTTP

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
