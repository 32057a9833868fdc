/*
 * Turns each incoming push message that has a data payload into a notification that opens
 * WebViewHandler on the message's url when tapped. A per-instance counter gives every notification
 * its own id, so earlier ones stay on screen.
 */
package com.quadetro.yam.top10lite

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MessagingService : FirebaseMessagingService() {

    private var messageId: Int = 0

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        if (remoteMessage!!.data.isNotEmpty()) {
            createNotification(remoteMessage)
        }
    }

    fun createNotification(remoteMessage: RemoteMessage) {
        val intent = Intent(this, WebViewHandler::class.java)
        intent.putExtra(WebViewHandler.URL, remoteMessage.data["url"])
        // The time-based request code keeps each PendingIntent separate, so a new url does not
        // reuse an earlier intent's extras.
        val pIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(),
                intent, 0)
        // The title comes from the body of the message's notification part, and is null when the
        // message has none.
        val notification = Notification.Builder(this)
                .setContentTitle(remoteMessage.notification?.body)
                .setShowWhen(true)
                .setAutoCancel(true).setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pIntent)
                .build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Each notification gets the next id, so it does not replace the previous one.
        notificationManager.notify(++messageId, notification)
    }
}
