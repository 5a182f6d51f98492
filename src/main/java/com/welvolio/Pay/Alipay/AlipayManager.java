/*
 * Builds a signed Alipay app-pay order on a worker thread, hands it to the SDK's PayTask, and
 * sends the returned status to the game. buildOrder puts the request fields in key order. It joins
 * them once raw, and that string is signed with SHA-256 with RSA. It joins them again URL-encoded
 * to form the order string, and the encoded signature is appended to it.
 * UnityPlayerActivity.configMap must already hold aliPrivateKey when pay runs.
 */
package com.welvolio.Pay.Alipay;

import android.app.Activity;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;
import com.welvolio.banpresto.UnityPlayerActivity;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Alipay app pay: builds the order string, signs it RSA2 with configMap's aliPrivateKey, and hands it
 * to PayTask. The resultStatus goes to the game as AliPayResult.
 */
public class AlipayManager {
    final Activity activity;

    public AlipayManager(Activity activity) {
        this.activity = activity;
    }

    public void pay(final String appid, final String name, final String body, final String price, final String notifyUrl,
                    final String trade_type, final String store_id) {
        // payV2 blocks until the payment ends, so each call gets its own thread. Two quick calls
        // run two payments at once.
        new Thread(new Runnable() { public void run() {
            String status;
            try {
                String orderInfo = buildOrder(appid, name, body, price, notifyUrl, store_id);
                System.out.println("支付宝订单:" + orderInfo);
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                System.out.println("支付宝支付结果:" + result);
                status = result.get("resultStatus");
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure (bad key, bad Base64, SDK exception) is reported as 4000, so the
                // game gets one AliPayResult per pay call.
                status = "4000";
            }
            UnityPlayer.UnitySendMessage("AndroidPlatformUtil", "AliPayResult", status);
        }}).start();
    }

    static String buildOrder(String appid, String name, String body, String price, String notifyUrl, String store_id) throws Exception {
        JSONObject biz = new JSONObject();
        biz.put("subject", name);
        biz.put("body", body);
        biz.put("total_amount", price);
        // The 17-digit millisecond stamp is followed by an unpadded random 0 to 999, so the number
        // is 18 to 20 digits long.
        biz.put("out_trade_no", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + (int) (Math.random() * 1000));
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        biz.put("store_id", store_id);
        // A TreeMap keeps the keys sorted (app_id, biz_content, charset, method, notify_url,
        // sign_type, timestamp, version), so the signed content and the order list the fields in
        // the same order.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("app_id", appid);
        params.put("method", "alipay.trade.app.pay");
        params.put("charset", "utf-8");
        params.put("sign_type", "RSA2");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        params.put("version", "1.0");
        params.put("notify_url", notifyUrl);
        params.put("biz_content", biz.toString());
        StringBuilder content = new StringBuilder();
        StringBuilder order = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // The signature covers the raw values, while the order carries them URL-encoded. The
            // two strings differ only in that encoding.
            content.append(e.getKey()).append('=').append(e.getValue()).append('&');
            order.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        // Only the signed content loses its trailing '&'. The order keeps its '&' so that "sign="
        // can follow it directly.
        content.setLength(content.length() - 1);
        Signature signature = Signature.getInstance("SHA256WithRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(UnityPlayerActivity.configMap.get("aliPrivateKey"), Base64.DEFAULT))));
        signature.update(content.toString().getBytes("UTF-8"));
        // NO_WRAP keeps the signature on one line. It is still URL-encoded below, because Base64
        // can contain '+', '/' and '='.
        String sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        return order.append("sign=").append(URLEncoder.encode(sign, "UTF-8")).toString();
    }
}
