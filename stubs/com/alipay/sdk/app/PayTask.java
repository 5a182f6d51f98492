// Stand-in for Alipay's pay task, a billing service that can't run here (it waits on the Alipay app or
// its web pay). It checks the order string and its signature and never pays: a well-formed order
// answers 6001 (not paid), a malformed one 4000.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Base64;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        boolean wellFormed;
        try {
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : orderInfo.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            JSONObject biz = new JSONObject(params.get("biz_content"));
            wellFormed = "alipay.trade.app.pay".equals(params.get("method")) && "RSA2".equals(params.get("sign_type"))
                    && !params.get("app_id").isEmpty() && params.get("timestamp") != null && params.get("version") != null
                    && Double.parseDouble(biz.getString("total_amount")) > 0
                    && !biz.getString("subject").isEmpty() && !biz.getString("out_trade_no").isEmpty()
                    && Base64.decode(params.get("sign"), Base64.DEFAULT).length == 256;
        } catch (Exception e) {
            wellFormed = false;
        }
        result.put("resultStatus", wellFormed ? "6001" : "4000");
        result.put("memo", wellFormed ? "not paid" : "malformed order");
        result.put("result", "");
        return result;
    }
}
