/*
 * Shows a news feed for one source: a Volley request fetches JSON, the answer is parsed into
 * newsList, and a new adapter is built from it on each success. The current source id, name, sort
 * order and source indexes are static fields on BaseActivity, which this activity reads to build
 * the request URL. It writes them when the user picks a source, steps through sources with the
 * arrow buttons, restores the favourite or changes the sort order. Each of those changes ends in
 * getData, which freezes the list and starts the refresh spinner. The response handler then calls
 * showData, or ends in an error or connection alert, and each of these unfreezes the list. The
 * favourite source is kept in SharedPreferences, and swiping a card right saves it with an undo
 * snackbar.
 */
package com.quadetro.yam.top10lite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.ads.MobileAds
import com.google.firebase.messaging.FirebaseMessaging

class FeedActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {


    /**
     * Holds the parsed articles plus at most one ad placeholder; onSwiped looks entries up here by
     * adapter position, so the order must match what the adapter was given.
     */
    private var newsList: ArrayList<NewsItem>? = null
    private var navigationView: NavigationView? = null
    private var drawer: DrawerLayout? = null
    private var recyclerView: RecyclerView? = null
    private var sharedPreferences: SharedPreferences? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    private var sourceView: LinearLayout? = null
    private var sourceViewText: TextView? = null

    companion object {
        val TYPE = 0
        private var REQUEST_TAG = "FEED_REQUEST"
        /**
         * Request codes for SourceSelect; onActivityResult tells the two kinds of answer apart
         * only by these values.
         */
        private var SELECT_SOURCE = 1
        private var SELECT_FAVORITE = 2
        /**
         * Index where showData inserts the single ad placeholder, and the size a list must exceed
         * to get one. For example, 10 articles become 11 entries with the ad at index 5, while 5
         * articles get no ad.
         */
        private var AD_FREQUENCY = 5
    }

    /**
     * Views and the shared source fields are set up before super.onCreate is called, and the
     * drawer toggle is wired after it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_home)
        BaseActivity.instance = this
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView!!.layoutManager = linearLayoutManager
        setSwipeListener(recyclerView!!, ItemTouchHelper.RIGHT)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        addSwipeRefreshListener(swipeRefreshLayout!!)
        setSwipeRefreshColorScheme(swipeRefreshLayout!!)
        noConnection = findViewById(R.id.no_connection_text)
        sourceView = findViewById(R.id.current_source_layout)
        sourceViewText = findViewById(R.id.text_view_current_source)
        newsList = ArrayList()
        loadSavedSettings()
        // Makes AutoRestart the handler for uncaught exceptions on any thread that has no handler
        // of its own.
        Thread.setDefaultUncaughtExceptionHandler(AutoRestart(this))
        drawer = findViewById(R.id.drawer_layout_home)
        navigationView = findViewById(R.id.navigation_view)
        navigationView!!.setNavigationItemSelectedListener(this)
        // A null tint list keeps the drawer icons in their own colours.
        navigationView!!.itemIconTintList = null
        val nextSource: ImageButton = findViewById(R.id.next_source)
        nextSource.setOnClickListener(this)
        val previousSource: ImageButton = findViewById(R.id.prev_source)
        previousSource.setOnClickListener(this)
        setNavigationMain(BaseActivity.sourceName!!)
        super.onCreate(savedInstanceState)
        // Without an action bar, drawerToggle stays null and the home button is not shown.
        if (supportActionBar != null) {
            drawerToggle =
                ActionBarDrawerToggle(
                    this, drawer, R.string.drawer_open,
                    R.string.drawer_close
                )
            drawer!!.addDrawerListener(drawerToggle!!)
            drawerToggle!!.syncState()
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        FirebaseMessaging.getInstance().subscribeToTopic("news")
        // A launching intent that carries a "url" extra opens that address in the web view right
        // after setup.
        if (intent.hasExtra("url")) {
            showWebView(intent.getStringExtra("url"))
        }
    }


    override fun onBackPressed() {
        // An open drawer takes the back press for itself, so the activity is only left when the
        // drawer is closed.
        if (drawer!!.isDrawerOpen(GravityCompat.START)) {
            drawer?.closeDrawer(GravityCompat.START)
        } else {
            // Cancel pending request on back button pressed
            TopNews.getInstance().cancelPendingRequests(REQUEST_TAG)
            super.onBackPressed()
        }
    }


    override fun onResume() {
        super.onResume()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.feed_activity_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Runs for every item, including ids not matched below, and the method returns true in all
        // cases.
        closeDrawer()
        when (item.itemId) {
            R.id.select_source -> {
                getSources(SELECT_SOURCE)
            }
            R.id.sort_by -> {
                showSortOrders()
            }
            R.id.set_favorite_source -> {
                getSources(SELECT_FAVORITE)
            }
            android.R.id.home -> if (drawer!!.isDrawerOpen(GravityCompat.START)) {
                drawer!!.closeDrawer(GravityCompat.START)
            } else {
                drawer!!.openDrawer(GravityCompat.START)
            }
        }
        return true
    }


    /**
     * Results that are not RESULT_OK, such as a cancelled picker, are ignored. Both branches read
     * id, title and position from SourceItem extras, and position falls back to 0. Only
     * SELECT_SOURCE switches and reloads the feed; SELECT_FAVORITE only stores the choice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_SOURCE) {

                val sourceId = data!!.getStringExtra(SourceItem.TAG_ID)
                val sourceName: String = data.getStringExtra(SourceItem.TAG_TITLE)
                setSourceAndGetNews(sourceId!!, sourceName)
                BaseActivity.currentSourceIndex = data.getIntExtra(SourceItem.TAG_POSITION, 0)
            } else if (requestCode == SELECT_FAVORITE) {
                val sourceId = data!!.getStringExtra(SourceItem.TAG_ID)
                val sourceName: String = data.getStringExtra(SourceItem.TAG_TITLE)
                setFavorite(sourceId!!, sourceName)
                BaseActivity.favSourceIndex = data.getIntExtra(SourceItem.TAG_POSITION, 0)
            }
        }
    }


    /**
     * Does not clear newsList itself; the success handler in volleyFeedRequest clears it before
     * refilling.
     */
    override fun clearAndGetData() {
        getData()
    }

    /**
     * Builds the URL by replacing the source and order placeholders in NewsItem.GET_URL. Freezing
     * the list blocks scrolling and layout until showData, showErrorAlert or showConnectionAlert
     * unfreezes it.
     */
    override fun getData() {
        setSwipeRefresh(true)
        showNoConnection(false)
        recyclerView?.setLayoutFrozen(true)
        val newsUrl = NewsItem.GET_URL.replace(NewsItem.TAG_DEFAULT_SOURCE, BaseActivity.sourceId!!)
            .replace(NewsItem.TAG_DEFAULT_ORDER, BaseActivity.sortOrder!!)
        volleyFeedRequest(newsUrl)
    }

    // Send news data to adapter
    override fun showData() {
        setSwipeRefresh(false)
        val size = newsList!!.size
        // Only the first call on a list inserts the placeholder; the list is cleared on every
        // successful response, so refreshes do not add more ads.
        if (size > AD_FREQUENCY) {
            val adNewsItem = NewsItem()
            adNewsItem.viewType = CardAdapter.AD_TYPE
            newsList!!.add(AD_FREQUENCY, adNewsItem)
        }
        // A new adapter replaces the old one on each load instead of notifying the existing one.
        val cardAdapter = CardAdapter(newsList!!, TYPE)
        recyclerView?.adapter = cardAdapter
        recyclerView?.visibility = View.VISIBLE
        recyclerView?.setLayoutFrozen(false)
        setSourceView(true)
    }


    private fun setNavigationMain(sourceName: String) {
        navigationView?.menu?.findItem(R.id.fav_main)
            ?.setTitle(sourceName)
    }

    /**
     * On first run the default source is written, so the reads below find a stored id. The sort
     * order is not stored and always starts at SORT_DEFAULT.
     */
    private fun loadSavedSettings() {
        sharedPreferences = getSharedPreferences(SourceItem.SOURCE_PREFERENCES, Context.MODE_PRIVATE)
        if (sharedPreferences?.getString(SourceItem.PRIMARY_SOURCE_ID, null) == null) {
            val primarySourceEditor: SharedPreferences.Editor? = sharedPreferences?.edit()
            primarySourceEditor?.putString(SourceItem.PRIMARY_SOURCE_ID, NewsItem.DEFAULT_SOURCE)
            primarySourceEditor?.putString(SourceItem.PRIMARY_SOURCE_NAME, NewsItem.DEFAULT_SOURCE_NAME)
            primarySourceEditor?.apply()
        }
        BaseActivity.sourceId = sharedPreferences?.getString(SourceItem.PRIMARY_SOURCE_ID, NewsItem.DEFAULT_SOURCE)
        BaseActivity.sortOrder = NewsItem.SORT_DEFAULT
        BaseActivity.sourceName =
            sharedPreferences?.getString(SourceItem.PRIMARY_SOURCE_NAME, NewsItem.DEFAULT_SOURCE_NAME)

    }

    /**
     * Changing source always resets the sort order, and the old items are dropped before the new
     * request is sent.
     */
    private fun setSourceAndGetNews(sourceId: String, sourceName: String) {
        BaseActivity.sortOrder = NewsItem.SORT_DEFAULT
        BaseActivity.sourceId = sourceId
        BaseActivity.sourceName = sourceName
        sourceViewText?.text = BaseActivity.sourceName
        newsList?.clear()
        getData()
    }

    private fun getSources(requestCode: Int) {
        val getSources = Intent(this, SourceSelect::class.java)
        startActivityForResult(getSources, requestCode)
    }


    /**
     * The popup is anchored to the sort_by toolbar item's view.
     */
    private fun showSortOrders() {
        val menuItemView = findViewById<View>(R.id.sort_by)
        val sortPopupMenu = PopupMenu(this, menuItemView)
        val menuInflater = sortPopupMenu.menuInflater
        menuInflater.inflate(R.menu.sort_menu, sortPopupMenu.menu)
        sortPopupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.top -> BaseActivity.sortOrder = NewsItem.SORT_TOP
                    R.id.latest -> BaseActivity.sortOrder = NewsItem.SORT_LATEST
                    R.id.popular -> BaseActivity.sortOrder = NewsItem.SORT_POPULAR
                    R.id.default_order -> BaseActivity.sortOrder = NewsItem.SORT_DEFAULT
                }
                // Reloads after any click, even one on an id not matched above; returning false
                // reports the click as unhandled.
                getData()
                return false
            }
        })
        sortPopupMenu.show()
    }



    /**
     * The tag lets onBackPressed cancel this request. The status field is compared
     * case-insensitively with STATUS_OK, and articles are added in array order after the old list
     * is cleared.
     */
    private fun volleyFeedRequest(url: String) {
        val jsonObjectReq = JsonObjectRequest(
            url, null,
            Response.Listener { jsonObject ->
                try {
                    val responseStatus = jsonObject.getString(NewsItem.TAG_STATUS)
                    if (responseStatus.equals(NewsItem.STATUS_OK, ignoreCase = true)) {
                        newsList?.clear()
                        val jsonArray = jsonObject.getJSONArray(NewsItem.TAG_JSON_ARRAY)
                        for (i in 0 until jsonArray.length()) {
                            val jsonObjectNews = jsonArray.getJSONObject(i)
                            val newsItem = NewsItem()
                            newsItem.title = NewsItem.getTitle(jsonObjectNews)
                            newsItem.content = NewsItem.getContent(jsonObjectNews)
                            newsItem.url = NewsItem.getUrl(jsonObjectNews)
                            val imageUrl = NewsItem.getImageUrl(jsonObjectNews)
                            // The literal text "null" means no image. Any other value not starting
                            // with "http", such as "//host/image.png", gets the prefix "http:".
                            if (imageUrl.equals("null", ignoreCase = true)) {
                                newsItem.imageUrl = null
                            } else if (!imageUrl.startsWith("http")) {
                                newsItem.imageUrl = "http:$imageUrl"
                            } else {
                                newsItem.imageUrl = imageUrl
                            }
                            newsList?.add(newsItem)
                        }
                        showData()
                    } else {
                        val message = jsonObject.getString(NewsItem.TAG_MESSAGE)
                        // Shows the source name instead of its id, so "src-1 is unavailable"
                        // becomes "Source One is unavailable" for id "src-1" and name "Source
                        // One".
                        val errorMessage = message.replace(BaseActivity.sourceId!!,BaseActivity.sourceName!!)
                        showErrorAlert(errorMessage)
                    }
                } catch (e: Exception) {
                    // An answer lacking a field is treated like one that cannot be read.
                    e.printStackTrace()
                    // Also catches exceptions thrown from showData, since it runs inside this try.
                    showConnectionAlert(NewsItem.TYPE)
                }
            }, Response.ErrorListener { volleyError ->
                if (volleyError is ServerError) {
                    // For a ServerError, the message is blamed on the current sort order and
                    // source name; any other Volley error gets the connection alert.
                    val errorString = getString(R.string.sort_error, BaseActivity.sortOrder, BaseActivity.sourceName)
                    showErrorAlert(errorString)
                } else {
                    showConnectionAlert(NewsItem.TYPE)
                }
            }
        )
        TopNews.getInstance().addToRequestQueue(jsonObjectReq, REQUEST_TAG)
    }


    // Hides the news list before showing the connection alert
    override fun showConnectionAlert(type: Int) {
        // Unlike showErrorAlert, this hides the list, but it still stops the spinner and unfreezes
        // the list so a later load can lay it out.
        setSwipeRefresh(false)
        recyclerView?.setLayoutFrozen(false)
        recyclerView?.visibility = View.GONE
        super.showConnectionAlert(type)
    }

    //show error alert for a failed feed request; dismissing it resets the sort order
    private fun showErrorAlert(message: String) {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogCustom)
        alertDialog.setTitle(R.string.sorry)
        alertDialog.setIcon(R.drawable.ic_action_error)
        alertDialog.setCancelable(true)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(R.string.ok) { dialog, _ ->
            BaseActivity.sortOrder = NewsItem.SORT_DEFAULT
            dialog.dismiss()
        }
        alertDialog.show()
        setSwipeRefresh(false)
        recyclerView?.setLayoutFrozen(false)

    }

    /**
     * Called here only with true, after each successful load.
     */
    private fun setSourceView(show: Boolean) {
        if (show) {
            sourceViewText?.text = BaseActivity.sourceName
            sourceView?.visibility = View.VISIBLE
        } else {
            sourceView?.visibility = View.GONE
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.select_source -> getSources(SELECT_SOURCE)
            R.id.fav_main -> {
                // Restores the favourite from preferences with the default sort order. Copying
                // favSourceIndex makes the arrow buttons continue stepping from the favourite's
                // position.
                BaseActivity.sourceId = sharedPreferences?.getString(
                    SourceItem.PRIMARY_SOURCE_ID, NewsItem.DEFAULT_SOURCE
                )
                BaseActivity.sortOrder = NewsItem.SORT_DEFAULT
                BaseActivity.sourceName =
                    sharedPreferences?.getString(SourceItem.PRIMARY_SOURCE_NAME, NewsItem.DEFAULT_SOURCE_NAME)
                BaseActivity.currentSourceIndex = BaseActivity.favSourceIndex
                newsList?.clear()
                getData()
            }
            R.id.saved_newses -> {
                val savedItems = Intent(this, SavedNews::class.java)
                startActivity(savedItems)
            }
            R.id.write_to_us -> {
                val toEmail = getString(R.string.my_email)
                val subject = getString(R.string.email_subject)
                val message = getString(R.string.empty_string)
                // Sends the mail with an empty body taken from a string resource.
                sendMail(toEmail, subject, message)
            }
            R.id.share_app -> shareItem(getString(R.string.app_link))
        }
        // Runs after every item, including unmatched ids.
        closeDrawer()
        return true
    }

    private fun closeDrawer() {
        val dl = findViewById<DrawerLayout>(R.id.drawer_layout_home)
        dl.closeDrawer(GravityCompat.START)
    }

    /**
     * The toast appears even when nothing changes. The comparison is by name, ignoring case, so a
     * source with a different id but the same name is not stored. The feed currently shown stays
     * as it is.
     */
    private fun setFavorite(setSourceId: String, setSourceName: String) {
        val currentFavorite =
            sharedPreferences?.getString(SourceItem.PRIMARY_SOURCE_NAME, NewsItem.DEFAULT_SOURCE_NAME)
        showToast(getString(R.string.set_source_done, setSourceName))
        if (!setSourceName.equals(currentFavorite, ignoreCase = true)) {
            val sharedPreferencesEditor = sharedPreferences?.edit()
            sharedPreferencesEditor?.putString(SourceItem.PRIMARY_SOURCE_ID, setSourceId)
            sharedPreferencesEditor?.putString(SourceItem.PRIMARY_SOURCE_NAME, setSourceName)
            sharedPreferencesEditor?.apply()
            setNavigationMain(setSourceName)
        }
    }

    fun showNewsApiWebSite(view: View) {
        closeDrawer()
        showWebView("https://newsapi.org/")
    }


    /**
     * Undo deletes the item that was just saved.
     */
    override fun showSnackBar(stringId: Int, lastItem: NewsItem, position: Int) {
        val mainContentView = findViewById<View>(android.R.id.content)
        val undoClickListener =
            View.OnClickListener { deleteSavedItem(lastItem) }
        val snackbar = Snackbar.make(mainContentView, stringId, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo, undoClickListener)
            .setActionTextColor(Color.RED)
        val sbView = snackbar.view
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        snackbar.show()
    }

    override fun onClick(view: View) {
        // Until a source index and the source list exist, a tap only fetches the source list.
        // While the list is scrolling, the tap is refused with a toast.
        if (BaseActivity.currentSourceIndex == -1 || BaseActivity.sourceList.isEmpty()) {
            showToast(getString(R.string.getting_sources))
            getSourceList()
        } else if (recyclerView?.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            showToast(getString(R.string.getting_news))
        } else {
            when (view.id) {
                R.id.prev_source -> {
                    // Wraps around: with 4 sources, prev at index 0 moves to 3.
                    if (BaseActivity.currentSourceIndex == 0) {
                        BaseActivity.currentSourceIndex = BaseActivity.sourceList.size - 1
                    } else {
                        BaseActivity.currentSourceIndex -= 1
                    }
                    val sourceId =
                        BaseActivity.sourceList[BaseActivity.currentSourceIndex].id
                    val sourceName =
                        BaseActivity.sourceList[BaseActivity.currentSourceIndex].name
                    setSourceAndGetNews(sourceId!!, sourceName!!)
                }
                R.id.next_source -> {
                    // Wraps around: with 4 sources, next at index 3 moves to 0.
                    if (BaseActivity.currentSourceIndex == BaseActivity.sourceList.size - 1) {
                        BaseActivity.currentSourceIndex = 0
                    } else {
                        BaseActivity.currentSourceIndex += 1
                    }
                    val sourceId =
                        BaseActivity.sourceList[BaseActivity.currentSourceIndex].id
                    val sourceName =
                        BaseActivity.sourceList[BaseActivity.currentSourceIndex].name
                    setSourceAndGetNews(sourceId!!, sourceName!!)
                }
            }
        }
    }

    //Save news by swiping
    private fun setSwipeListener(mRecyclerView: RecyclerView, direction: Int) {
        // Zero drag flags turn dragging off, so only swipes in the given direction (RIGHT here)
        // are reported.
        val swipeHelper = object : ItemTouchHelper.SimpleCallback(0, direction) {
            override fun onMove(
                recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                val position = viewHolder.adapterPosition
                val listItem = newsList?.get(position)
                val cardAdapter = mRecyclerView.adapter as CardAdapter
                // Rebinding all rows brings the swiped card back, so swiping saves an item without
                // removing it from the feed.
                cardAdapter.notifyDataSetChanged()
                // The ad placeholder is no article and is not saved.
                if (listItem!!.viewType == CardAdapter.AD_TYPE) return
                // The undo snackbar appears only when saveNews reports success.
                val saveDone = saveNews(listItem)
                if (saveDone) {
                    showSnackBar(R.string.save_done, listItem, position)
                }
            }
        }
        ItemTouchHelper(swipeHelper).attachToRecyclerView(mRecyclerView)
    }

}
