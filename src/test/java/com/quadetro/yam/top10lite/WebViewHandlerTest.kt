/*
 * Robolectric tests of WebViewHandler, launched with a URL extra, that call its WebViewClient
 * callbacks by hand. The shadow WebView records the URL the handler loaded, the client it set, its
 * history and its goBack calls, so each effect is read from the shadow and not from a real page.
 * The first test goes through page start, frame errors, back and up. The second test goes through
 * the refresh, share and copy items of the options menu.
 */
package com.quadetro.yam.top10lite

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.NavUtils
import android.support.v7.app.ActionBar
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class WebViewHandlerTest {

    /**
     * The shadow WebView only records this address and fetches nothing, so any URL works as long
     * as every assertion compares against it.
     */
    private val url = "https://example.com/google-news/1"

    /**
     * setup() takes the activity through create, start and resume, so the URL has already been
     * handed to the WebView before a test reads lastLoadedUrl.
     */
    private fun launch() = Robolectric.buildActivity(WebViewHandler::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebViewHandler::class.java).putExtra(WebViewHandler.URL, url)).setup().get()

    /**
     * Both error calls use this request, and only isForMainFrame differs between them. The other
     * members are fixed values.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(this@WebViewHandlerTest.url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host lookup failure, given unchanged to both onReceivedError calls.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "no connection"
    }

    @Test
    fun loadsTheUrlShowsErrorsWalksBackAndGoesUpToTheFeed() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        val shadow = shadowOf(webView)
        assertEquals(url, shadow.lastLoadedUrl)
        val client = shadow.webViewClient
        // Starting a page shows the progress bar.
        client.onPageStarted(webView, url, null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_bar).visibility)
        // An image of the page that fails to load leaves the page shown.
        client.onReceivedError(webView, request(mainFrame = false), error)
        client.onPageFinished(webView, url)
        assertEquals(View.VISIBLE, webView.visibility)
        // In the second round the main frame fails. The error comes between start and finish, and
        // the views are checked only after onPageFinished.
        client.onPageStarted(webView, url, null)
        client.onReceivedError(webView, request(mainFrame = true), error)
        client.onPageFinished(webView, url)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_connection_text).visibility)
        assertEquals(View.GONE, webView.visibility)
        // Two history entries give the WebView a page to go back to. The back press is then
        // expected to call goBack once and to leave the activity running.
        shadow.pushEntryToHistory(url)
        shadow.pushEntryToHistory("https://example.com/next")
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        // Up leaves through NavUtils to the parent the manifest names; Robolectric's system does
        // not carry it out, so the parent and the shown up arrow are checked.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertEquals(FeedActivity::class.java.name, NavUtils.getParentActivityIntent(activity)!!.component!!.className)
        // Masking with DISPLAY_HOME_AS_UP checks just that bit, whatever other display options are
        // also set.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
    }

    @Test
    fun menuRefreshesSharesAndCopiesTheUrl() {
        val activity = launch()
        val shadow = shadowOf(activity.findViewById<WebView>(R.id.web_view))
        val client = shadow.webViewClient
        activity.onOptionsItemSelected(RoboMenuItem(R.id.web_view_menu_refresh))
        // A different client object shows that refresh installs a new WebViewClient, and the same
        // URL is then loaded again.
        assertNotSame(client, shadow.webViewClient)
        assertEquals(url, shadow.lastLoadedUrl)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.web_view_menu_share))
        // The started intent is a chooser, and the share intent itself is carried under
        // EXTRA_INTENT, so the URL is read from there.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT))
        activity.onOptionsItemSelected(RoboMenuItem(R.id.web_view_menu_copy))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the URL as the first item of the primary clip.
        assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
