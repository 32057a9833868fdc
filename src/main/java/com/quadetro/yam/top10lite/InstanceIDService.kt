/*
 * Reads the current instance ID token whenever it is refreshed, but keeps and sends nothing with
 * it.
 */
package com.quadetro.yam.top10lite

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class InstanceIDService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        super.onTokenRefresh()
        FirebaseInstanceId.getInstance().token
    }
}
