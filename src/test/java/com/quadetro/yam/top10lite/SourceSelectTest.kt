package com.quadetro.yam.top10lite

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.quadetro.yam.top10lite.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SourceSelectTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun listsTheSourcesRefetchesOnPullAndReturnsThePick() {
        val activity = Robolectric.buildActivity(SourceSelect::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.source_list)
        // The fetch runs off the main thread, so waitFor keeps running the main looper until the
        // adapter appears, and gives up after 10 seconds.
        waitFor { list.adapter != null }
        assertEquals(listOf("Google News", "BBC News", "The Verge"), (0 until list.count).map { list.getItemAtPosition(it).toString() })
        val first = list.adapter
        // This calls the layout's refresh listener directly, as a pull gesture would.
        TestSupport.pullToRefresh(activity.findViewById(R.id.swipe_refresh_layout))
        // The test tests for a new adapter instance, not for equal content, because the refetched
        // list holds the same three sources.
        waitFor { list.adapter !== first }
        assertEquals(3, list.count)
        // Position 2 is The Verge, so all three extras of the result belong to that row.
        list.performItemClick(null, 2, 0)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("the-verge", result.getStringExtra(SourceItem.TAG_ID))
        assertEquals("The Verge", result.getStringExtra(SourceItem.TAG_TITLE))
        assertEquals(2, result.getIntExtra(SourceItem.TAG_POSITION, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedFetchShowsTheNoConnectionText() {
        // This root was started and then stopped, so the connection is refused and the failure
        // path runs.
        TestSupport.reset(TestSupport.stoppedRoot())
        val activity = Robolectric.buildActivity(SourceSelect::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.no_connection_text)
        waitFor { text.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_connection_sources), text.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.source_list).visibility)
    }
}
