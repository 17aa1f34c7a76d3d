/*
 * Receives the WeChat SDK callback for a payment, shows the outcome as a Toast and closes itself.
 * The API created in onCreate is reused in onNewIntent to re-dispatch a newer intent.
 */
package com.example.flutter_pay_kit.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, null)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        // 不需要处理微信请求
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // errCode 0 shows success, -1 shows failure with errStr appended, -2 shows cancelled,
            // and any other code shows unknown.
            val msg = when (resp.errCode) {
                0 -> "微信支付成功"
                -1 -> "支付失败：${resp.errStr}"
                -2 -> "取消支付"
                else -> "支付结果未知"
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        // Runs for every response, pay or not, so the activity never stays open.
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        api.handleIntent(intent, this)
    }
}
