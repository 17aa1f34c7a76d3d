// Stand-in for the WeChat SDK, which hands every call to the WeChat app (a sign-in and billing service not here).
package com.tencent.mm.opensdk.modelpay

import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq

class PayReq : BaseReq() {
    var appId: String? = null
    var partnerId: String? = null
    var prepayId: String? = null
    var nonceStr: String? = null
    var timeStamp: String? = null
    var packageValue: String? = null
    var sign: String? = null
    override val type get() = ConstantsAPI.COMMAND_PAY_BY_WX

    override fun toBundle(bundle: Bundle) {
        super.toBundle(bundle)
        bundle.putString("appId", appId)
        bundle.putString("partnerId", partnerId)
        bundle.putString("prepayId", prepayId)
        bundle.putString("nonceStr", nonceStr)
        bundle.putString("timeStamp", timeStamp)
        bundle.putString("packageValue", packageValue)
        bundle.putString("sign", sign)
    }
}
