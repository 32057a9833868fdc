/*
 * Holds the state every screen shares and the work it reuses. onCreate calls getData, which
 * subclasses override; pull to refresh calls clearAndGetData; both are empty here. getSourceList
 * fetches the source list with Volley and appends each entry to the companion's sourceList,
 * calling updateIndex after each one. A failed request with showError set calls
 * showConnectionAlert. The companion fields live for the whole process, so every screen reads and
 * writes the same source, sort order, list and indexes.
 */
package com.quadetro.yam.top10lite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.NavUtils
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import org.json.JSONException
import org.json.JSONObject

/**
 * What every screen shares: the current source and sort order, the source list, pull to refresh,
 * the no-connection text, saved news and the intents that leave the app.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Stays null until a subclass assigns it, and setSwipeRefresh and showNoConnection do nothing
     * until then.
     */
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var noConnection: TextView? = null

    companion object {
        var instance: BaseActivity? = null
        var sourceId: String? = null
        var sourceName: String? = null
        var sortOrder: String? = null
        val sourceList = ArrayList<SourceItem>()
        /**
         * Stays -1 until a loaded entry's id equals sourceId, and the same holds for
         * favSourceIndex with the stored favorite id.
         */
        var currentSourceIndex = -1
        var favSourceIndex = -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The up arrow is shown only when the manifest declares a parent for this activity.
        if (NavUtils.getParentActivityName(this) != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // This runs inside super.onCreate, so a subclass's getData runs before any code that
        // subclass places after its own super.onCreate call, such as setContentView.
        getData()
    }

    open fun getData() {}

    open fun showData() {}

    open fun clearAndGetData() {}

    fun addSwipeRefreshListener(layout: SwipeRefreshLayout) {
        layout.setOnRefreshListener { clearAndGetData() }
    }

    fun setSwipeRefreshColorScheme(layout: SwipeRefreshLayout) {
        layout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent)
    }

    fun setSwipeRefresh(on: Boolean) {
        swipeRefreshLayout?.isRefreshing = on
    }

    fun showNoConnection(show: Boolean) {
        noConnection?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * SourceItem.TYPE selects the sources message; any other value selects the news message.
     */
    open fun showConnectionAlert(type: Int) {
        noConnection?.setText(if (type == SourceItem.TYPE) R.string.no_connection_sources else R.string.no_connection_news)
        showNoConnection(true)
    }

    // Create volley request
    fun getSourceList(showError: Boolean = false) {
        volleySourceRequest(SourceItem.GET_URL, showError)
    }

    private fun volleySourceRequest(url: String, showError: Boolean) {

        // Pass second argument as "null" for GET requests
        val jsonObjectReq = JsonObjectRequest(url, null,
                // Listener
                object : Response.Listener<JSONObject> {
                    // Entries are appended without clearing sourceList, so a second successful
                    // call adds the same sources again.
                    override fun onResponse(jsonResult: JSONObject) {
                        // A JSONException partway through leaves the earlier entries in the list
                        // and skips showData.
                        try {
                            // Get JSON Array Node
                            val jsonArray = jsonResult.getJSONArray(SourceItem.TAG_JSON_ARRAY)

                            for (i in 0 until jsonArray.length()) {
                                // Get JSON Object
                                val jsonObject = jsonArray.getJSONObject(i)
                                // New data into Array List
                                val item = SourceItem()
                                item.name = jsonObject.getString(SourceItem.TAG_TITLE)
                                item.id = jsonObject.getString(SourceItem.TAG_ID)
                                sourceList.add(item)
                                // updateIndex only checks the last entry, so it has to run right
                                // after each add. For example, with sourceId "b" and entries a
                                // then b, currentSourceIndex becomes 1 on the second add.
                                updateIndex()
                            }

                            if (showError) {
                                showData()
                            }

                        } catch (e: JSONException) {
                            // JSON error
                            e.printStackTrace()
                        }
                    }

                },
                // Error listener
                object : Response.ErrorListener {
                    // When showError is false, a failed request leaves no visible trace.
                    override fun onErrorResponse(error: VolleyError?) {
                        // Hide ListView
                        if (showError) {
                            showConnectionAlert(SourceItem.TYPE)
                        }
                    }
                })

        // Adding request to volley request queue
        TopNews.getInstance().addToRequestQueue(jsonObjectReq, SourceSelect.REQUEST_TAG)
    }

    /**
     * Run as each source is added: points the current and favorite indexes at the last entry when
     * it is the current or the stored favorite source.
     */
    fun updateIndex() {
        val last = sourceList.size - 1
        // When no favorite is stored, NewsItem.DEFAULT_SOURCE is used as the favorite id.
        val favoriteId = getSharedPreferences(SourceItem.SOURCE_PREFERENCES, Context.MODE_PRIVATE)
            .getString(SourceItem.PRIMARY_SOURCE_ID, NewsItem.DEFAULT_SOURCE)
        if (sourceList[last].id == sourceId) {
            currentSourceIndex = last
        }
        if (sourceList[last].id == favoriteId) {
            favSourceIndex = last
        }
    }

    /**
     * Stores the article unless its url is saved already; true when it was stored.
     */
    fun saveNews(item: NewsItem): Boolean {
        // The url lookup comes before the insert, so saving the same article twice stores it once
        // and shows the already-saved toast.
        val databaseHandler = DatabaseHandler(this)
        if (databaseHandler.checkNewsItem(item.url)) {
            showToast(getString(R.string.already_saved))
            return false
        }
        databaseHandler.addNewsItem(item)
        return true
    }

    fun deleteSavedItem(item: NewsItem) {
        DatabaseHandler(this).deleteItem(item)
    }

    open fun deleteAll() {
        DatabaseHandler(this).deleteAll()
    }

    /**
     * Empty by default; a screen overrides this to show its own snackbar.
     */
    open fun showSnackBar(stringId: Int, lastItem: NewsItem, position: Int) {}

    fun showWebView(url: String?) {
        val intent = Intent(this, WebViewHandler::class.java)
        intent.putExtra(WebViewHandler.URL, url)
        startActivity(intent)
    }

    fun shareItem(text: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)))
    }

    fun copyToClipBoard(text: String?) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
        showToast(getString(R.string.copied))
    }

    fun sendMail(to: String, subject: String, message: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        startActivity(intent)
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun loadAds() {
        // The current content view must contain an AdView with the id ad_view.
        findViewById<AdView>(R.id.ad_view).loadAd(AdRequest.Builder().build())
    }
}
