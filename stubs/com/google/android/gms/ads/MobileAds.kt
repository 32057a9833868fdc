// Stand-in for the mobile ads SDK, which cannot run here: it only notes the app id it was given.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {

    var appId: String? = null

    @JvmStatic
    fun initialize(context: Context, appId: String) {
        this.appId = appId
    }
}
