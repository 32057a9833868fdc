/*
 * Shows a list of news sources in a swipe-to-refresh ListView and returns the source the user taps
 * to the calling activity. onCreate binds the views and registers this activity as instance before
 * the base onCreate runs. getData either shows the sourceList already held or hides the list and
 * calls getSourceList. showData binds the list and sends clicks to sourceSelected, which packs the
 * choice into an Intent and finishes. Pending requests tagged REQUEST_TAG are cancelled on back.
 */
package com.quadetro.yam.top10lite

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.content.Intent

class SourceSelect : BaseActivity() {

    // ListView
    private var newsSourceListView: ListView? = null
    private var listViewHeader: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set content
        setContentView(R.layout.activity_source_select)

        newsSourceListView = findViewById(R.id.source_list)
        listViewHeader = findViewById(R.id.source_list_view_header)

        // Set no connection textView
        noConnection = findViewById(R.id.no_connection_text)

        // Set before super.onCreate, so BaseActivity.instance already refers to this activity;
        // TopNews builds its request queue from this reference's application context.
        instance = this

        // Pull to refresh
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        // Set refresh listener
        addSwipeRefreshListener(swipeRefreshLayout!!)
        // Set refresh color
        setSwipeRefreshColorScheme(swipeRefreshLayout!!)

        super.onCreate(savedInstanceState)
    }

    override fun onBackPressed() {
        // Cancel pending request
        TopNews.getInstance().cancelPendingRequests(REQUEST_TAG)
        super.onBackPressed()
    }

    /**
     * Emptying sourceList makes getData take its fetch branch instead of reusing the list it
     * holds.
     */
    override fun clearAndGetData() {
        // Clear the list
        sourceList.clear()
        getData()
    }

    override fun getData() {
        setSwipeRefresh(true)
        // An empty list means nothing is held yet, so the alert and list are hidden and
        // getSourceList(true) is called; a non-empty list is shown again without a new request.
        if (sourceList.isEmpty()) {
            // Hide alert
            showNoConnection(false)
            // Hide listView
            showSourceListView(false)
            // Get news source list
            getSourceList(true)
        } else {
            showData()
        }
    }

    override fun showData() {
        // Refresh complete
        setSwipeRefresh(false)
        // A new adapter over sourceList is built on every call, so the ListView reflects the
        // list's current contents.
        val adapter = ArrayAdapter<SourceItem>(this, R.layout.source_list_item, R.id.source_item, sourceList)
        // Set the ArrayAdapter as the ListView's adapter
        newsSourceListView!!.adapter = adapter

        // Add onItemClick listener
        newsSourceListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes sourceList directly, matching the adapter's order; id and name
                // are sent on as strings via toString().
                val sourceId = sourceList[position].id
                val sourceName = sourceList[position].name
                sourceSelected(sourceId.toString(), sourceName.toString(), position)
            }

        }
        showSourceListView(true)
    }

    override fun showConnectionAlert(type: Int) {
        // Refresh is complete
        setSwipeRefresh(false)
        // Hide ListView
        newsSourceListView!!.visibility = View.GONE
        super.showConnectionAlert(type)
    }

    private fun showSourceListView(show: Boolean) {
        if (show) {
            newsSourceListView!!.visibility = View.VISIBLE
            listViewHeader!!.visibility = View.VISIBLE
        } else {
            // Hiding leaves the header's visibility unchanged; only the show branch changes it.
            newsSourceListView!!.visibility = View.GONE
        }
    }

    private fun sourceSelected(id: String, name: String, position: Int) {
        val data = Intent()
        data.putExtra(SourceItem.TAG_ID, id)
        data.putExtra(SourceItem.TAG_TITLE, name)
        data.putExtra(SourceItem.TAG_POSITION, position)
        // The caller reads TAG_ID, TAG_TITLE and TAG_POSITION from this Intent; tapping the third
        // row, for example, sends position 2.
        setResult(android.app.Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        var REQUEST_TAG = "SOURCE_SELECT"
    }
}
