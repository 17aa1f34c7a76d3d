/*
 * Checks every share method of the share plugin end to end. Each call goes through Engine on the
 * flutter_app_share_kit channel and must reply true; the test then pops the intent handed to
 * WeChat or QQ from the shadow application. The WeChat stubs write plain extras such as text,
 * scene, imageData and thumbData, so the assertions read those keys. QQ shares are checked by
 * their action, req_type and string extras.
 */
package com.priredex.taxiang

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import com.jalsario.flutter_app_share_kit.ShareManager
import com.tencent.connect.share.QQShare
import com.tencent.connect.share.QzonePublish
import com.tencent.connect.share.QzoneShare
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileInputStream

@RunWith(RobolectricTestRunner::class)
class ShareKitTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = Engine(activity)
    /**
     * Set in attach to a 200 by 120 PNG in filesDir. The paths and the content URI below all point
     * to it.
     */
    private lateinit var photo: File

    @Before
    fun attach() {
        // ShareManager and FileProvider keep what they first see for the app's life; each test is a new app.
        ShareManager::class.java.getDeclaredField("wxApi").apply { isAccessible = true }.set(ShareManager, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Both apps are installed again for each test, and withoutQQ removes QQ afterwards.
        install(activity, WECHAT)
        install(activity, QQ)
        photo = savePhoto(activity, 200, 120)
    }

    /** Shares over the channel and returns what was handed to WeChat or QQ, or null. */
    private fun share(method: String, arguments: Map<String, Any?>): Intent? {
        // The reply is asserted first, so a refused call fails here. nextStartedActivity then pops
        // the oldest started intent, or gives null when nothing was handed on.
        assertEquals(true, engine.call("flutter_app_share_kit", method, arguments))
        return shadowOf(activity.application).nextStartedActivity
    }

    /**
     * Decodes the JPEG bytes of the stub WXImageObject or of the thumbnail; the !! fails the test
     * when the extra is absent.
     */
    private fun Intent.image(key: String = "imageData") = getByteArrayExtra(key)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test
    fun shareTextToWeChat() {
        val sent = share("shareTextToWeChat", mapOf("text" to "hello"))!!
        assertEquals(WECHAT, sent.`package`)
        assertEquals("hello", sent.getStringExtra("text"))
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.getIntExtra("scene", -1))
    }

    @Test
    fun toTimelineSendsToMoments() {
        val sent = share("shareTextToWeChat", mapOf("text" to "hello", "toTimeline" to true))!!
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.getIntExtra("scene", -1))
    }

    @Test
    fun shareWebpageToWeChatWithAThumbnail() {
        val sent = share("shareWebpageToWeChat", mapOf("url" to "https://a.b/c", "title" to "T", "desc" to "D", "thumbPath" to photo.path))!!
        assertEquals("https://a.b/c", sent.getStringExtra("webpageUrl"))
        assertEquals("T", sent.getStringExtra("title"))
        assertEquals("D", sent.getStringExtra("description"))
        // The webpage thumbnail is expected at the photo's full 200-pixel width.
        assertEquals(200, sent.image("thumbData").width)
    }

    @Test
    fun shareImageToWeChatFromAPath() {
        val sent = share("shareImageToWeChat", mapOf("imagePath" to "file://" + photo.path))!!
        assertEquals(120, sent.image().height)
        // The image keeps its 120-pixel height, but its thumbnail is expected at 100 pixels wide,
        // so it is a scaled copy, unlike the webpage thumbnail.
        assertEquals(100, sent.image("thumbData").width)
    }

    @Test
    fun shareImageToWeChatTakesAContentUriAndSkipsAMissingFile() {
        // The same form of FileProvider URI that the Qzone share is expected to produce. The
        // shadow resolver serves the registered stream for it.
        val uri = "content://com.priredex.taxiang.fileprovider/files/photo.png"
        // Records close() so the test can check that ShareManager closes the stream it opened.
        val stream = object : FileInputStream(photo) {
            var closed = false
            override fun close() { closed = true; super.close() }
        }
        shadowOf(activity.contentResolver).registerInputStream(Uri.parse(uri), stream)
        assertEquals(200, share("shareImageToWeChat", mapOf("imagePath" to uri))!!.image().width)
        assertTrue(stream.closed)
        // A missing file still replies true but hands nothing to WeChat.
        assertNull(share("shareImageToWeChat", mapOf("imagePath" to File(activity.filesDir, "gone.png").path)))
    }

    @Test
    fun shareImageToQQ() {
        val sent = share("shareImageToQQ", mapOf("imagePath" to photo.path))!!
        assertEquals(QQ, sent.`package`)
        assertEquals(QQShare.SHARE_TO_QQ_TYPE_IMAGE, sent.getIntExtra("req_type", 0))
        // QQ gets the absolute local path, not a content URI.
        assertEquals(photo.absolutePath, sent.getStringExtra("imageLocalUrl"))
    }

    @Test
    fun shareToQQ() {
        val sent = share("shareToQQ", mapOf("title" to "T", "summary" to "S", "targetUrl" to "https://a.b", "imageUrl" to "https://a.b/i.png"))!!
        assertEquals("shareToQQ", sent.action)
        assertEquals(QQShare.SHARE_TO_QQ_TYPE_DEFAULT, sent.getIntExtra("req_type", 0))
        assertEquals(listOf("T", "S", "https://a.b", "https://a.b/i.png"), listOf("title", "summary", "targetUrl", "imageUrl").map { sent.getStringExtra(it) })
    }

    @Test
    fun shareTextToQQ() {
        val sent = share("shareTextToQQ", mapOf("text" to "hello"))!!
        assertEquals("hello", sent.getStringExtra("summary"))
    }

    @Test
    fun shareImageToQzoneMood() {
        val sent = share("shareImageToQzoneMood", mapOf("imagePath" to photo.path))!!
        assertEquals("publishToQzone", sent.action)
        assertEquals(QzonePublish.PUBLISH_TO_QZONE_TYPE_PUBLISHMOOD, sent.getIntExtra("req_type", 0))
        // The mood share passes the plain path inside a string list.
        assertEquals(arrayListOf(photo.path), sent.getStringArrayListExtra("imageUrl"))
    }

    @Test
    fun shareToQzone() {
        val sent = share("shareToQzone", mapOf("title" to "T", "summary" to "S", "targetUrl" to "https://a.b", "imageUrls" to listOf(photo.path)))!!
        assertEquals("shareToQzone", sent.action)
        assertEquals(QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT, sent.getIntExtra("req_type", 0))
        // Unlike the mood share, the image-text share turns the local path into a FileProvider
        // content URI under the files root.
        assertEquals(arrayListOf("content://com.priredex.taxiang.fileprovider/files/photo.png"), sent.getStringArrayListExtra("imageUrl"))
    }

    @Test
    fun shareTextToQzone() {
        val sent = share("shareTextToQzone", mapOf("text" to "hello"))!!
        assertEquals("shareToQzone", sent.action)
        assertEquals("hello", sent.getStringExtra("summary"))
    }

    @Test
    fun withoutQQTheListenerGetsAnError() {
        // With QQ removed nothing is started, yet the reply is still true. The failure shows only
        // as exactly one onError line under the ShareListener-QQ_TEXT log tag.
        shadowOf(activity.packageManager).removePackage(QQ)
        assertNull(share("shareTextToQQ", mapOf("text" to "hello")))
        assertTrue(ShadowLog.getLogsForTag("ShareListener-QQ_TEXT").single().msg.startsWith("onError"))
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // Unknown share methods reply notImplemented instead of true.
        assertEquals(NotImplemented, engine.call("flutter_app_share_kit", "shareToWeibo"))
    }
}
