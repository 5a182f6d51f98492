/*
 * Drives both payment flows through UnityPlayerActivity and checks the printed messages. WeChat is
 * tested against a local unified-order server with a right and a wrong key. The entry activity's
 * result forwarding is tested by calling it directly. The Alipay order's signature is checked
 * against a newly generated key pair.
 */
package com.welvolio.banpresto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welvolio.banpresto.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wxpay.UnifiedOrderServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends AppTestBase {

    /** Pays through the order-server stand-in, which knows the merchant key key1; gives what the game heard. */
    String weChatPay(String apiKey) throws Exception {
        // The server's app id and merchant id match the config below, and wxOrderUrl sends the
        // order to it rather than to the default address.
        UnifiedOrderServer server = new UnifiedOrderServer("wxA", "m1", "key1");
        try {
            UnityPlayerActivity activity = launch();
            activity.InitXml("<c><wxAppid>wxA</wxAppid><wxMchId>m1</wxMchId><wxApiKey>" + apiKey + "</wxApiKey><wxOrderUrl>"
                    + server.url() + "</wxOrderUrl></c>");
            activity.weiXinPay("wxA", "Gem", "100 gems", "600", "https://example.com/n", "APP", "");
            // The server stops even when an assertion or the wait fails.
            return awaitOutput("WeiXinPayResult");
        } finally {
            server.stop();
        }
    }

    @Test
    public void weChatOrderGetsPrepayIdThenFailsWithoutWeChat() throws Exception {
        String out = weChatPay("key1");
        // The order signed with key1 is accepted. Since no WeChat app is present, sendReq fails
        // and the game gets -3.
        assertTrue(out.contains("微信下单成功 prepay_id:wx"));
        assertTrue(out.contains("AndroidPlatformUtil.WeiXinPayResult: -3"));
    }

    @Test
    public void refusedWeChatOrderReachesTheGame() throws Exception {
        String out = weChatPay("wrong");
        // The server's refusal text appears in the logged failure, and the game gets ERR_COMM, -1.
        assertTrue(out.contains("signature error"));
        assertTrue(out.contains("AndroidPlatformUtil.WeiXinPayResult: -1"));
    }

    @Test
    public void payResultDeliveredToEntryActivityReachesTheGame() {
        // The SDK's handleIntent takes only intents that WeChat sent, so the result is handed on as it would.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = -2;
        entry.onResp(resp);
        // -2 reaches the game unchanged, and isFinishing confirms that onResp closed the activity.
        assertTrue(output().contains("AndroidPlatformUtil.WeiXinPayResult: -2"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aliPayOrderIsSignedAndAnsweredUnpaid() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // getEncoded gives PKCS#8 bytes, which is the form buildOrder expects for aliPrivateKey.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        UnityPlayerActivity activity = launch();
        activity.InitXml("<c><aliPrivateKey>" + Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP) + "</aliPrivateKey></c>");
        activity.aliPay("2021001", "Gem", "100 gems", "6.00", "https://example.com/n", "APP", "s1");
        String out = awaitOutput("AliPayResult");
        // Here PayTask answers 6001 rather than a paid status.
        assertTrue(out.contains("AndroidPlatformUtil.AliPayResult: 6001"));

        // The greedy group stops at the last "&sign=", which works because sign is always the
        // final field.
        Matcher m = Pattern.compile("支付宝订单:(\\S+)&sign=(\\S+)").matcher(out);
        assertTrue(m.find());
        StringBuilder content = new StringBuilder();
        // Decoding each pair rebuilds the raw signed content. URLDecoder turns '+' back into a
        // space, so "100 gems" round-trips; substring(1) then drops the leading '&'.
        for (String pair : m.group(1).split("&")) content.append('&').append(URLDecoder.decode(pair, "UTF-8"));
        assertTrue(content.toString().contains("\"total_amount\":\"6.00\""));
        Signature verifier = Signature.getInstance("SHA256WithRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(content.substring(1).getBytes("UTF-8"));
        // The signature is URL-decoded first and then Base64-decoded, undoing the two encodings
        // applied in buildOrder.
        assertEquals(true, verifier.verify(Base64.decode(URLDecoder.decode(m.group(2), "UTF-8"), Base64.DEFAULT)));
    }
}
