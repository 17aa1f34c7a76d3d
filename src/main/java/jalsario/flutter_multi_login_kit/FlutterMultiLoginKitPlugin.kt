package jalsario.flutter_multi_login_kit

import android.app.Activity
import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * A Flutter plugin that enables login functionality (e.g., WeChat)
 * through MethodChannel and EventChannel communication between Dart and native Android.
 */
class FlutterMultiLoginKitPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
  ActivityAware, EventChannel.StreamHandler {

  companion object {
    private const val TAG = "FlutterMultiLoginKit"

    /**
     * A singleton reference of the currently attached plugin instance,
     * used to dispatch WeChat authorization results.
     */
    @Volatile
    private var instance: FlutterMultiLoginKitPlugin? = null

    /** Bridge accessor for the currently attached plugin instance */
    fun bridge(): FlutterMultiLoginKitPlugin? = instance
  }

  /** Flutter ↔ Android MethodChannel */
  private lateinit var methodChannel: MethodChannel

  /** Flutter ↔ Android EventChannel */
  private lateinit var eventChannel: EventChannel
  private var sink: EventChannel.EventSink? = null

  /** Application context from the Flutter engine binding */
  private var context: Context? = null

  /** Current foreground activity */
  private var activity: Activity? = null

  /** WeChat API instance and app id */
  private var wxApi: IWXAPI? = null
  private var wechatAppId: String? = null

  // --------------------------------------------------------------------------------
  // Lifecycle: Engine ↔ Dart
  // --------------------------------------------------------------------------------

  /**
   * Called when the plugin is attached to Flutter engine.
   * Initializes MethodChannel and EventChannel for communication.
   */
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext

    // Initialize Method Channel
    methodChannel = MethodChannel(binding.binaryMessenger, "multi_login_kit/methods")
    methodChannel.setMethodCallHandler(this)

    // Initialize Event Channel
    eventChannel = EventChannel(binding.binaryMessenger, "multi_login_kit/events")
    eventChannel.setStreamHandler(this)

    Log.i(TAG, "onAttachedToEngine ✅")
  }

  /**
   * Called when the plugin is detached from Flutter engine.
   * Cleans up channels and releases references.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    context = null
    instance = null
    Log.i(TAG, "onDetachedFromEngine")
  }

  // --------------------------------------------------------------------------------
  // MethodChannel Handler (Dart → Android)
  // --------------------------------------------------------------------------------

  /**
   * Handles Dart calls like:
   * - init: Initialize WeChat SDK with App ID.
   * - isWeChatInstalled: Check if WeChat is installed.
   * - loginWithWeChat: Send WeChat authorization request.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {

      // Initialize WeChat SDK with given App ID
      "init" -> {
        wechatAppId = call.argument<String>("wechatAppId")
        Log.i(TAG, "Init WeChat with appId=$wechatAppId")
        if (!wechatAppId.isNullOrEmpty()) {
          wxApi = WXAPIFactory.createWXAPI(context, wechatAppId, true)
          wxApi?.registerApp(wechatAppId)
          Log.i(TAG, "WeChat registerApp success")
        } else {
          Log.w(TAG, "WeChat init failed: appId is null or empty")
          result.error("NO_APPID", "WeChat AppId not set", null)
          return
        }
        result.success(true)
      }

      // Check if WeChat app is installed
      "isWeChatInstalled" -> {
        val installed = wxApi?.isWXAppInstalled == true
        Log.i(TAG, "isWeChatInstalled() → $installed")
        result.success(installed)
      }

      // Trigger WeChat login via SendAuth request
      "loginWithWeChat" -> {
        if (wechatAppId.isNullOrEmpty()) {
          Log.e(TAG, "loginWithWeChat failed: wechatAppId is null")
          result.error("NO_APPID", "WeChat AppId not set", null)
          return
        }

        // Re-create WXApi if necessary
        if (wxApi == null) {
          wxApi = WXAPIFactory.createWXAPI(activity, wechatAppId, true)
          wxApi?.registerApp(wechatAppId)
          Log.i(TAG, "WXApi re-created and registered")
        }

        val req = SendAuth.Req().apply {
          scope = call.argument<String>("scope") ?: "snsapi_userinfo"
          state = call.argument<String>("state") ?: "flutter_wechat_login"
        }

        val sent = wxApi?.sendReq(req) == true
        Log.i(TAG, "Send WeChat auth request: sent=$sent scope=${req.scope} state=${req.state}")
        result.success(sent)
      }

      // Default fallback for unrecognized methods
      else -> {
        Log.w(TAG, "Unknown method call: ${call.method}")
        result.notImplemented()
      }
    }
  }

  /**
   * Called when WeChat returns an authorization response.
   * Forwards the data back to Flutter via EventSink.
   */
  fun dispatchWeChatAuthResp(errCode: Int, code: String?, errStr: String?) {
    Log.i(TAG, "dispatchWeChatAuthResp → errCode=$errCode, code=$code, errStr=$errStr")
    val data = mapOf(
      "platform" to "wechat",
      "errCode" to errCode,
      "code" to (code ?: ""),
      "errStr" to (errStr ?: "")
    )
    sink?.success(data)
  }

  // --------------------------------------------------------------------------------
  // EventChannel Handler (Android → Dart)
  // --------------------------------------------------------------------------------

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    sink = events
    Log.i(TAG, "EventChannel onListen connected")
  }

  override fun onCancel(arguments: Any?) {
    sink = null
    Log.i(TAG, "EventChannel onCancel")
  }

  // --------------------------------------------------------------------------------
  // ActivityAware Lifecycle
  // --------------------------------------------------------------------------------

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    instance = this
    Log.i(TAG, "onAttachedToActivity: ${activity?.localClassName}")
  }

  override fun onDetachedFromActivityForConfigChanges() {
    Log.i(TAG, "onDetachedFromActivityForConfigChanges")
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    instance = this
    Log.i(TAG, "onReattachedToActivityForConfigChanges: ${activity?.localClassName}")
  }

  override fun onDetachedFromActivity() {
    Log.i(TAG, "onDetachedFromActivity")
    activity = null
  }
}
