// Stand-in for the WeChat SDK, which hands every call to the WeChat app (a sign-in and billing service not here).
package com.tencent.mm.opensdk.modelmsg

import android.graphics.Bitmap
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import java.io.ByteArrayOutputStream

object SendAuth {
    class Req : BaseReq() {
        var scope: String? = null
        var state: String? = null
        override val type get() = ConstantsAPI.COMMAND_SENDAUTH

        override fun toBundle(bundle: Bundle) {
            super.toBundle(bundle)
            bundle.putString("scope", scope)
            bundle.putString("state", state)
        }
    }

    class Resp : BaseResp(ConstantsAPI.COMMAND_SENDAUTH) {
        var code: String? = null
    }
}

object SendMessageToWX {
    class Req : BaseReq() {
        var message: WXMediaMessage? = null
        var scene = WXSceneSession
        override val type get() = ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX

        override fun toBundle(bundle: Bundle) {
            super.toBundle(bundle)
            bundle.putInt("scene", scene)
            message?.toBundle(bundle)
        }

        companion object {
            const val WXSceneSession = 0
            const val WXSceneTimeline = 1
        }
    }
}

class WXMediaMessage(var mediaObject: IMediaObject? = null) {
    var title: String? = null
    var description: String? = null
    var thumbData: ByteArray? = null

    /**
     * Writes plain keys such as "title" and "thumbData", unlike the WeChat SDK, which writes
     * prefixed keys such as "_wxobject_title".
     */
    fun toBundle(bundle: Bundle) {
        bundle.putString("title", title)
        bundle.putString("description", description)
        bundle.putByteArray("thumbData", thumbData)
        mediaObject?.serialize(bundle)
    }

    interface IMediaObject {
        fun serialize(bundle: Bundle)
    }
}

class WXTextObject(private val text: String?) : WXMediaMessage.IMediaObject {
    override fun serialize(bundle: Bundle) = bundle.putString("text", text)
}

class WXWebpageObject(private val webpageUrl: String?) : WXMediaMessage.IMediaObject {
    override fun serialize(bundle: Bundle) = bundle.putString("webpageUrl", webpageUrl)
}

class WXImageObject(bitmap: Bitmap) : WXMediaMessage.IMediaObject {
    private val imageData = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()

    override fun serialize(bundle: Bundle) = bundle.putByteArray("imageData", imageData)
}
