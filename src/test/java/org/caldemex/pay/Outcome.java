/*
 * Turns the asynchronous OnTradeListener callbacks into a value a test can wait on and then
 * inspect. The static helpers build a request with Build, execute it with an Alipay or WeChat
 * callback and resolver that report to a new Outcome, and then block in await. Each listener
 * method stores its argument in a public field and records its own name in call before releasing
 * the latch. After await, a test reads call and the matching field. keys supplies fresh RSA key
 * pairs in the Base64 forms the signers accept.
 */
package org.caldemex.pay;

import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.caldemex.pay.entity.base.BaseEntity;
import org.caldemex.pay.http.build.Build;
import org.caldemex.pay.http.callback.AlipayCallback;
import org.caldemex.pay.http.callback.WechatCallback;
import org.caldemex.pay.listener.OnTradeListener;
import org.caldemex.pay.resolve.impl.AlipayResolveImpl;
import org.caldemex.pay.resolve.impl.WechatResolveImpl;

/**
 * A listener that records the one call it hears, and the calling app's way of sending a request.
 */
public class Outcome implements OnTradeListener {

    /**
     * The count is one, so the first listener call releases await. Later calls overwrite the
     * fields but have no further effect on the latch.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Name of the listener method that fired; it stays null until one does.
     */
    public String call;
    public Map<String, Object> resp;
    public String reason;
    public Exception error;

    /** Sends an Alipay request whose reply is the node named key, and waits for its outcome. */
    public static Outcome alipay(String type, String url, BaseEntity<?> entity, String key) throws Exception {
        Outcome outcome = new Outcome();
        // The resolver gets the reply node name to read, and the callback forwards its verdict to
        // this Outcome. await then blocks until that verdict arrives.
        new Build(type).url(url).entity(entity).build()
                .execute(new AlipayCallback(outcome, new AlipayResolveImpl(key)));
        return outcome.await();
    }

    /** Posts a WeChat request and waits for its outcome. */
    public static Outcome wechat(String url, BaseEntity<?> entity) throws Exception {
        return wechat("post", url, entity);
    }

    /** Sends a WeChat request by the type given and waits for its outcome. */
    public static Outcome wechat(String type, String url, BaseEntity<?> entity) throws Exception {
        Outcome outcome = new Outcome();
        new Build(type).url(url).entity(entity).build()
                .execute(new WechatCallback(outcome, new WechatResolveImpl()));
        return outcome.await();
    }

    /** A fresh RSA key pair: {PKCS#8 private key, X.509 public key}, both Base64. */
    public static String[] keys() throws Exception {
        // getEncoded gives PKCS#8 for the private key and X.509 for the public key.
        // java.util.Base64 writes them without line breaks.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        return new String[]{Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()),
                Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())};
    }

    public Outcome await() throws InterruptedException {
        // If no listener method runs within 20 seconds, the test fails instead of hanging.
        assertTrue("no listener call", done.await(20, TimeUnit.SECONDS));
        return this;
    }

    private void heard(String call) {
        // call is set before countDown, and the latch makes everything written before countDown
        // visible to the thread returning from await.
        this.call = call;
        done.countDown();
    }

    @Override
    public void onSuccess(Map<String, Object> resp) {
        this.resp = resp;
        heard("onSuccess");
    }

    @Override
    public void onFail(String reason) {
        this.reason = reason;
        heard("onFail");
    }

    @Override
    public void onUnknown() {
        heard("onUnknown");
    }

    @Override
    public void onException(Exception e) {
        this.error = e;
        heard("onException");
    }

    @Override
    public void onClose() {
        heard("onClose");
    }

    @Override
    public String toString() {
        // Shows call followed by the first non-null of resp, reason and error, for example onFail
        // followed by the reason text.
        return call + (resp != null ? " " + resp : reason != null ? " " + reason : error != null ? " " + error : "");
    }
}
