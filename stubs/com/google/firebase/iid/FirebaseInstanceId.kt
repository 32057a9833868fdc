// Stand-in for Firebase instance ids, which cannot run here: one random token for this process.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {

    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
