// Stand-in for the Umeng analytics SDK, whose server is not here: it logs what would be reported.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    enum class PageMode { AUTO }

    fun setPageCollectionMode(mode: PageMode) {
        Log.i("MobclickAgent", "page collection $mode")
    }

    fun onProfileSignIn(provider: String, puid: String) {
        Log.i("MobclickAgent", "sign in $provider=$puid")
    }

    fun onEvent(context: Context, eventId: String) {
        Log.i("MobclickAgent", "event $eventId")
    }

    fun onEventObject(context: Context, eventId: String, properties: Map<String, Any>) {
        Log.i("MobclickAgent", "event $eventId $properties")
    }
}
