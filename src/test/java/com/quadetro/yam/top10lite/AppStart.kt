package com.quadetro.yam.top10lite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import newsapi.NewsApiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The launcher's part, which Android plays on a device: starts the news service stand-in, points
 * the app at it, launches FeedActivity, prints the titles the feed shows and writes a screenshot
 * to target/feed.png. Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val standIn = NewsApiStandIn()
        System.setProperty("newsapi.root", standIn.root)
        val activity = Robolectric.buildActivity(FeedActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Volley answers on the main looper: run it until the feed has come, then a while for the images.
        TestSupport.waitFor { list.adapter != null }
        repeat(40) {
            TestSupport.idle()
            Thread.sleep(50)
        }
        println("Feed of ${BaseActivity.sourceName}:")
        TestSupport.titles(list).forEach { println("  " + (it ?: "[ad]")) }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/feed.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/feed.png")
        standIn.stop()
    }
}
