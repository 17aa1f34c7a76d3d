// Stand-in for the QQ SDK, which hands every share to the QQ app (not here).
package com.tencent.connect.share

object QQShare {
    const val SHARE_TO_QQ_TYPE_DEFAULT = 1
    const val SHARE_TO_QQ_TYPE_IMAGE = 5
}

object QzoneShare {
    const val SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 1
}

object QzonePublish {
    const val PUBLISH_TO_QZONE_TYPE_PUBLISHMOOD = 3
}
