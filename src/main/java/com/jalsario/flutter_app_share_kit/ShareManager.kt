/*
 * Sends text, webpages and images to WeChat chats or the timeline, and to QQ and Qzone, through
 * their SDKs from one process-wide object. Each public share method first calls init. init creates
 * the WeChat API handle and the QQ SDK instance once, and later calls reuse them. Each method then
 * builds a request, either a SendMessageToWX.Req or a QQ Bundle of string keys, gives the target
 * app read access to any local image through FileProvider, and sends it. Results are only written
 * to the log, through inline listeners or defaultListener.
 */
package com.jalsario.flutter_app_share_kit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import com.tencent.connect.share.QQShare
import com.tencent.connect.share.QzonePublish
import com.tencent.connect.share.QzoneShare
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.io.File
import java.security.MessageDigest

/**
 * wxApi and qqSdk are shared by every caller and never reset, so the context passed to the first
 * successful init stays in effect for the life of the process.
 */
object ShareManager {
    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    private const val QQ_APP_ID = "YOUR_QQ_APP_ID"

    private const val APP_NAME = "TellMe"
    /**
     * Both handles stay null until init runs. Every send uses a safe call, so a null handle makes
     * the share a silent no-op.
     */
    private var wxApi: IWXAPI? = null
    private var qqSdk: Tencent? = null

    /* ---------------------------
     * 初始化
     * --------------------------- */
    fun init(context: Context) {
        // WeChat
        if (wxApi == null) {
            // The last argument turns on the SDK's signature check. registerApp then binds the app
            // ID to this handle.
            wxApi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true)
            val ok = wxApi?.registerApp(WECHAT_APP_ID)
            Log.d("WX_INIT", "registerApp: $ok")
            Log.d("WX_INIT", "isWXAppInstalled: ${wxApi?.isWXAppInstalled}")
            // ok is Boolean?, so only an explicit false logs the signing certificate digests. MD5
            // is lowercase with no separators and SHA1 is uppercase with colons, so bytes 0x0A,
            // 0xFF print as "0aff" and "0A:FF".
            if(ok == false) {
                try {
                    // 获取 PackageInfo，包含签名
                    val packageInfo = context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.GET_SIGNATURES
                    )

                    // MD5（微信格式）
                    val md5 = MessageDigest.getInstance("MD5")
                        .digest(packageInfo.signatures[0].toByteArray())
                        .joinToString("") { "%02x".format(it) }
                    Log.e("WX_INIT", "App 签名 MD5（微信格式）: $md5")

                    // SHA1
                    val sha1 = MessageDigest.getInstance("SHA1")
                        .digest(packageInfo.signatures[0].toByteArray())
                        .joinToString(":") { "%02X".format(it) }
                    Log.e("WX_INIT", "App 签名 SHA1: $sha1")

                } catch (e: Exception) {
                    // Any failure here, including an empty signatures array that makes index 0
                    // throw, is only logged, and init goes on to the QQ setup.
                    Log.e("WX_INIT", "无法获取签名: ${e.message}")
                }
            }
        }

        // QQ
        if (qqSdk == null) {
            // The cached instance is given the application context, not the caller's context.
            qqSdk = Tencent.createInstance(QQ_APP_ID, context.applicationContext)
            Tencent.setIsPermissionGranted(true)
        }
    }

    /* ---------------------------
     * 微信分享 - 文本
     * --------------------------- */
    fun shareTextToWeChat(context: Context, text: String, toTimeline: Boolean = false) {
        // init only creates the handles on the first call, so calling it before every share is
        // cheap.
        init(context)
        val textObj = WXTextObject(text)
        val msg = WXMediaMessage().apply {
            mediaObject = textObj
            // The same text is also set as the message description.
            description = text
        }
        val req = SendMessageToWX.Req().apply {
            transaction = buildTransaction("text")
            message = msg
            // The default, false, sends to a chat session. true posts to the timeline instead.
            scene = if (toTimeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        }
        wxApi?.sendReq(req)
    }

    /* ---------------------------
     * 微信分享 - 网页
     * --------------------------- */
    fun shareWebpageToWeChat(
        context: Context,
        url: String,
        title: String,
        desc: String,
        thumbBitmap: Bitmap?,
        toTimeline: Boolean = false
    ) {
        init(context)
        val webpage = WXWebpageObject(url)
        val msg = WXMediaMessage(webpage).apply {
            this.title = title
            this.description = desc
            // With a null thumbnail the message carries only the title, description and link.
            thumbBitmap?.let { thumbData = BitmapUtil.bmpToByteArray(it, true) }
        }
        val req = SendMessageToWX.Req().apply {
            transaction = buildTransaction("webpage")
            message = msg
            scene = if (toTimeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        }
        wxApi?.sendReq(req)
    }

    /* ---------------------------
     * 微信分享 - 图片
     * --------------------------- */
    fun shareImageToWeChat(context: Context, imagePath: String, toTimeline: Boolean = false) {
        init(context)
        try {
            // 用 Uri 兼容 content:// 和 file://
            val uri = when {
                imagePath.startsWith("content://") -> Uri.parse(imagePath)
                else -> {
                    val path = imagePath.removePrefix("file://")
                    val file = File(path)
                    if (!file.exists()) {
                        Log.e("WeChatShare", "文件不存在: $path")
                        // This return leaves the whole method before anything is decoded or sent.
                        return
                    }
                    // 使用你的 FileProvider
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file
                    )
                }
            }

            // 解码图片
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                Log.e("WeChatShare", "inputStream 打开失败: $uri")
                return
            }
            // use closes the stream even if decoding throws. decodeStream returns null when the
            // data cannot be decoded as an image.
            val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            if (bitmap == null) {
                Log.e("WeChatShare", "Bitmap 解码失败: $uri")
                return
            }

            // The image object holds the full bitmap. The thumbnail is a separate 100x100 copy
            // that ignores aspect ratio, so a 400x200 image is squeezed to 100x100.
            val imgObj = WXImageObject(bitmap)
            val msg = WXMediaMessage().apply {
                mediaObject = imgObj
                thumbData = BitmapUtil.bmpToByteArray(Bitmap.createScaledBitmap(bitmap, 100, 100, true), true)
            }

            val req = SendMessageToWX.Req().apply {
                transaction = buildTransaction("image")
                message = msg
                scene = if (toTimeline)
                    SendMessageToWX.Req.WXSceneTimeline
                else
                    SendMessageToWX.Req.WXSceneSession
            }

            // 授权微信读取 Uri
            context.grantUriPermission(
                "com.tencent.mm",
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )

            wxApi?.sendReq(req)

        } catch (e: Exception) {
            Log.e("WeChatShare", "分享图片异常: $e")
        }
    }


    /* ---------------------------
     * QQ分享 - 图片
     * --------------------------- */
    fun shareImageToQQ(activity: Activity, imagePath: String) {
        // init gets the application context, while the FileProvider Uri, the grant and the SDK
        // call use the Activity itself.
        val appContext = activity.applicationContext // 用应用级 Context
        init(appContext)

        val path = imagePath.removePrefix("file://")
        val file = File(path)
        if (!file.exists()) {
            Log.e("QQShare", "文件不存在: $path")
            return
        }

        // 使用文件绝对路径
        val localPath = file.absolutePath
        Log.d("QQShare", "使用路径: $localPath")

// 授权 QQ 读取文件
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        activity.grantUriPermission("com.tencent.mobileqq", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val params = Bundle().apply {
            putInt("req_type", QQShare.SHARE_TO_QQ_TYPE_IMAGE)
            putString("imageLocalUrl", localPath) // 绝对路径
            putString("title", "分享图片")
            putString("summary", "来自TellMe App")
            putString("appName", APP_NAME)
        }

        // This listener behaves like defaultListener but logs under its own tag.
        qqSdk?.shareToQQ(activity, params, object : IUiListener {
            override fun onComplete(response: Any?) { Log.d("ShareListener-QQ_IMAGE", "onComplete: $response") }
            override fun onError(e: UiError?) { Log.e("ShareListener-QQ_IMAGE", "onError: $e") }
            override fun onCancel() { Log.d("ShareListener-QQ_IMAGE", "onCancel") }
            override fun onWarning(code: Int) { Log.w("ShareListener-QQ_IMAGE", "onWarning: $code") }
        })
    }

    /* ---------------------------
     * QQ分享 - 网页
     * --------------------------- */
    fun shareToQQ(
        activity: Activity,
        title: String,
        summary: String,
        targetUrl: String,
        imageUrl: String
    ) {
        val appContext = activity.applicationContext
        init(appContext)
        val params = Bundle().apply {
            // The default type sends a link card built from the title, summary, target URL and
            // image URL.
            putInt("req_type", QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
            putString("title", title)
            putString("summary", summary)
            putString("targetUrl", targetUrl)
            putString("imageUrl", imageUrl)
            putString("appName", APP_NAME)
        }
        qqSdk?.shareToQQ(activity, params, defaultListener("QQ"))
    }

    /* ---------------------------
     * QQ分享 - 文本
     * --------------------------- */
    fun shareTextToQQ(activity: Activity, text: String) {
        val appContext = activity.applicationContext
        init(appContext)

        val params = Bundle().apply {
            // The text travels in summary, with a fixed title and target link. Unlike the other QQ
            // methods, no appName is set here.
            putInt("req_type", QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
            putString("title", "TellMe")
            putString("summary", text)   // 文本内容
            putString("targetUrl", "https://www.qq.com")
        }

        qqSdk?.shareToQQ(activity, params, defaultListener("QQ_TEXT"))
    }

    /* ---------------------------
     * QQ空间 - 发说说
     * --------------------------- */

    fun shareImageToQzoneMood(activity: Activity, imagePath: String) {
        val appContext = activity.applicationContext // 用应用级 Context
        init(appContext)

        val path = imagePath.removePrefix("file://")
        val file = File(path)
        if (!file.exists()) {
            Log.e("QzoneMood", "图片文件不存在: $path")
            return
        }

        // Mood publishing gets the stripped path as given, not file.absolutePath, so a relative
        // path stays relative.
        val imagePaths = arrayListOf(path)
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        activity.grantUriPermission("com.tencent.mobileqq", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val params = Bundle().apply {
            putInt("req_type", QzonePublish.PUBLISH_TO_QZONE_TYPE_PUBLISHMOOD)
            // The summary is empty, so the post carries only the image.
            putString("summary", "")
            putStringArrayList("imageUrl", imagePaths)
            putBundle("extMap", Bundle().apply {
                putString("hulian_extra_scene", "mood")
                putString("hulian_call_back", "qzone_publish_result")
            })
        }

        qqSdk?.publishToQzone(activity, params, object : IUiListener {
            override fun onComplete(response: Any?) { Log.d("QzoneMood", "发表成功: $response") }
            override fun onError(e: UiError?) { Log.e("QzoneMood", "发表失败: $e") }
            override fun onCancel() { Log.d("QzoneMood", "取消发表") }
            override fun onWarning(code: Int) { Log.w("QzoneMood", "警告: $code") }
        })
    }


    /* ---------------------------
     * QQ空间 - 图文分享
     * --------------------------- */
    fun shareToQzone(activity: Activity, title:String, summary:String, targetUrl:String, imageUrls: List<String>) {
        val appContext = activity.applicationContext // 用应用级 Context
        init(appContext)

        // 每个文件转成 FileProvider Uri 并授权 QQ 读取
        val validUrls = imageUrls.map {
            val file = File(it.removePrefix("file://"))
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            activity.grantUriPermission("com.tencent.mobileqq", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uri.toString()
        }

        val params = Bundle().apply {
            putInt("req_type", QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT)
            putString("title", title)
            putString("summary", summary)
            putString("targetUrl", targetUrl)
            putStringArrayList("imageUrl", ArrayList(validUrls))
        }

        qqSdk?.shareToQzone(activity, params, defaultListener("QZone"))
    }

    /* ---------------------------
     * QQ空间 - 文本
     * --------------------------- */
    fun shareTextToQzone(activity: Activity, text: String) {
        val appContext = activity.applicationContext // 用应用级 Context

        init(appContext)

        val params = Bundle().apply {
            // The image-text type is used with an empty image list so the text can be posted on
            // its own.
            putInt("req_type", QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT)
            putString("title", "TellMe")
            putString("summary", text)   // 文本内容
            putString("targetUrl", "https://www.qq.com")
            putStringArrayList("imageUrl", arrayListOf()) // 空列表
        }

        qqSdk?.shareToQzone(activity, params, defaultListener("QZone_TEXT"))
    }
    /* ---------------------------
     * 通用监听器
     * --------------------------- */
    private fun defaultListener(tag: String): IUiListener {
        // The callbacks only log, so the caller gets no result back. For example, tag "QQ" logs
        // under "ShareListener-QQ".
        return object : IUiListener {
            override fun onComplete(response: Any?) {
                Log.d("ShareListener-$tag", "onComplete: $response")
            }
            override fun onError(e: UiError?) {
                Log.e("ShareListener-$tag", "onError: $e")
            }
            override fun onCancel() {
                Log.d("ShareListener-$tag", "onCancel")
            }

            override fun onWarning(code: Int) {
                Log.w("ShareListener-$tag", "onWarning: $code")
            }
        }
    }

    /* ---------------------------
     * 辅助
     * --------------------------- */
    private fun buildTransaction(type: String) = "$type${System.currentTimeMillis()}"
}
