// Stand-in for Firebase Cloud Messaging, which cannot run here: it only keeps the topics the app
// subscribes to.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {

    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
