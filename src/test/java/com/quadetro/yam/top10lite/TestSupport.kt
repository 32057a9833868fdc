package com.quadetro.yam.top10lite

import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import newsapi.NewsApiStandIn
import org.robolectric.Shadows.shadowOf

/** What the tests share: the news service stand-in, waiting on the main looper, and gestures. */
object TestSupport {
    val standIn by lazy { NewsApiStandIn() }

    /** Points the app at root and forgets the source list that an earlier test loaded. */
    fun reset(root: String = standIn.root) {
        System.setProperty("newsapi.root", root)
        BaseActivity.sourceList.clear()
        BaseActivity.currentSourceIndex = -1
        BaseActivity.favSourceIndex = -1
    }

    /** The root of a stand-in that was started and stopped again: nothing answers there. */
    fun stoppedRoot() = NewsApiStandIn().run { stop(); root }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    fun titles(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.news_title)?.text?.toString() }

    fun swipeRight(list: RecyclerView, position: Int) {
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        val callback = field(helper, "mCallback") as ItemTouchHelper.Callback
        callback.onSwiped(list.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.RIGHT)
    }

    fun pullToRefresh(layout: SwipeRefreshLayout) =
        (field(layout, "mListener") as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    private fun field(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
}
