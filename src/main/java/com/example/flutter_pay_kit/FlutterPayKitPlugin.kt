/*
 * Exposes a "pay" method on the "flutter_pay_kit" channel and routes it by its platform argument
 * to the Alipay or the WeChat SDK. Both handlers use the Activity captured through the
 * ActivityAware callbacks. Alipay runs its blocking payV2 on a worker thread and replies on the
 * main looper. WeChat replies as soon as the request is handed to the WeChat app.
 */
package com.example.flutter_pay_kit

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class FlutterPayKitPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * Host activity, null outside the attach/detach window, passed unchanged to both SDKs.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_pay_kit")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "pay") {
            val platform = call.argument<String>("platform")
            val orderInfo = call.argument<String>("orderInfo")

            // A missing orderInfo becomes an empty string rather than an error, while a missing or
            // unknown platform, e.g. "unionPay", ends in UNSUPPORTED.
            when (platform) {
                "aliPay" -> handleAlipay(orderInfo ?: "", result)
                "weChatPay" -> handleWeChatPay(orderInfo ?: "", result)
                else -> result.error("UNSUPPORTED", "Unsupported platform: $platform", null)
            }
        } else {
            result.notImplemented()
        }
    }

    /**
     * orderInfo must be a JSON object with string fields appId, partnerId, prepayId, nonceStr,
     * timeStamp, packageValue and sign; a missing key or malformed JSON throws and is returned as
     * WECHAT_PAY_ERROR.
     */
    private fun handleWeChatPay(orderInfo: String, result: MethodChannel.Result) {
        try {
            val json = JSONObject(orderInfo)
            val wxapi: IWXAPI = WXAPIFactory.createWXAPI(activity, json.getString("appId"))

            val req = PayReq().apply {
                appId = json.getString("appId")
                partnerId = json.getString("partnerId")
                prepayId = json.getString("prepayId")
                nonceStr = json.getString("nonceStr")
                timeStamp = json.getString("timeStamp")
                packageValue = json.getString("packageValue")
                sign = json.getString("sign")
            }

            // True only means the request reached the WeChat app; the payment outcome arrives
            // later in WXPayEntryActivity.onResp.
            val success = wxapi.sendReq(req)
            result.success(mapOf("success" to success, "message" to if (success) "Request sent" else "Failed to send request"))
        } catch (e: Exception) {
            result.error("WECHAT_PAY_ERROR", "Exception: ${e.message}", null)
        }
    }

    private fun handleAlipay(orderInfo: String, result: MethodChannel.Result) {
        // payV2 blocks until the Alipay flow ends, so it runs off the main thread, and the reply
        // is posted back to the main looper for MethodChannel.Result.
        Thread {
            val alipay = PayTask(activity)
            val payResult = alipay.payV2(orderInfo, true)
            Handler(Looper.getMainLooper()).post {
                val resultStatus = payResult["resultStatus"]
                val memo = payResult["memo"]
                // Only resultStatus "9000" gives success true; any other or missing status gives
                // false, with memo as message and the whole result map as a string.
                result.success(
                    mapOf(
                        "success" to (resultStatus == "9000"),
                        "message" to memo,
                        "rawData" to payResult.toString()
                    )
                )
            }
        }.start()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
    override fun onDetachedFromActivity() { activity = null }
    override fun onDetachedFromActivityForConfigChanges() {}
}
