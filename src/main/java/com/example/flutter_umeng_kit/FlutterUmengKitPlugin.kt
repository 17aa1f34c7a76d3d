/*
 * Bridges the "flutter_umeng_kit" channel to the Umeng SDK for pre-initialisation, initialisation,
 * OAID lookup, user sign-in and custom events. Every SDK call uses the application context stored
 * on engine attach, so nothing works before onAttachedToEngine. preInit and init read the same
 * appKey and channel arguments, and init also switches page collection to automatic. Invalid
 * arguments come back as INVALID_ARGUMENT, SDK exceptions as their own error codes, and unknown
 * methods as notImplemented.
 */
package com.example.flutter_umeng_kit

import android.content.Context
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterUmengKitPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * Application context, so it outlives activity restarts; assigned before the handler is
     * registered so every call sees it.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_umeng_kit")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i("FlutterUmengKit", "Method called: ${call.method}")
        when (call.method) {
            "preInit" -> {
                // A missing appKey falls back to an empty string and a missing channel to
                // "android"; neither is validated before reaching the SDK.
                val appKey = call.argument<String>("appKey") ?: ""
                val channelName = call.argument<String>("channel") ?: "android"
                Log.i("FlutterUmengKit", "preInit with appKey=$appKey, channel=$channelName")
                UMConfigure.preInit(context, appKey, channelName)
                result.success(true)
            }
            "init" -> {
                val appKey = call.argument<String>("appKey") ?: ""
                val channelName = call.argument<String>("channel") ?: "android"
                Log.i("FlutterUmengKit", "init with appKey=$appKey, channel=$channelName")
                // Registers as a phone device, with null passed as the final argument.
                UMConfigure.init(context, appKey, channelName, UMConfigure.DEVICE_TYPE_PHONE, null)
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
                result.success(true)
            }
            "getOaid" -> {
                // 等同于 UMConfigure.getOaid，回调返回 OAID 字符串
                Log.i("FlutterUmengKit", "getOaid requested")
                // The reply is sent from the SDK callback, so the Dart call stays pending until
                // the OAID lookup completes.
                UMConfigure.getOaid(context) { oaid ->
                    Log.i("FlutterUmengKit", "ZID = $oaid")
                    result.success(oaid)
                }
            }
            "setUserInfo" -> {
                val userId = call.argument<String>("userId")
                // Blank values such as "  " are rejected as well as null.
                if (userId.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENT", "One or more user info fields are missing", null)
                    return
                }
                try {
                    // userId 作为 puid 上报
                    MobclickAgent.onProfileSignIn("puid", userId)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("FlutterUmengKit", "setUserInfo error: ${e.message}", e)
                    result.error("UMENG_USERINFO_ERROR", "Failed to set user info: ${e.message}", null)
                }
            }
            "onEvent" -> {
                val eventId = call.argument<String>("eventId")
                // The properties map from Dart is cast without checking its value types.
                val properties = call.argument<HashMap<String, Any>>("properties")
                Log.i("FlutterUmengKit", "onEvent: eventId=$eventId, properties=$properties")
                if (eventId.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENT", "eventId cannot be null or empty", null)
                    return
                }
                try {
                    // An absent or empty map, e.g. {}, sends a plain onEvent instead of
                    // onEventObject.
                    if (properties != null && properties.isNotEmpty()) {
                        MobclickAgent.onEventObject(context, eventId, properties)
                    } else {
                        MobclickAgent.onEvent(context, eventId)
                    }
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("FlutterUmengKit", "onEvent error: ${e.message}", e)
                    result.error("UMENG_EVENT_ERROR", "Failed to send event: ${e.message}", null)
                }
            }
            else -> {
                Log.w("FlutterUmengKit", "Method not implemented: ${call.method}")
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
