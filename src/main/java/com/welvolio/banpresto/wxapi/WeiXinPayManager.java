/*
 * Runs WeChat Pay in two signed steps on a worker thread. pay posts a unified order as XML, reads
 * the prepay_id from the reply, then builds a second signed PayReq and gives it to the WeChat app.
 * sign and post serve the order step, and sign also signs the PayReq. A failure before the WeChat
 * app opens ends in sendResult. WXPayEntryActivity uses the same method for the final answer. The
 * constructor registers the app id, and sendReq needs that registration.
 */
package com.welvolio.banpresto.wxapi;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.welvolio.banpresto.UnityPlayerActivity;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * WeChat Pay: places the unified order with the merchant's key from configMap (wxAppid, wxMchId,
 * wxApiKey; wxOrderUrl overrides the order address), then sends the PayReq to WeChat. WeChat answers
 * in WXPayEntryActivity.
 */
public class WeiXinPayManager {
    static final String UNIFIED_ORDER_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";
    final IWXAPI api;

    public WeiXinPayManager(Activity activity) {
        String appId = UnityPlayerActivity.configMap.get("wxAppid");
        api = WXAPIFactory.createWXAPI(activity, appId);
        api.registerApp(appId);
    }

    public void pay(final String name, final String body, final String price, final String notifyUrl) {
        // The HTTP call cannot run on the main thread, so the whole flow runs on a new thread.
        new Thread(new Runnable() { public void run() {
            Map<String, String> config = UnityPlayerActivity.configMap;
            String key = config.get("wxApiKey");
            String url = config.containsKey("wxOrderUrl") ? config.get("wxOrderUrl") : UNIFIED_ORDER_URL;
            try {
                // A TreeMap gives sign the fields in key order, and post writes the XML in that
                // same order.
                Map<String, String> order = new TreeMap<String, String>();
                order.put("appid", config.get("wxAppid"));
                order.put("mch_id", config.get("wxMchId"));
                order.put("nonce_str", nonce());
                order.put("body", body);
                order.put("attach", name);
                // This is 13 digits of milliseconds followed by 8 hex characters from a fresh
                // nonce, 21 characters in all.
                order.put("out_trade_no", System.currentTimeMillis() + nonce().substring(0, 8));
                // price is sent unchanged, so it must already be the integer amount the order
                // expects (the test sends "600").
                order.put("total_fee", price);
                order.put("notify_url", notifyUrl);
                order.put("trade_type", "APP");
                // The signature is computed before "sign" is added, so it does not sign itself.
                order.put("sign", sign(order, key));
                Map<String, String> answer = post(url, order);
                String prepayId = answer.get("prepay_id");
                // return_code, result_code and prepay_id must all pass. A wrong key makes the
                // server refuse the order, and the game gets ERR_COMM.
                if (!"SUCCESS".equals(answer.get("return_code")) || !"SUCCESS".equals(answer.get("result_code")) || prepayId == null) {
                    System.out.println("微信下单失败:" + answer);
                    sendResult(BaseResp.ErrCode.ERR_COMM);
                    return;
                }
                System.out.println("微信下单成功 prepay_id:" + prepayId);
                PayReq req = new PayReq();
                req.appId = order.get("appid");
                req.partnerId = order.get("mch_id");
                req.prepayId = prepayId;
                req.packageValue = "Sign=WXPay";
                req.nonceStr = nonce();
                req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                // The app-side signature uses its own lowercase field names (partnerid, prepayid,
                // noncestr), a new nonce, and a timestamp in seconds.
                Map<String, String> signed = new TreeMap<String, String>();
                signed.put("appid", req.appId);
                signed.put("partnerid", req.partnerId);
                signed.put("prepayid", req.prepayId);
                signed.put("package", req.packageValue);
                signed.put("noncestr", req.nonceStr);
                signed.put("timestamp", req.timeStamp);
                req.sign = sign(signed, key);
                // On success nothing is sent here; the result arrives later through
                // WXPayEntryActivity.
                if (!api.sendReq(req)) {
                    System.out.println("微信支付请求未能发出");
                    sendResult(BaseResp.ErrCode.ERR_SENT_FAILED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including network and XML errors, is reported as ERR_COMM.
                sendResult(BaseResp.ErrCode.ERR_COMM);
            }
        }}).start();
    }

    static void sendResult(int errCode) {
        // The errCode goes to the game as a decimal string, for example "-2".
        UnityPlayer.UnitySendMessage("AndroidPlatformUtil", "WeiXinPayResult", String.valueOf(errCode));
    }

    static String nonce() {
        // A random UUID without its dashes gives 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** WeChat Pay's MD5 signature: the sorted non-empty fields, then the merchant key. */
    static String sign(Map<String, String> fields, String key) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // Null and empty values are skipped. For example, {appid=wxA, body=x, mch_id=""} signs
            // "appid=wxA&body=x&key=K".
            if (e.getValue() != null && !e.getValue().isEmpty()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        sb.append("key=").append(key);
        byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
        // %032X gives 32 uppercase hex digits. The padding restores the leading zeros that
        // BigInteger drops: a digest that starts with 0x0A would otherwise give only 31 digits.
        return String.format("%032X", new BigInteger(1, digest));
    }

    static Map<String, String> post(String url, Map<String, String> fields) throws Exception {
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // Each value is wrapped in CDATA so that characters like '&' and '<' do not break the
            // XML.
            xml.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(xml.append("</xml>").toString().getBytes("UTF-8"));
        out.close();
        Map<String, String> answer = new HashMap<String, String>();
        // getInputStream throws on an HTTP error status, and pay reports that as ERR_COMM.
        InputStream in = connection.getInputStream();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only element children of the root are kept, so whitespace between the tags is
            // ignored. getTextContent returns the text inside the CDATA.
            if (node.getNodeType() == Node.ELEMENT_NODE) answer.put(node.getNodeName(), node.getTextContent());
        }
        in.close();
        return answer;
    }
}
