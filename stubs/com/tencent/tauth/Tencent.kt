// Stand-in for the QQ SDK, which hands every share to the QQ app (not here).
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Each share method here sends its params to the QQ app as an activity intent named after that
 * method, or calls the listener's onError when setIsPermissionGranted(true) was never called or QQ
 * is missing.
 */
private const val QQ = "com.tencent.mobileqq"

class Tencent private constructor(private val appId: String) {
    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) = handOn(activity, "shareToQQ", params, listener)

    fun shareToQzone(activity: Activity, params: Bundle, listener: IUiListener) = handOn(activity, "shareToQzone", params, listener)

    fun publishToQzone(activity: Activity, params: Bundle, listener: IUiListener) = handOn(activity, "publishToQzone", params, listener)

    /** Hands the params to QQ as an activity intent, or calls the listener's onError. */
    private fun handOn(activity: Activity, action: String, params: Bundle, listener: IUiListener) {
        val installed = try {
            activity.packageManager.getPackageInfo(QQ, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        when {
            !permissionGranted -> listener.onError(UiError(-1, "permission not granted", action))
            !installed -> listener.onError(UiError(-2, "QQ is not installed", action))
            else -> activity.startActivity(Intent(action).setPackage(QQ).putExtras(params).putExtra("appId", appId))
        }
    }

    companion object {
        private var permissionGranted = false

        fun createInstance(appId: String, context: Context): Tencent = Tencent(appId)

        fun setIsPermissionGranted(granted: Boolean) {
            permissionGranted = granted
        }
    }
}

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(e: UiError?)
    fun onCancel()
    fun onWarning(code: Int)
}

data class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?)
