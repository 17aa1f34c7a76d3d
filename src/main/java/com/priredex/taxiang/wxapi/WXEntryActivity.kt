/*
 * Receives WeChat SDK callbacks and forwards login authorization results to the bridge exposed by
 * FlutterMultiLoginKitPlugin. onCreate and onNewIntent each build a new API for appId and hand it
 * the current intent, which calls onReq or onResp. Each onResp finishes the activity.
 */
package com.priredex.taxiang.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import jalsario.flutter_multi_login_kit.FlutterMultiLoginKitPlugin

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private val appId = "YOUR_WECHAT_APP_ID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = WXAPIFactory.createWXAPI(this, appId, true)
        val ok = api.handleIntent(intent, this)
        Log.d("WXEntryActivity", "onCreate handleIntent=$ok intent=$intent")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the latest delivery.
        setIntent(intent)
        val api = WXAPIFactory.createWXAPI(this, appId, true)
        val ok = api.handleIntent(intent, this)
        Log.d("WXEntryActivity", "onNewIntent handleIntent=$ok intent=$intent")
    }

    override fun onReq(req: BaseReq) {
        Log.d("WXEntryActivity", "onReq:${req}")
    }

    override fun onResp(resp: BaseResp) {
        Log.d("WXEntryActivity", "onResp:${resp.type} err=${resp.errCode} ${resp.errStr}")
        // Only SendAuth responses are forwarded, with errCode, the auth code and errStr; other
        // types are only logged.
        if (resp is SendAuth.Resp) {
            val bridge = FlutterMultiLoginKitPlugin.bridge()
            if (bridge != null) {
                bridge.dispatchWeChatAuthResp(resp.errCode, resp.code, resp.errStr)
            } else {
                // With no bridge the result is lost, since the activity finishes next.
                Log.w("WXEntryActivity", "bridge() is null, drop result!")
            }
        }
        finish()
    }
}
