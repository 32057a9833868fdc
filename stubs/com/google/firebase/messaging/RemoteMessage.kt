// Stand-in for Firebase Cloud Messaging's message, which cannot run here: made from a data map and
// a notification body.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, body: String?) {

    val notification = Notification(body)

    class Notification(val body: String?)
}
