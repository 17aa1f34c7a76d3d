/*
 * Receives Dart's calls on the "flutter_app_share_kit" method channel and turns each one into a
 * single ShareManager call, reading the arguments by name and replacing any missing string with an
 * empty one. WeChat shares and init use the application context stored when the plugin attaches to
 * the engine. QQ and Qzone shares use the current activity, which the ActivityAware callbacks set
 * and clear; without one, qqActivity throws. Every known method replies true after its
 * ShareManager call returns, and any other method replies notImplemented.
 */
package com.jalsario.flutter_app_share_kit

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridge from Dart to [ShareManager]: one method per share function, its arguments named after the
 * function's parameters. Replies true once the share is handed to ShareManager.
 */
class FlutterAppShareKitPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * The application context rather than the activity, so init and the WeChat shares still work
     * while no activity is attached.
     */
    private lateinit var context: Context
    /**
     * Null before onAttachedToActivity and after onDetachedFromActivity. A configuration-change
     * detach leaves it set until onReattachedToActivityForConfigChanges replaces it.
     */
    private var activity: Activity? = null

    /** QQ and Qzone shares start QQ from the attached activity. */
    private val qqActivity get() = checkNotNull(activity) { "No activity attached" }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_app_share_kit")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Read for every method, but only the three WeChat shares use it. A missing or null value
        // means false, which ShareKitTest expects to arrive as WXSceneSession.
        val toTimeline = call.argument<Boolean>("toTimeline") ?: false
        // Each branch runs its share before replying. A missing thumbPath, or one BitmapFactory
        // cannot decode, passes a null thumbnail. If ShareManager or qqActivity throws, control
        // leaves before result.success.
        when (call.method) {
            "init" -> ShareManager.init(context)
            "shareTextToWeChat" -> ShareManager.shareTextToWeChat(context, call.text("text"), toTimeline)
            "shareWebpageToWeChat" -> ShareManager.shareWebpageToWeChat(
                context, call.text("url"), call.text("title"), call.text("desc"),
                call.argument<String>("thumbPath")?.let { BitmapFactory.decodeFile(it) }, toTimeline
            )
            "shareImageToWeChat" -> ShareManager.shareImageToWeChat(context, call.text("imagePath"), toTimeline)
            "shareImageToQQ" -> ShareManager.shareImageToQQ(qqActivity, call.text("imagePath"))
            "shareToQQ" -> ShareManager.shareToQQ(
                qqActivity, call.text("title"), call.text("summary"), call.text("targetUrl"), call.text("imageUrl")
            )
            "shareTextToQQ" -> ShareManager.shareTextToQQ(qqActivity, call.text("text"))
            "shareImageToQzoneMood" -> ShareManager.shareImageToQzoneMood(qqActivity, call.text("imagePath"))
            "shareToQzone" -> ShareManager.shareToQzone(
                qqActivity, call.text("title"), call.text("summary"), call.text("targetUrl"),
                call.argument<List<String>>("imageUrls") ?: emptyList()
            )
            "shareTextToQzone" -> ShareManager.shareTextToQzone(qqActivity, call.text("text"))
            else -> {
                result.notImplemented()
                // Returning here skips success(true) below, so the result is answered exactly
                // once.
                return
            }
        }
        // True means only that ShareManager was called. A share that fails afterwards, for example
        // with QQ removed, still replies true, as ShareKitTest's withoutQQ test expects.
        result.success(true)
    }

    /**
     * Missing and null arguments both become "", so a shareTextToWeChat call without text shares
     * an empty text instead of passing null.
     */
    private fun MethodCall.text(key: String) = argument<String>(key) ?: ""

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; context and activity keep their values.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
    override fun onDetachedFromActivity() { activity = null }
    /**
     * Leaves activity set, so a QQ share sent during a configuration change still uses the old
     * activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {}
}
