/*
 * Checks the analytics plugin on the flutter_umeng_kit channel by reading, through ShadowLog, what
 * the analytics SDK logs under the UMConfigure and MobclickAgent tags. It covers preInit, init and
 * its defaults, the OAID that arrives after the call returns, user sign-in, events with and
 * without properties, and the refusal of blank ids and unknown methods.
 */
package com.priredex.taxiang

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UmengKitTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = Engine(activity)

    private fun umeng(method: String, arguments: Map<String, Any?> = emptyMap()) = engine.call("flutter_umeng_kit", method, arguments)

    /** What the analytics SDK logged under [tag]. */
    private fun reported(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun preInitHandsOnKeyAndChannel() {
        assertEquals(true, umeng("preInit", mapOf("appKey" to "k1", "channel" to "store")))
        // Exactly one log line is expected, and it is compared whole.
        assertEquals(listOf("preInit appKey=k1 channel=store"), reported("UMConfigure"))
    }

    @Test
    fun initDefaultsTheChannelAndCollectsPagesAutomatically() {
        assertEquals(true, umeng("init", mapOf("appKey" to "k1")))
        // Without a channel the plugin passes "android" and device type 1, and init also switches
        // page collection to AUTO.
        assertEquals(listOf("init appKey=k1 channel=android deviceType=1"), reported("UMConfigure"))
        assertEquals(listOf("page collection AUTO"), reported("MobclickAgent"))
    }

    @Test
    fun getOaidAnswersLaterWithTheKeptId() {
        // With waitMillis 0 the loop in call never idles the main looper, so a reply posted there
        // has not arrived and call returns null. The next call waits and does receive an id.
        assertNull(engine.call("flutter_umeng_kit", "getOaid", waitMillis = 0))
        val oaid = umeng("getOaid")
        assertNotNull(oaid)
        // A second call returns the same id, so the plugin keeps the first one.
        assertEquals(oaid, umeng("getOaid"))
    }

    @Test
    fun setUserInfoSignsInOnlyWithAUserId() {
        assertEquals(true, umeng("setUserInfo", mapOf("userId" to "u42")))
        // A userId of a single space counts as blank and is refused. The log below therefore holds
        // only the u42 sign-in.
        assertEquals("INVALID_ARGUMENT", (umeng("setUserInfo", mapOf("userId" to " ")) as Failure).code)
        assertEquals(listOf("sign in puid=u42"), reported("MobclickAgent"))
    }

    @Test
    fun onEventSendsPropertiesWhenThereAreAny() {
        assertEquals(true, umeng("onEvent", mapOf("eventId" to "buy", "properties" to hashMapOf("sku" to "a1"))))
        assertEquals(true, umeng("onEvent", mapOf("eventId" to "open", "properties" to hashMapOf<String, Any>())))
        assertEquals(true, umeng("onEvent", mapOf("eventId" to "close")))
        // An empty properties map logs the same as no map, so properties are sent only when they
        // have entries.
        assertEquals(listOf("event buy {sku=a1}", "event open", "event close"), reported("MobclickAgent"))
    }

    @Test
    fun blankEventsAndOtherMethodsAreRefused() {
        assertEquals("INVALID_ARGUMENT", (umeng("onEvent", mapOf("eventId" to "")) as Failure).code)
        // The refused event logs nothing.
        assertTrue(reported("MobclickAgent").isEmpty())
        assertEquals(NotImplemented, umeng("onPageStart"))
    }
}
