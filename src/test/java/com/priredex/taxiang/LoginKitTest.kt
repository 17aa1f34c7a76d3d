/*
 * Checks the multi-login plugin through Engine on the "multi_login_kit/methods" channel. It covers
 * the installed check, init, the SendAuth request handed to WeChat with given or default scope and
 * state, refusal without an app id, and how WXEntryActivity passes WeChat's answer to Dart as an
 * event. Each test gets a new activity and Engine, so engine.events starts empty and WeChat counts
 * as absent until install is called.
 */
package com.priredex.taxiang

import android.app.Activity
import android.content.Intent
import com.priredex.taxiang.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginKitTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Engine attaches all four plugins and listens on the login events, so answers forwarded by
     * the plugin end up in engine.events.
     */
    private val engine = Engine(activity)

    private fun login(method: String, arguments: Map<String, Any?> = emptyMap()) = engine.call("multi_login_kit/methods", method, arguments)

    /** Starts WeChat's entry activity with an answer, as WeChat does. */
    private fun answer(type: Int, errCode: Int): Activity {
        // The extras use BaseResp's field names. errStr and code are fixed, while type and errCode
        // vary so each test can choose the answer.
        val intent = Intent(activity, WXEntryActivity::class.java)
            .putExtra("type", type).putExtra("errCode", errCode).putExtra("errStr", "denied").putExtra("code", "c0de")
        // create() runs onCreate, where the entry activity reads the intent; the tests then expect
        // it to be finishing.
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get()
    }

    @Test
    fun initAndIsWeChatInstalled() {
        // The check answers false before init as long as WeChat is not installed.
        assertEquals(false, login("isWeChatInstalled"))
        install(activity, WECHAT)
        assertEquals(true, login("init", mapOf("wechatAppId" to "wx1")))
        assertEquals(true, login("isWeChatInstalled"))
    }

    @Test
    fun loginWithWeChatSendsAnAuthRequest() {
        install(activity, WECHAT)
        login("init", mapOf("wechatAppId" to "wx1"))
        assertEquals(true, login("loginWithWeChat", mapOf("scope" to "snsapi_base", "state" to "s1")))
        val sent = shadowOf(activity.application).nextStartedActivity
        assertEquals(WECHAT, sent.`package`)
        assertEquals("wx1", sent.getStringExtra("appId"))
        // COMMAND_SENDAUTH is the value SendAuth.Req writes under "type" in toBundle.
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, sent.getIntExtra("type", 0))
        assertEquals("snsapi_base", sent.getStringExtra("scope"))
        assertEquals("s1", sent.getStringExtra("state"))
    }

    @Test
    fun loginWithWeChatDefaultsScopeAndState() {
        install(activity, WECHAT)
        login("init", mapOf("wechatAppId" to "wx1"))
        login("loginWithWeChat")
        val sent = shadowOf(activity.application).nextStartedActivity
        // Without arguments the request carries these default scope and state values.
        assertEquals("snsapi_userinfo", sent.getStringExtra("scope"))
        assertEquals("flutter_wechat_login", sent.getStringExtra("state"))
    }

    @Test
    fun loginNeedsAnAppIdAndOtherMethodsAreRefused() {
        assertEquals("NO_APPID", (login("loginWithWeChat") as Failure).code)
        // An empty app id counts as none: init refuses it, and the login after it still fails with
        // NO_APPID.
        assertEquals("NO_APPID", (login("init", mapOf("wechatAppId" to "")) as Failure).code)
        assertEquals("NO_APPID", (login("loginWithWeChat") as Failure).code)
        assertEquals(NotImplemented, login("logout"))
    }

    @Test
    fun authAnswerReachesDartAndClosesTheActivity() {
        val entry = answer(ConstantsAPI.COMMAND_SENDAUTH, -4)
        // errCode -4 reaches Dart unchanged inside the event map, along with the code and errStr
        // from the intent.
        assertEquals(listOf(mapOf("platform" to "wechat", "errCode" to -4, "code" to "c0de", "errStr" to "denied")), engine.events)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun otherAnswersAndAnswersWithoutAPluginAreDropped() {
        assertTrue(answer(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, 0).isFinishing)
        // With every plugin detached, the auth answer has no listener and is dropped, yet the
        // entry activity still finishes.
        for (plugin in engine.plugins) plugin.onDetachedFromEngine(engine.binding)
        assertTrue(answer(ConstantsAPI.COMMAND_SENDAUTH, 0).isFinishing)
        assertTrue(engine.events.isEmpty())
    }
}
