/*
 * Checks the pay plugin on the flutter_pay_kit channel. It covers Alipay through the stub PayTask,
 * which always answers unpaid. It covers a WeChat PayReq built from a JSON order and handed to
 * WeChat, or refused when a field is missing. It also covers refusals of other platforms and
 * methods, and the toast WXPayEntryActivity shows for each errCode before finishing.
 */
package com.priredex.taxiang

import android.app.Activity
import android.content.Intent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayKitTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = Engine(activity)

    /**
     * Each key is expected back under the same name as a string extra on the intent handed to
     * WeChat. The test below drops sign to get a refusal.
     */
    private val order = mapOf(
        "appId" to "wx1", "partnerId" to "p1", "prepayId" to "prepay1", "nonceStr" to "n1",
        "timeStamp" to "1700000000", "packageValue" to "Sign=WXPay", "sign" to "s1"
    )

    private fun pay(platform: String, orderInfo: String) =
        engine.call("flutter_pay_kit", "pay", mapOf("platform" to platform, "orderInfo" to orderInfo))

    @Test
    fun alipayAnswersUnpaid() {
        // The stub returns resultStatus 4000 with its memo. The plugin is expected to pass the
        // memo as message and the whole result as text in rawData, which is why contains is used.
        val reply = pay("aliPay", "app_id=1&biz_content={}") as Map<*, *>
        assertEquals(false, reply["success"])
        assertEquals("Alipay is not available", reply["message"])
        assertTrue((reply["rawData"] as String).contains("resultStatus=4000"))
    }

    @Test
    fun weChatPayHandsThePayReqToWeChat() {
        install(activity, WECHAT)
        val reply = pay("weChatPay", org.json.JSONObject(order).toString())
        assertEquals(mapOf("success" to true, "message" to "Request sent"), reply)
        val sent = shadowOf(activity.application).nextStartedActivity
        assertEquals(WECHAT, sent.`package`)
        assertEquals(ConstantsAPI.COMMAND_PAY_BY_WX, sent.getIntExtra("type", 0))
        for ((key, value) in order) assertEquals(value, sent.getStringExtra(key))
    }

    @Test
    fun weChatPayRejectsAnOrderWithoutAKey() {
        install(activity, WECHAT)
        // Removing sign leaves six keys. The reply must be a Failure, and nothing may be started.
        val reply = pay("weChatPay", org.json.JSONObject(order - "sign").toString())
        assertEquals("WECHAT_PAY_ERROR", (reply as Failure).code)
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun otherPlatformsAndMethodsAreRefused() {
        // An unknown platform is an error reply, while an unknown method is notImplemented.
        assertEquals("UNSUPPORTED", (pay("unionPay", "") as Failure).code)
        assertEquals(NotImplemented, engine.call("flutter_pay_kit", "refund"))
    }

    @Test
    fun payAnswerShowsAToastByErrCodeAndFinishes() {
        // Codes 0, -1 and -2 each have their own text, and -1 appends errStr. Any other code, 3
        // here, gets the same fallback text.
        val toasts = mapOf(0 to "微信支付成功", -1 to "支付失败：no money", -2 to "取消支付", 3 to "支付结果未知")
        for ((errCode, toast) in toasts) {
            // WeChat starts the alias under the app's package name.
            val intent = Intent().setClassName(activity, "com.priredex.taxiang.wxapi.WXPayEntryActivity")
                .putExtra("type", ConstantsAPI.COMMAND_PAY_BY_WX).putExtra("errCode", errCode).putExtra("errStr", "no money")
            // startAsWeChat resolves the alias to its target class, the way the manifest maps it.
            val entry = startAsWeChat(activity, intent)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertTrue(entry.isFinishing)
        }
    }
}
