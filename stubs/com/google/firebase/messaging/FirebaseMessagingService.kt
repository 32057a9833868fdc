// Stand-in for Firebase Cloud Messaging's service, which cannot run here: a plain Service that a
// message is handed to through onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
