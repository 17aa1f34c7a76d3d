package com.priredex.taxiang

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.tencent.mm.opensdk.constants.ConstantsAPI
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: does the hosts' part for the app on a phone that has WeChat and QQ. Runs the lines of
 * the file named by -Dcalls: `CHANNEL METHOD {json}` sends a call as Dart would and prints its reply;
 * `wechat {type, errCode, errStr, code}` starts WeChat's entry activity with that answer as WeChat would.
 * `$FILES` in a line is the app's files folder, where the Dart side has saved a picture, photo.png.
 *
 * mvn test -Dtest=FlutterHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHost {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = activity.application
    private var toast: Toast? = null

    @Test
    fun run() {
        ShadowLog.stream = System.out
        install(app, WECHAT)
        install(app, QQ)
        savePhoto(app, 320, 240)
        val engine = Engine(activity)
        for (line in File(System.getProperty("calls")).readLines().map { it.trim().replace("\$FILES", app.filesDir.path) }) {
            if (line.isEmpty()) continue
            println("> $line")
            val words = line.split(" ", limit = 3)
            try {
                if (words[0] == "wechat") answer(JSONObject(line.substringAfter(' ')))
                else println("reply: ${engine.call(words[0], words[1], words.getOrNull(2)?.let { plain(JSONObject(it)) as Map<String, Any?> } ?: emptyMap())}")
            } catch (e: Exception) {
                println("reply: error $e")
            }
            engine.events.forEach { println("event: $it") }
            engine.events.clear()
            handedOn()
        }
    }

    /** Starts the entry activity that WeChat starts for this answer, the JSON fields as extras. */
    private fun answer(json: JSONObject) {
        val name = if (json.optInt("type") == ConstantsAPI.COMMAND_PAY_BY_WX) "WXPayEntryActivity" else "WXEntryActivity"
        val intent = Intent().setClassName(app, "com.priredex.taxiang.wxapi.$name")
        for (key in json.keys()) when (val value = json.get(key)) {
            is Int -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
        }
        startAsWeChat(app, intent)
    }

    /** Prints what was handed to WeChat or QQ, and a new toast. */
    private fun handedOn() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val extras = intent.extras?.let { b -> b.keySet().sorted().associateWith { b.get(it).let { v -> if (v is ByteArray) "${v.size} bytes" else v } } }
            println("handed to ${intent.`package`}: ${intent.action ?: ""} $extras")
        }
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    /** JSON as Flutter's codec hands it to a plugin: objects as maps, arrays as lists. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWithTo(HashMap()) { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
