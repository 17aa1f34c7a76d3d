package com.priredex.taxiang

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.content.pm.PackageInfo
import android.os.Looper
import com.example.flutter_pay_kit.FlutterPayKitPlugin
import com.example.flutter_umeng_kit.FlutterUmengKitPlugin
import com.jalsario.flutter_app_share_kit.FlutterAppShareKitPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import jalsario.flutter_multi_login_kit.FlutterMultiLoginKitPlugin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

const val WECHAT = "com.tencent.mm"
const val QQ = "com.tencent.mobileqq"

/** Installs [packageName] as an app on the phone. */
fun install(context: Context, packageName: String) =
    shadowOf(context.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName })

/** Saves a picture as the Dart side does before sharing it: photo.png in the app's files folder. */
fun savePhoto(context: Context, width: Int, height: Int) = File(context.filesDir, "photo.png").also { file ->
    file.outputStream().use {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }
}

/** Starts the activity that [intent] names, an alias as its target, as WeChat starts the app's entry activities. */
fun startAsWeChat(context: Context, intent: Intent): Activity {
    val info = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(info.targetActivity ?: info.name) as Class<Activity>, intent).create().get()
}

data class Failure(val code: String, val message: String?)

object NotImplemented

/**
 * Does the Flutter engine's part: attaches the app's four plugins to one binding and to [activity],
 * listens on the login events, and sends Dart's calls over the channels the plugins registered.
 */
class Engine(activity: Activity) {
    private val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger)
    val plugins: List<FlutterPlugin> = listOf(FlutterPayKitPlugin(), FlutterUmengKitPlugin(), FlutterAppShareKitPlugin(), FlutterMultiLoginKitPlugin())
    val events = mutableListOf<Any?>()

    init {
        for (plugin in plugins) {
            plugin.onAttachedToEngine(binding)
            (plugin as? ActivityAware)?.onAttachedToActivity(ActivityPluginBinding(activity))
        }
        (messenger.handlers["multi_login_kit/events"] as EventChannel.StreamHandler).onListen(null) { events += it }
    }

    /** Sends the call and returns its reply: the value, a [Failure] or [NotImplemented]; null when none came. */
    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap(), waitMillis: Long = 5000): Any? {
        var reply: Any? = null
        var replied = false
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; replied = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Failure(errorCode, errorMessage); replied = true }
            override fun notImplemented() { reply = NotImplemented; replied = true }
        }
        val handler = checkNotNull(messenger.handlers[channel] as? MethodChannel.MethodCallHandler) { "No plugin on channel $channel" }
        handler.onMethodCall(MethodCall(method, HashMap(arguments)), result)
        val until = System.currentTimeMillis() + waitMillis
        while (!replied && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!replied) Thread.sleep(10)
        }
        return reply
    }
}
