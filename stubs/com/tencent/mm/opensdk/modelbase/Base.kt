// Stand-in for the WeChat SDK, which hands every call to the WeChat app (a sign-in and billing service not here).
package com.tencent.mm.opensdk.modelbase

import android.os.Bundle

/** A request to WeChat; [toBundle] writes its fields as the extras handed to WeChat. */
abstract class BaseReq {
    var transaction: String? = null
    abstract val type: Int

    open fun toBundle(bundle: Bundle) {
        bundle.putInt("type", type)
        bundle.putString("transaction", transaction)
    }
}

/** WeChat's answer to a request, read from the intent WeChat starts the app with. */
open class BaseResp(val type: Int) {
    var errCode = 0
    var errStr: String? = null
}
