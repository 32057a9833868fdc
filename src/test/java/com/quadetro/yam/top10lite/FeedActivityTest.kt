/*
 * Runs FeedActivity under Robolectric and checks what a person sees: the favorite feed with its ad
 * card, pull to refresh, sorting, picking and stepping sources, saving by swipe, the drawer's
 * intents, the error paths and the back key. Each test starts from TestSupport.reset() and
 * launches with setup(), which takes the activity through create, start and resume. Volley answers
 * arrive later on the main looper, so the tests poll with waitFor until the list, a dialog or a
 * view has changed. Results are read back from views, BaseActivity's companion fields, the source
 * preferences, the latest dialog or toast, and the intents the activity started.
 */
package com.quadetro.yam.top10lite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.firebase.messaging.FirebaseMessaging
import com.quadetro.yam.top10lite.TestSupport.find
import com.quadetro.yam.top10lite.TestSupport.idle
import com.quadetro.yam.top10lite.TestSupport.titles
import com.quadetro.yam.top10lite.TestSupport.waitFor
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The h2000dp screen is tall enough for the RecyclerView to lay out every card of an eight-entry
 * feed, so getChildAt can reach position 5, where the ad card sits.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class FeedActivityTest {

    /**
     * Runs before each test with the default root. The tests that need another answer call reset
     * again with their own root before they launch.
     */
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * A null intent gives Robolectric's default launch intent. setup() returns only after resume,
     * when the first request has been queued but not yet answered.
     */
    private fun launch(intent: Intent? = null): FeedActivity =
        Robolectric.buildActivity(FeedActivity::class.java, intent).setup().get()

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * The list is empty until the feed request has been answered and an adapter set, so this waits
     * for at least one title.
     */
    private fun launchAndWait() = launch().also { activity -> waitFor { titles(list(activity)).isNotEmpty() } }

    private fun source(activity: Activity) = activity.findViewById<TextView>(R.id.text_view_current_source).text.toString()

    /**
     * A reload replaces the list asynchronously, so the tests wait for the first title the new
     * source or order is known to give.
     */
    private fun waitForFirstTitle(activity: Activity, title: String) = waitFor { titles(list(activity)).firstOrNull() == title }

    private fun prefs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences(SourceItem.SOURCE_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * The cast keeps null so waitFor can poll until an alert has been shown.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** Picks a source the way a person does: SourceSelect as the feed started it, then its result. */
    private fun pickSource(feed: FeedActivity, menuItem: Int, position: Int) {
        // The feed starts SourceSelect for a result, but Robolectric does not run a started
        // activity. The test builds SourceSelect with the same intent, waits until its sources
        // have loaded, clicks a row and then hands the result back to the feed. Positions follow
        // the answer's order: 0 is Google News, 1 is BBC News and 2 is The Verge.
        feed.onOptionsItemSelected(RoboMenuItem(menuItem))
        val started = shadowOf(feed).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SourceSelect::class.java, started.intent).setup().get()
        val sources = select.findViewById<ListView>(R.id.source_list)
        waitFor { sources.adapter != null }
        sources.performItemClick(null, position, 0)
        shadowOf(feed).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
    }

    @Test
    fun launchShowsTheFavoriteFeedWithAnAdCardAndPullRefreshes() {
        val activity = launchAndWait()
        val list = list(activity)
        assertEquals("Google News", source(activity))
        assertTrue("news" in FirebaseMessaging.getInstance().topics)
        assertEquals("City opens its first night library", titles(list)[0])
        // Eight entries, with the AdView among them at position 5. The count is checked again
        // after the refresh, which shows that a refresh replaces the list rather than appending to
        // it.
        assertEquals(8, list.adapter!!.itemCount)
        assertTrue(list.getChildAt(5) is AdView && list.getChildAt(5).visibility == View.VISIBLE)
        // The image comes through its own ImageRequest, after the titles. The second card's
        // article has no image URL, so its ImageView stays GONE.
        waitFor { list.getChildAt(0).findViewById<ImageView>(R.id.news_image).drawable != null }
        assertEquals(View.GONE, list.getChildAt(1).findViewById<ImageView>(R.id.news_image).visibility)
        val first = list.adapter
        TestSupport.pullToRefresh(activity.findViewById(R.id.swipe_refresh_layout))
        // A refresh installs a new adapter, so a different instance marks the reload as done. Once
        // it is done, the spinner must be off again.
        waitFor { list.adapter !== first }
        assertEquals(8, list.adapter!!.itemCount)
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
    }

    @Test
    fun cardOpensItsArticleInTheWebView() {
        val activity = launchAndWait()
        // The card's click listener calls showWebView with its item's URL; nextStartedActivity
        // takes that intent off the activity.
        list(activity).getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewHandler::class.java.name, started.component!!.className)
        assertEquals("https://example.com/google-news/1", started.getStringExtra(WebViewHandler.URL))
    }

    private fun sortBy(activity: FeedActivity, position: Int) {
        // Sort by opens a popup list rather than a dialog. idle() lets it be shown, and its
        // ListView is found in the window added last.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.sort_by))
        idle()
        val popup = find(WindowManagerGlobal.getInstance().windowViews.last(), ListView::class.java)!!
        popup.performItemClick(null, position, 0)
    }

    @Test
    fun sortOrderReloadsTheFeedAndAnOrderTheSourceLacksShowsTheSortError() {
        val activity = launchAndWait()
        // Position 1 gives NewsItem.SORT_LATEST, and position 2 asks for "popular", which Google
        // News does not offer.
        sortBy(activity, 1)
        waitForFirstTitle(activity, "Rail line reopens after winter repairs")
        assertEquals(NewsItem.SORT_LATEST, BaseActivity.sortOrder)
        sortBy(activity, 2)
        waitFor { latestDialog() != null }
        val dialog = latestDialog()!!
        assertEquals("The sort order \"popular\" is not available for Google News.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // After OK, the order is back to SORT_DEFAULT, while the first card is still the one the
        // latest order gave.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(NewsItem.SORT_DEFAULT, BaseActivity.sortOrder)
        assertEquals("Rail line reopens after winter repairs", titles(list(activity))[0])
    }

    @Test
    fun serviceErrorShowsItsMessageWithTheSourceName() {
        // The preferences are committed before the launch because the feed reads the favorite as
        // it starts. The message shows the stored name, not the id.
        prefs().edit().putString(SourceItem.PRIMARY_SOURCE_ID, "no-such-source")
            .putString(SourceItem.PRIMARY_SOURCE_NAME, "Nowhere News").commit()
        launch()
        waitFor { latestDialog() != null }
        assertEquals("The news source you've entered (Nowhere News) doesn't exist.",
            latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun noConnectionHidesTheListAndShowsTheNoConnectionText() {
        // With a root that nothing answers, the error listener shows the news variant of the
        // no-connection text and hides the list.
        TestSupport.reset(TestSupport.stoppedRoot())
        val activity = launch()
        val text = activity.findViewById<TextView>(R.id.no_connection_text)
        waitFor { text.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_connection_news), text.text.toString())
        assertEquals(View.GONE, list(activity).visibility)
    }

    @Test
    fun answerLackingAFieldStopsTheSpinnerAndShowsTheNoConnectionText() {
        // Port 0 lets the system choose a free loopback port. The one article in the answer has no
        // title, so reading it fails even though the status is "ok".
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = """{"status":"ok","articles":[{"url":"https://example.com/untitled"}]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        TestSupport.reset("http://${server.address.hostString}:${server.address.port}")
        val activity = launch()
        waitFor { activity.findViewById<View>(R.id.no_connection_text).visibility == View.VISIBLE }
        // The parse failure must still stop the spinner, not only show the text.
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
        // A delay of 0 closes the server at once.
        server.stop(0)
    }

    @Test
    fun chosenSourceReloadsTheFeedWithoutAnAdForFewArticles() {
        val activity = launchAndWait()
        pickSource(activity, R.id.select_source, 1)
        waitForFirstTitle(activity, "Parliament debates the budget")
        assertEquals("BBC News", source(activity))
        // BBC News has three articles and no ad entry. currentSourceIndex follows the picked
        // position.
        assertEquals(3, list(activity).adapter!!.itemCount)
        assertEquals(1, BaseActivity.currentSourceIndex)
    }

    @Test
    fun favoriteSourceIsStoredAndNamesTheDrawerItem() {
        val activity = launchAndWait()
        pickSource(activity, R.id.set_favorite_source, 2)
        // The favorite's id goes to the preferences, and its name becomes the title of the
        // drawer's favorite item and appears in the toast.
        assertEquals("the-verge", prefs().getString(SourceItem.PRIMARY_SOURCE_ID, null))
        val navigation = activity.findViewById<NavigationView>(R.id.navigation_view)
        assertEquals("The Verge", navigation.menu.findItem(R.id.fav_main).title.toString())
        assertEquals("The Verge is now your favorite source", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favoriteDrawerItemReloadsTheStoredFavorite() {
        val activity = launchAndWait()
        // The favorite is changed after the launch, so the drawer item must read the stored
        // favorite when it is clicked.
        prefs().edit().putString(SourceItem.PRIMARY_SOURCE_ID, "bbc-news")
            .putString(SourceItem.PRIMARY_SOURCE_NAME, "BBC News").commit()
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.fav_main, 0)
        waitForFirstTitle(activity, "Parliament debates the budget")
        assertEquals("BBC News", source(activity))
    }

    @Test
    fun previousAndNextFetchTheSourcesFirstThenStepAndWrap() {
        val activity = launchAndWait()
        val previous = activity.findViewById<View>(R.id.prev_source)
        // The source list is empty at first, so the first click only fetches the sources and shows
        // the getting_sources toast. Once the three sources are in, index 0 is Google News.
        previous.performClick()
        assertEquals(activity.getString(R.string.getting_sources), ShadowToast.getTextOfLatestToast())
        waitFor { BaseActivity.sourceList.size == 3 }
        assertEquals(0, BaseActivity.currentSourceIndex)
        // Stepping back from 0 wraps to index 2, The Verge. Next from 2 wraps to 0 and gives
        // Google News's first title again.
        previous.performClick()
        waitForFirstTitle(activity, "A phone that folds three ways")
        assertEquals("The Verge", source(activity))
        activity.findViewById<View>(R.id.next_source).performClick()
        waitForFirstTitle(activity, "City opens its first night library")
        assertEquals(0, BaseActivity.currentSourceIndex)
    }

    @Test
    fun swipeSavesOnceAndUndoDeletesAgain() {
        val activity = launchAndWait()
        val database = DatabaseHandler(activity)
        // A right swipe saves the first article, and the snackbar's undo deletes the row again.
        TestSupport.swipeRight(list(activity), 0)
        assertEquals("City opens its first night library", database.getSavedItems().single().title)
        // idle() lets the snackbar appear and the list settle before the next step.
        idle()
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        assertTrue(database.getSavedItems().isEmpty())
        idle()
        TestSupport.swipeRight(list(activity), 0)
        idle()
        // The second swipe finds the URL already stored, so the count stays at 1 and the
        // already_saved toast is shown.
        TestSupport.swipeRight(list(activity), 0)
        assertEquals(1, database.getSavedItems().size)
        assertEquals(activity.getString(R.string.already_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun drawerOpensSavedNewsMailShareAndTheNewsApiSite() {
        val activity = launchAndWait()
        val navigation = activity.findViewById<NavigationView>(R.id.navigation_view)
        // Each drawer action starts one intent, read back in order with nextStartedActivity.
        navigation.menu.performIdentifierAction(R.id.saved_newses, 0)
        assertEquals(SavedNews::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        navigation.menu.performIdentifierAction(R.id.write_to_us, 0)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail intent carries the address only in its mailto: data.
        assertEquals("mailto:" + activity.getString(R.string.my_email), mail.dataString)
        navigation.menu.performIdentifierAction(R.id.share_app, 0)
        // Sharing goes through a chooser, and the intent it wraps sits in the chooser's
        // EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(activity.getString(R.string.app_link), share.getStringExtra(Intent.EXTRA_TEXT))
        // The link in the drawer header opens the News API site in the app's web view.
        navigation.getHeaderView(0).findViewById<View>(R.id.news_api_link).performClick()
        assertEquals("https://newsapi.org/", shadowOf(activity).nextStartedActivity.getStringExtra(WebViewHandler.URL))
    }

    @Test
    fun launchIntentWithAUrlOpensTheWebView() {
        val intent = Intent(RuntimeEnvironment.getApplication(), FeedActivity::class.java)
            .putExtra("url", "https://example.com/pushed")
        // A launch intent with a "url" extra sends the feed straight on to WebViewHandler with
        // that URL.
        val started = shadowOf(launch(intent)).nextStartedActivity
        assertEquals(WebViewHandler::class.java.name, started.component!!.className)
        assertEquals("https://example.com/pushed", started.getStringExtra(WebViewHandler.URL))
    }

    @Test
    fun backClosesTheOpenDrawerElseLeaves() {
        val activity = launch()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout_home)
        // The drawer opens without animation, so the first back press meets it open and must not
        // finish the activity.
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // The drawer slides shut as it is drawn, frame by frame.
        repeat(50) {
            // Each round moves the main looper on by one 16 ms frame and lets the drawer scroll;
            // 50 rounds give it about 800 ms to close.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
            drawer.computeScroll()
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
