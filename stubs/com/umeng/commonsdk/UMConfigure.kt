// Stand-in for the Umeng analytics SDK, whose server is not here: it logs what would be reported.
package com.umeng.commonsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    fun preInit(context: Context, appKey: String, channel: String) {
        Log.i("UMConfigure", "preInit appKey=$appKey channel=$channel")
    }

    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
        Log.i("UMConfigure", "init appKey=$appKey channel=$channel deviceType=$deviceType")
    }

    /** Answers later on the main thread with an id made once and kept in the app's preferences. */
    fun getOaid(context: Context, listener: OnGetOaidListener) {
        val prefs = context.getSharedPreferences("umeng", Context.MODE_PRIVATE)
        val oaid = prefs.getString("oaid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("oaid", it).apply() }
        Handler(Looper.getMainLooper()).post { listener.onGetOaid(oaid) }
    }

    fun interface OnGetOaidListener {
        fun onGetOaid(oaid: String)
    }
}
