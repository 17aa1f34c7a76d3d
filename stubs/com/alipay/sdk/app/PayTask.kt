// Stand-in for the Alipay SDK, whose cashier is the Alipay app (a billing service not here): it always answers unpaid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity?) {
    /** The cashier's answer; without Alipay the order is never paid (9000 would mean paid). */
    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "4000", "memo" to "Alipay is not available", "result" to "")
}
