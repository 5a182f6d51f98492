/*
 * The activity WeChat opens with a response, which it finds by this package and class name.
 * onCreate and onNewIntent pass the intent to the SDK's handleIntent, which calls onResp. onResp
 * forwards the errCode of a pay response through WeiXinPayManager.sendResult and then closes.
 */
package com.welvolio.banpresto.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welvolio.banpresto.UnityPlayerActivity;

/** WeChat delivers pay results here; the errCode goes to the game as WeiXinPayResult. */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, UnityPlayerActivity.configMap.get("wxAppid"));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest delivery when WeChat reuses a running
        // instance.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println("微信支付回调 errCode:" + resp.errCode);
        // Other response types send nothing to the game, but they still close the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WeiXinPayManager.sendResult(resp.errCode);
        }
        finish();
    }
}
