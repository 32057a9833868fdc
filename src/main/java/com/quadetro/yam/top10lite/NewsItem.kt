/*
 * Holds one news article's title, description, url, image url and view type. Its companion holds
 * the article endpoint, the JSON key names and helpers that read single string fields from an
 * article object. GET_URL carries default_source and default_order as text in its query, and
 * TAG_DEFAULT_SOURCE and TAG_DEFAULT_ORDER hold exactly those two strings, next to the source and
 * sort values.
 */
package com.quadetro.yam.top10lite

import org.json.JSONException
import org.json.JSONObject

// Data structure for News item
class NewsItem {
    // Title for this news item
    var title: String? = null
    var content: String? = null
    var url: String? = null
    var imageUrl: String? = null
    /**
     * Starts at 0, the same value as TYPE.
     */
    var viewType: Int = 0

    companion object {

        // The news service's root; the system property newsapi.root points the app at another one.
        val API_ROOT: String get() = System.getProperty("newsapi.root", "https://newsapi.org")

        // News URL
        val GET_URL get() = "$API_ROOT/v1/articles?source=default_source&sortBy=default_order&apiKey=YOUR_NEWSAPI_KEY"

        // JSON tags
        val TAG_TITLE = "title"
        /**
         * Article text is read from the description key.
         */
        val TAG_CONTENT = "description"
        val TAG_URL = "url"
        val TAG_IMAGE_URL = "urlToImage"
        val TAG_JSON_ARRAY = "articles"
        val TAG_STATUS = "status"
        val TAG_MESSAGE = "message"

        val STATUS_OK = "ok"

        val TYPE = 0

        // Tags which will be replaced in URL accordingly
        val TAG_DEFAULT_SOURCE = "default_source"
        val TAG_DEFAULT_ORDER = "default_order"

        val DEFAULT_SOURCE = "google-news"
        val DEFAULT_SOURCE_NAME = "Google News"
        val SORT_DEFAULT = ""

        // Some other options
        val SORT_TOP = "top"
        val SORT_LATEST = "latest"
        val SORT_POPULAR = "popular"

        /**
         * getString throws JSONException when the key is absent, and the exception is caught and
         * its stack trace printed. The other three getters repeat this with their own keys.
         */
        fun getTitle(jsonObject: JSONObject): String {
            var title: String? = null
            try {
                title = jsonObject.getString(TAG_TITLE)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return title as String
        }

        fun getContent(jsonObject: JSONObject): String {
            var content: String? = null
            try {
                content = jsonObject.getString(TAG_CONTENT)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return content as String
        }

        fun getUrl(jsonObject: JSONObject): String {
            var url: String? = null
            try {
                url = jsonObject.getString(TAG_URL)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return url as String
        }

        fun getImageUrl(jsonObject: JSONObject): String {
            var url: String? = null
            try {
                url = jsonObject.getString(TAG_IMAGE_URL)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return url as String
        }
    }

    override fun toString(): String {
        return title as String
    }
}
