/*
 * Checks the app's two Firebase services, as registered in the manifest and as they behave, and
 * the crash handler that FeedActivity installs. The messaging test posts data messages and reads
 * the notifications back, along with the intents they would send. The restart test calls the
 * handler directly, and Robolectric records the process kill instead of carrying it out.
 */
package com.quadetro.yam.top10lite

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Process
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * single() fails when the action has no service in this package or more than one.
     */
    private fun registered(action: String) = context.packageManager
        .queryIntentServices(Intent(action).setPackage(context.packageName), 0).single().serviceInfo.name

    @Test
    fun pushMessageWithDataPostsANotificationThatOpensItsUrl() {
        assertEquals(MessagingService::class.java.name, registered("com.google.firebase.MESSAGING_EVENT"))
        // No screen is open: the push arrives while the app is not running.
        BaseActivity.instance = null
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A message with no data posts nothing.
        service.onMessageReceived(RemoteMessage(emptyMap(), "Nothing"))
        assertEquals(0, notifications.allNotifications.size)
        // With a "url" in the data, the notification takes the message's title, and its content
        // intent opens WebViewHandler at that URL.
        service.onMessageReceived(RemoteMessage(mapOf("url" to "https://example.com/pushed"), "Breaking news"))
        val notification = notifications.allNotifications.single()
        assertEquals("Breaking news", notification.extras.getString(Notification.EXTRA_TITLE))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(WebViewHandler::class.java.name, opens.component!!.className)
        assertEquals("https://example.com/pushed", opens.getStringExtra(WebViewHandler.URL))
        // A message with data and no notification payload still posts its notification.
        service.onMessageReceived(RemoteMessage(mapOf("url" to "https://example.com/data-only"), null))
        // The earlier notification is still listed, so the test looks for any notification
        // carrying the data-only URL.
        assertTrue(notifications.allNotifications.any {
            shadowOf(it.contentIntent).savedIntent.getStringExtra(WebViewHandler.URL) == "https://example.com/data-only"
        })
    }

    @Test
    fun tokenRefreshFetchesTheToken() {
        assertEquals(InstanceIDService::class.java.name, registered("com.google.firebase.INSTANCE_ID_EVENT"))
        // This passes as long as onTokenRefresh returns without throwing.
        Robolectric.buildService(InstanceIDService::class.java).create().get().onTokenRefresh()
    }

    @Test
    fun uncaughtExceptionRestartsTheAppAtTheFeed() {
        // The feed fetches on launch, so the state is reset first.
        TestSupport.reset()
        val feed = Robolectric.buildActivity(FeedActivity::class.java).setup().get()
        // Launching FeedActivity installs AutoRestart as the default handler.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is AutoRestart)
        handler!!.uncaughtException(Thread.currentThread(), RuntimeException("crash"))
        assertEquals(FeedActivity::class.java.name, shadowOf(feed).nextStartedActivity.component!!.className)
        // killProcess is recorded by ShadowProcess rather than ending the test's JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
