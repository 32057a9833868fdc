/*
 * Runs SavedNews against DatabaseHandler in Robolectric's application context, with two articles
 * saved before each test. The tests check the list, with descriptions hidden, and the empty state,
 * which has no menu. They also check that a swipe deletes a row and undo puts it back in its
 * place, that delete all waits for a confirmation, and that a search narrows the list. The last
 * test checks that a version 1 database gains the image column and keeps its rows. The test's own
 * handler reads the same rows the activity writes.
 */
package com.quadetro.yam.top10lite

import android.app.SearchManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.support.v7.app.AlertDialog
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.RecyclerView
import android.view.View
import com.quadetro.yam.top10lite.TestSupport.idle
import com.quadetro.yam.top10lite.TestSupport.titles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SavedNewsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val database = DatabaseHandler(context)

    @Before
    fun saveTwo() {
        // The lists the tests expect follow this saving order.
        for (title in listOf("Life on Mars", "Rail line reopens")) {
            // Each title gets its own URL, so the two rows are distinct articles.
            database.addNewsItem(NewsItem().apply { this.title = title; url = "https://example.com/$title" })
        }
    }

    /**
     * Returns the controller, not the activity, so a test can pause and resume an instance.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(SavedNews::class.java, intent).setup()

    private fun list(activity: SavedNews) = activity.findViewById<RecyclerView>(R.id.saved_recycler_view)

    /**
     * A fresh menu is inflated each time. With saved rows it holds two items; with none it holds
     * zero.
     */
    private fun menuSize(activity: SavedNews) = MenuBuilder(activity).also { activity.onCreateOptionsMenu(it) }.size()

    @Test
    fun listsTheSavedArticlesAndNoneShowsTheEmptyTextWithoutMenu() {
        val activity = launch().get()
        assertEquals(listOf("Life on Mars", "Rail line reopens"), titles(list(activity)))
        // Saved cards are built with SavedNews.TYPE, which hides the description.
        assertEquals(View.GONE, list(activity).getChildAt(0).findViewById<View>(R.id.news_description).visibility)
        assertEquals(2, menuSize(activity))
        // The first activity has already loaded its rows, so the empty state is checked on a new
        // launch.
        database.deleteAll()
        val empty = launch().get()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.no_saved_item).visibility)
        assertEquals(View.GONE, list(empty).visibility)
        assertEquals(0, menuSize(empty))
    }

    @Test
    fun swipeDeletesAndUndoSavesAgainAtItsPlace() {
        val activity = launch().get()
        // The swipe removes the row from both the database and the list.
        TestSupport.swipeRight(list(activity), 0)
        idle()
        assertEquals(listOf("Rail line reopens"), database.getSavedItems().map { it.title })
        assertEquals(listOf("Rail line reopens"), titles(list(activity)))
        // Undo stores the article again, and it returns at index 0, so the order is the same as
        // before.
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        idle()
        assertEquals(2, database.getSavedItems().size)
        assertEquals(listOf("Life on Mars", "Rail line reopens"), titles(list(activity)))
    }

    @Test
    fun deleteAllAfterConfirm() {
        val activity = launch().get()
        // Delete asks for a confirmation first; only the positive button clears the table.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, database.getSavedItems().size)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_saved_item).visibility)
    }

    @Test
    fun searchShowsTheMatchingTitlesAndBackShowsAll() {
        val all = launch()
        all.pause()
        // The query is in capitals, yet it matches "Life on Mars", so the title search ignores
        // case.
        val search = Intent(context, SavedNews::class.java).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "MARS")
        val matches = launch(search)
        assertEquals(listOf("Life on Mars"), titles(list(matches.get())))
        matches.pause().stop().destroy()
        // After the search screen is gone, the first instance shows both rows again when it
        // resumes.
        all.resume()
        idle()
        assertEquals(listOf("Life on Mars", "Rail line reopens"), titles(list(all.get())))
    }

    @Test
    fun versionOneDatabaseGetsTheImageColumnAndKeepsItsRows() {
        // The handler is closed first so that the "newsApp" file can be deleted and built again in
        // the old shape.
        database.close()
        context.deleteDatabase("newsApp")
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("newsApp"), null).use {
            // Version 1 has no image column, and the article URL is kept in src_id.
            it.execSQL("CREATE TABLE saved(id INTEGER PRIMARY KEY,name TEXT,src_id TEXT)")
            it.execSQL("INSERT INTO saved(name, src_id) VALUES (?, ?)", arrayOf("Old story", "https://example.com/old"))
            it.version = 1
        }
        // Opening at the newer version upgrades the table. The old row keeps its data with a null
        // image, and a new row stores its image URL.
        val upgraded = DatabaseHandler(context)
        upgraded.addNewsItem(NewsItem().apply { title = "New story"; url = "https://example.com/new"; imageUrl = "https://example.com/new.png" })
        val items = upgraded.getSavedItems()
        assertEquals(listOf("Old story", "New story"), items.map { it.title })
        assertNull(items[0].imageUrl)
        assertEquals("https://example.com/new.png", items[1].imageUrl)
    }
}
