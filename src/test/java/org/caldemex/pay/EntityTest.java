/*
 * Checks how the Alipay and WeChat entity builders reject missing required fields, and which
 * parameters their packed requests carry. It covers both the RSA entities in entity.alipay and the
 * RSA2 entities in org.caldemex.pay.entity, which take their app id and key from the builder.
 * Results depend on the static configuration from Alipay.init and Wechat.init. setUp resets that
 * configuration before each test, and some tests call init again in the middle to show that
 * packRequest reads the configuration current at that moment.
 */
package org.caldemex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.caldemex.pay.entity.alipay.AlipayCancelEntity;
import org.caldemex.pay.entity.alipay.AlipayPayEntity;
import org.caldemex.pay.entity.alipay.AlipayRefundSearchEntity;
import org.caldemex.pay.entity.alipay.AlipaySearchEntity;
import org.caldemex.pay.entity.base.BaseEntity;
import org.caldemex.pay.entity.business.Alipay;
import org.caldemex.pay.entity.business.Wechat;
import org.caldemex.pay.entity.wechat.WechatCancelEntity;
import org.caldemex.pay.entity.wechat.WechatPayEntity;
import org.caldemex.pay.entity.wechat.WechatQueryEntity;
import org.caldemex.pay.entity.wechat.WechatRefundEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityTest {

    /**
     * Base64 PKCS#8 private key. It is configured for the RSA entities and also handed to RSA2
     * builders that must really sign.
     */
    private String privateKey;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh 2048-bit pair. Only the private half is used, because nothing
        // here verifies a signature.
        privateKey = Outcome.keys()[0];
        // The null third and fourth arguments leave the gateway public key and the sys service id
        // unset, so extend_params stays absent until a test calls init again.
        Alipay.init("2021000000000001", privateKey, null, null);
    }

    /**
     * Passes only when the build throws NullPointerException. Any other exception propagates and
     * fails the test, and a build that completes reaches fail, whose AssertionError the catch does
     * not swallow.
     */
    private static void assertRejected(Runnable build) {
        try {
            build.run();
            fail("built without a required field");
        } catch (NullPointerException expected) {
        }
    }

    /**
     * packRequest is cast to a Map, and its biz_content value, a JSON string, is parsed so the
     * tests can count and read the business fields.
     */
    private static JSONObject biz(BaseEntity<?> entity) {
        return JSON.parseObject(((java.util.Map<?, ?>) entity.packRequest()).get("biz_content").toString());
    }

    @Test
    public void rsaBuildersRequireTheirFields() {
        // Each line omits or blanks exactly one of order, code, subject and amount. An empty order
        // is rejected just like an absent one.
        assertRejected(() -> new AlipayPayEntity.Build().code("c").subject("s").amount("1").build());
        assertRejected(() -> new AlipayPayEntity.Build().order("").code("c").subject("s").amount("1").build());
        assertRejected(() -> new AlipayPayEntity.Build().order("o").subject("s").amount("1").build());
        assertRejected(() -> new AlipayPayEntity.Build().order("o").code("c").amount("1").build());
        assertRejected(() -> new AlipayPayEntity.Build().order("o").code("c").subject("s").build());
        // A search with an empty order is rejected, and a refund search with no fields set at all
        // is rejected too.
        assertRejected(() -> new AlipaySearchEntity.Build().order("").build());
        assertRejected(() -> new AlipayRefundSearchEntity.Build().build());
    }

    @Test
    public void rsa2BuildersRequireTheirFields() {
        // One builder is reused throughout. Each step breaks a single field, expects the
        // rejection, then restores that field, so every later step fails only because of its own
        // field.
        org.caldemex.pay.entity.AlipayPayEntity.Build pay = new org.caldemex.pay.entity.AlipayPayEntity.Build()
                .appid("app").key("key").order("o").code("c").subject("s").amount("1");
        assertRejected(() -> pay.appid("").build());
        pay.appid("app");
        assertRejected(() -> pay.key(null).build());
        pay.key("key");
        assertRejected(() -> pay.order(null).build());
        pay.order("o");
        assertRejected(() -> pay.code(null).build());
        pay.code("c");
        assertRejected(() -> pay.subject(null).build());
        pay.subject("s");
        assertRejected(() -> pay.amount("").build());
        // A search needs appid, key and order, and each of these lines leaves one out.
        assertRejected(() -> new org.caldemex.pay.entity.AlipaySearchEntity.Build().key("key").order("o").build());
        assertRejected(() -> new org.caldemex.pay.entity.AlipaySearchEntity.Build().appid("app").order("o").build());
        assertRejected(() -> new org.caldemex.pay.entity.AlipaySearchEntity.Build().appid("app").key("key").build());
    }

    @Test
    public void optionalFieldsOnlyWhenGiven() {
        // Empty and null optional values are dropped rather than sent as blanks, so biz_content
        // has only 5 entries, the same count as with no optional values.
        JSONObject bare = biz(new AlipayPayEntity.Build().order("o").code("c").subject("s").amount("1")
                .huaba("").store("").terminal(null).build());
        assertEquals(5, bare.size());
        JSONObject full = biz(new AlipayPayEntity.Build().order("o").code("c").subject("s").amount("1")
                .huaba("H").store("S").terminal("T").operator("O").build());
        // huaba fills alipay_store_id, which is separate from store, which fills store_id.
        assertEquals("H", full.get("alipay_store_id"));
        assertEquals("S", full.get("store_id"));
        assertEquals("T", full.get("terminal_id"));
        assertEquals("O", full.get("operator_id"));

        org.caldemex.pay.entity.AlipayPayEntity.Build rsa2 = new org.caldemex.pay.entity.AlipayPayEntity.Build()
                .appid("app").key(privateKey).order("o").code("c").subject("s").amount("1");
        // On the RSA2 builder an empty store also adds nothing, so 5 entries remain.
        assertEquals(5, biz(rsa2.store("").build()).size());
        // The same builder is extended with four optional values, so 5 plus 4 gives 9 entries.
        JSONObject rsa2Full = biz(rsa2.huaba("H").store("S").terminal("T").operator("O").build());
        assertEquals(9, rsa2Full.size());

        // A cancel built with an empty order and no trade number still builds, and its biz_content
        // is empty. tradeNo alone is enough to produce trade_no.
        assertEquals(0, biz(new AlipayCancelEntity.Build().order("").build()).size());
        assertEquals("N", biz(new AlipayCancelEntity.Build().tradeNo("N").build()).get("trade_no"));
    }

    @Test
    public void extendParamsOnlyWithASysid() {
        // The entity is built once and packed twice. extend_params is therefore decided by
        // packRequest from the current Alipay configuration, not at build time.
        AlipayPayEntity pay = new AlipayPayEntity.Build().order("o").code("c").subject("s").amount("1").build();
        assertFalse(biz(pay).containsKey("extend_params"));
        // A fourth init argument becomes sys_service_provider_id inside extend_params.
        Alipay.init("2021000000000001", privateKey, null, "2088000000000001");
        assertEquals("2088000000000001",
                biz(pay).getJSONObject("extend_params").getString("sys_service_provider_id"));
    }

    @Test
    public void subMerchantOnlyWhenConfigured() {
        // All four WeChat entities are built before any init in the loop, yet each pack reflects
        // the init called just before it.
        BaseEntity<?>[] entities = {new WechatPayEntity.Build().order("W1").build(),
                new WechatQueryEntity.Build().order("W1").build(), new WechatCancelEntity.Build().order("W1").build(),
                new WechatRefundEntity.Build().order("W1").build()};
        for (BaseEntity<?> entity : entities) {
            // The three-argument init has no sub merchant, so no sub_mch_id is written. The
            // four-argument form puts its third value into sub_mch_id.
            Wechat.init("wx01", "1900000001", "key");
            assertFalse(entity.packRequest().toString().contains("sub_mch_id"));
            Wechat.init("wx01", "1900000001", "1900000002", "key");
            // For WeChat entities, the string form of packRequest contains the XML elements, so
            // the element can be matched as literal text.
            assertTrue(entity.packRequest().toString().contains("<sub_mch_id>1900000002</sub_mch_id>"));
        }
    }
}
