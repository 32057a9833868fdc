package com.quadetro.yam.top10lite

import android.app.Activity
import android.content.Intent
import android.os.Process

/**
 * Restarts the app at the feed after an uncaught exception, then ends the crashed process.
 */
class AutoRestart(private val activity: Activity) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val intent = Intent(activity, FeedActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        Process.killProcess(Process.myPid())
    }
}
