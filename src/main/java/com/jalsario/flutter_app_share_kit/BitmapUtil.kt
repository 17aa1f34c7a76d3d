package com.jalsario.flutter_app_share_kit

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object BitmapUtil {
    /** The bitmap compressed as JPEG; recycled afterwards when [needRecycle]. */
    fun bmpToByteArray(bitmap: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
        if (needRecycle) bitmap.recycle()
        return output.toByteArray()
    }
}
