package com.fendarel.massage.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls back here after a share. The result goes out as an in-app broadcast
 * ("Action_WX_OK", "Action_WX_CANCEL", "Action_WX_DENIED") that the red-bag and video popups
 * receive, then the screen closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        String action;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            action = "Action_WX_OK";
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            action = "Action_WX_CANCEL";
        } else {
            action = "Action_WX_DENIED";
        }
        // The popups register with RECEIVER_NOT_EXPORTED, so the broadcast stays inside the app.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
        finish();
    }
}
