// Stand-in for the WeChat SDK, which hands every call to the WeChat app (a sign-in and billing service not here).
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

interface IWXAPI {
    val isWXAppInstalled: Boolean
    fun registerApp(appId: String?): Boolean
    fun sendReq(req: BaseReq): Boolean
    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean
}

interface IWXAPIEventHandler {
    fun onReq(req: BaseReq)
    fun onResp(resp: BaseResp)
}

object WXAPIFactory {
    fun createWXAPI(context: Context?, appId: String?, checkSignature: Boolean = false): IWXAPI = WXAPI(context, appId)
}

private const val WECHAT = "com.tencent.mm"

private class WXAPI(private val context: Context?, private var appId: String?) : IWXAPI {
    override val isWXAppInstalled: Boolean
        get() = try {
            context?.packageManager?.getPackageInfo(WECHAT, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    override fun registerApp(appId: String?): Boolean {
        this.appId = appId
        return isWXAppInstalled && !appId.isNullOrEmpty()
    }

    /** Hands the request's fields to WeChat as an activity intent; false without WeChat. */
    override fun sendReq(req: BaseReq): Boolean {
        if (!isWXAppInstalled) return false
        val extras = Bundle().apply { putString("appId", appId) }
        req.toBundle(extras)
        context!!.startActivity(Intent().setPackage(WECHAT).putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    /** Reads WeChat's answer (type, errCode, errStr, code) from the intent's extras; false when it holds none. */
    override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean {
        val extras = intent?.extras
        if (extras == null || !extras.containsKey("type")) return false
        val type = extras.getInt("type")
        val resp = if (type == ConstantsAPI.COMMAND_SENDAUTH) SendAuth.Resp().apply { code = extras.getString("code") } else BaseResp(type)
        resp.errCode = extras.getInt("errCode")
        resp.errStr = extras.getString("errStr")
        handler.onResp(resp)
        return true
    }
}
