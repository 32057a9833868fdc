package com.quadetro.yam.top10lite

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/**
 * Cards over the screen's own list, which the screen changes in place: news cards, and the ad card
 * for an item whose viewType is 1. type is FeedActivity.TYPE or SavedNews.TYPE; only the feed
 * shows descriptions.
 */
class CardAdapter(private val newsList: ArrayList<NewsItem>, private val type: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = newsList.size

    override fun getItemViewType(position: Int) = newsList[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == AD_TYPE) R.layout.ad_card else R.layout.news_card
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = newsList[position]
        val view = holder.itemView
        if (item.viewType == AD_TYPE) {
            (view as AdView).loadAd(AdRequest.Builder().build())
            return
        }
        view.findViewById<TextView>(R.id.news_title).text = item.title
        val description = view.findViewById<TextView>(R.id.news_description)
        description.text = item.content
        description.visibility = if (type == FeedActivity.TYPE) View.VISIBLE else View.GONE
        val image = view.findViewById<ImageView>(R.id.news_image)
        // The tag tells a recycled card to ignore an image that arrives for its earlier article.
        image.tag = item.imageUrl
        image.setImageDrawable(null)
        image.visibility = if (item.imageUrl == null) View.GONE else View.VISIBLE
        if (item.imageUrl != null) {
            val request = ImageRequest(item.imageUrl, Response.Listener<Bitmap> { bitmap ->
                if (image.tag == item.imageUrl) image.setImageBitmap(bitmap)
            }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, null)
            TopNews.getInstance().addToRequestQueue(request, IMAGE_REQUEST_TAG)
        }
        view.setOnClickListener { (view.context as BaseActivity).showWebView(item.url) }
    }

    companion object {
        const val AD_TYPE = 1
        private const val IMAGE_REQUEST_TAG = "CARD_IMAGE"
    }
}
