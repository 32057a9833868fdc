/*
 * Lists the news items saved in the local database, lets the user swipe one right to delete it
 * with an undo, delete everything after a confirmation, and filter by title through system search.
 * The list lives in the companion's savedNewsStatic, is reloaded from DatabaseHandler on every
 * onResume, and handleIntent then narrows it when the intent is a search. isSearch makes the next
 * resume show the full list again. When the list becomes empty or filled, the view switches
 * between the recycler and the empty view and the options menu is rebuilt.
 */
package com.quadetro.yam.top10lite

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

class SavedNews : BaseActivity() {
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var searchView: SearchView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // instance is also the Context that deleteAllConfirm builds its dialog with.
        instance = this
        setContentView(R.layout.activity_saved_news)
        recyclerView = findViewById(R.id.saved_recycler_view)
        val layoutManager = LinearLayoutManager(this)
        // noConnection is pointed at the no-saved-item view, so showNoConnection toggles the
        // empty-list message on this screen.
        noConnection = findViewById(R.id.no_saved_item)
        recyclerView!!.layoutManager = layoutManager
        setSwipeListener(recyclerView!!, ItemTouchHelper.RIGHT)

        super.onCreate(savedInstanceState)
        loadAds()
    }


    private fun getSavedNews(): ArrayList<NewsItem> {
        val databaseHandler = DatabaseHandler(this)
        return databaseHandler.getSavedItems()
    }

    private fun showSavedNews(savedNews: ArrayList<NewsItem>?) {
        // A null or empty list gets no adapter and shows the empty view instead.
        if (savedNews != null && savedNews.size > 0) {
            adapter = CardAdapter(savedNews, TYPE)
            recyclerView!!.adapter = adapter
            recyclerView!!.visibility = View.VISIBLE
            showNoConnection(false)
        } else {
            showNoSavedItem()
        }
    }

    override fun onResume() {
        super.onResume()
        instance = this
        // Expanding, dropping focus and iconifying again collapses this screen's search view.
        if (searchView != null) {
            searchView!!.isIconified = false
            searchView!!.clearFocus()
            searchView!!.isIconified = true
        }
        // Reloading from the database on each resume discards any earlier search filter held in
        // the shared list.
        savedNewsStatic = getSavedNews()
        // isSearch still set means search results were shown last time, so the full list is shown
        // instead of filtering the same search intent again.
        if (isSearch) {
            showSavedNews(savedNewsStatic)
            isSearch = false
        } else {
            handleIntent(intent)
        }
        if (searchView != null) {
            searchView!!.isIconified = false
            searchView!!.clearFocus()
            searchView!!.isIconified = true
        }
    }


    override fun showSnackBar(stringId: Int, lastItem: NewsItem, position: Int) {
        val listener = View.OnClickListener {
            saveNews(lastItem)
            // saveNews writes the item back to the database, because onSwiped already deleted it
            // there.
            undoClicked(lastItem, position)
        }
        val snackbar = Snackbar.make(findViewById(android.R.id.content),
                stringId, Snackbar.LENGTH_LONG
        ).setAction(R.string.undo, listener).setActionTextColor(Color.RED)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        snackbar.show()
    }

    private fun undoClicked(item: NewsItem, position: Int) {
        savedNewsStatic!!.add(position, item)
        // A size of 1 after the insert means the list was empty and the empty view was showing, so
        // the recycler and the menu are restored.
        if (savedNewsStatic!!.size == 1) {
            recyclerView!!.visibility = View.VISIBLE
            showNoConnection(false)
            invalidateOptionsMenu()
        }
        adapter!!.notifyDataSetChanged()
    }

    private fun setSwipeListener(recyclerView: RecyclerView, swipeDirs: Int) {
        val itemTouchHelperCallback =
                object : ItemTouchHelper.SimpleCallback(0,
                        swipeDirs) {
                    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                        target: RecyclerView.ViewHolder): Boolean {
                        return false
                    }

                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                        val position = viewHolder.adapterPosition
                        // The adapter position indexes savedNewsStatic directly, which works
                        // because the adapter was built from that same list in the same order.
                        val listItem = savedNewsStatic!![position]
                        val adapter = recyclerView.adapter as CardAdapter
                        // The database row is removed right away, and the snackbar's undo re-saves
                        // it.
                        deleteSavedItem(listItem)
                        showSnackBar(R.string.delete_done, listItem, position)
                        // The item is removed by equality, so the first element equal to it is
                        // dropped.
                        savedNewsStatic!!.remove(listItem)
                        if (savedNewsStatic!!.size < 1) {
                            showNoSavedItem()
                        }
                        adapter.notifyDataSetChanged()
                    }
                }
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Search and delete-all are offered only while items exist and no search result is
        // showing; every invalidateOptionsMenu call re-runs this check.
        if (savedNewsStatic!!.size > 0 && !isSearch) {
            menuInflater.inflate(R.menu.saved_news_activity_menu, menu)
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            searchView = menu!!.findItem(R.id.menu_search).actionView as SearchView
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            searchView!!.setIconifiedByDefault(true)

        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_delete -> {
                deleteAllConfirm()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun deleteAll() {
        super.deleteAll()
        // The in-memory list is cleared alongside the base deletion, and this snackbar offers no
        // undo.
        savedNewsStatic!!.clear()
        val snackbar = Snackbar.make(findViewById(android.R.id.content),
                R.string.delete_done,
                Snackbar.LENGTH_LONG)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(this@SavedNews, R.color.colorPrimary))
        snackbar.show()
        showNoSavedItem()
    }

    private fun showNoSavedItem() {
        recyclerView!!.visibility = View.GONE
        showNoConnection(true)
        invalidateOptionsMenu()
    }

    private fun deleteAllConfirm() {
        // The dialog uses the shared instance as its Context; OK runs deleteAll and Cancel only
        // closes the dialog.
        val builder = AlertDialog.Builder(instance as Context, R.style.AlertDialogCustom)
        builder.setIcon(R.drawable.ic_action_error)
        builder.setTitle(R.string.delete_all_saved)
        builder.setMessage(R.string.want_to_continue)
        builder.setPositiveButton(R.string.ok) { _, _ -> deleteAll() }
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
        Log.d("Alex", "Dial: ")
        builder.show()
    }


    private fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            isSearch = true
            val query = intent.getStringExtra(SearchManager.QUERY)
            val matches = ArrayList<NewsItem>()
            for (item in savedNewsStatic!!) {
                // The match is a case-insensitive substring test on the title, so the query "MARS"
                // matches the title "Life on Mars?".
                if (item.title!!.toLowerCase().contains(query!!.toLowerCase())) {
                    matches.add(item)
                }
            }
            // The filtered list replaces the shared one, so swipes and undo work on the filtered
            // positions until the next reload.
            savedNewsStatic = matches
            showSavedNews(savedNewsStatic)
        } else {
            isSearch = false
            showSavedNews(savedNewsStatic)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // A search submitted while this screen is already open is filtered here.
        handleIntent(intent)
    }

    companion object {
        /**
         * Companion state is shared by every SavedNews instance and outlives a recreated activity.
         */
        private var savedNewsStatic: ArrayList<NewsItem>? = null
        private var isSearch = false
        val TYPE = 1
    }


}
