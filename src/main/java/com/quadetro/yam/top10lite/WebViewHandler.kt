/*
 * Opens the URL passed in the intent extra named by URL in a WebView, with refresh, share and copy
 * actions in the options menu. CustomWebViewClient drives the screen. A page start hides the view
 * and the alert and shows an indeterminate progress bar. A page finish shows either the page or
 * the no-connection alert, depending on whether a main-frame error occurred. Back steps through
 * the WebView's history before it leaves the activity.
 */
package com.quadetro.yam.top10lite

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.NavUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class WebViewHandler : BaseActivity() {

    private var newsDetailsWebView: WebView? = null
    private var progressBar: ProgressBar? = null
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_web_view)

        newsDetailsWebView = findViewById(R.id.web_view)
        // History and cache are cleared before the first load, so each opening starts without
        // earlier pages or cached content.
        newsDetailsWebView?.clearHistory()
        newsDetailsWebView?.clearCache(true)

        // Initialize progressBar
        progressBar = findViewById(R.id.progress_bar)

        // Set no connection textView
        noConnection = findViewById(R.id.no_connection_text)

        // Get the url to be opened in web view
        url = intent?.getStringExtra(URL)

        super.onCreate(savedInstanceState)

        // Runs after super.onCreate; url is null when no extra was supplied.
        showDetailedView(url)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.web_view_menu, menu)
        return true
    }

    override fun onBackPressed() {
        // Back first goes through the pages visited inside the WebView; the activity closes only
        // once there is no page to go back to.
        if (newsDetailsWebView!!.canGoBack()) {
            newsDetailsWebView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> NavUtils.navigateUpFromSameTask(this)
            R.id.web_view_menu_refresh -> showDetailedView(url)
            // Refresh, share and copy all use the url from the intent, not the address of a page
            // the user has since navigated to.
            R.id.web_view_menu_share -> shareItem(url)
            R.id.web_view_menu_copy -> copyToClipBoard(url)
        }

        // Every item, handled or not, reports the event as consumed.
        return true
    }

    private fun showDetailedView(url: String?) {
        newsDetailsWebView?.loadUrl(url)
        // Each call installs a new client whose isError starts false, so a refresh clears any
        // earlier error state.
        newsDetailsWebView?.webViewClient = CustomWebViewClient()
    }

    private fun showWebView(show: Boolean) {
        if (show) {
            newsDetailsWebView?.visibility = View.VISIBLE
        } else {
            newsDetailsWebView?.visibility = View.GONE
        }
        // loadAds runs on both showing and hiding, so it is called once per page start and once
        // per page finish.
        loadAds()
    }

    private inner class CustomWebViewClient : WebViewClient() {

        /**
         * Never reset within one client: after a main-frame error, every later page finish in this
         * client shows the alert until showDetailedView installs a new client.
         */
        private var isError = false

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            showNoConnection(false)
            showWebView(false)
            progressBar?.isIndeterminate = true
            progressBar?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            progressBar?.visibility = View.GONE
            // isError is set by onReceivedError when the page itself fails to load; then the page
            // stays hidden and the alert shows.
            if (isError) {
                showNoConnection(true)
                showWebView(false)
            } else {
                showNoConnection(false)
                showWebView(true)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // Errors for sub-resources such as images or scripts are ignored; only a failure of
            // the page itself marks the load as failed.
            if (request.isForMainFrame) {
                isError = true
            }
        }
    }

    companion object {

        /**
         * Intent extra key; it can be read from anywhere but set only here.
         */
        var URL = "url"
            private set
    }
}
