/*
 * Holds one process-wide Volley request queue behind a synchronized singleton. Each request is
 * added with a tag, so a screen can later cancel its own pending requests by that tag.
 */
package com.quadetro.yam.top10lite

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class TopNews private constructor() : Application() {

    // Created as soon as the application object is constructed
    private var requestQueue: RequestQueue? = requestQue

    private val requestQue: RequestQueue
        get() {
            if (requestQueue == null) {
                // Built lazily from the application context of BaseActivity.instance, which an
                // activity such as SourceSelect assigns in its onCreate.
                requestQueue = Volley.newRequestQueue(BaseActivity.instance?.applicationContext)
            }
            return requestQueue!!
        }

    fun <T> addToRequestQueue(req: Request<T>, tag: String) {
        req.tag = tag
        requestQue.add(req)
    }

    fun cancelPendingRequests(tag: Any) {
        // Nothing is cancelled if no queue has been created yet.
        if (requestQueue != null) {
            requestQueue!!.cancelAll(tag)
        }
    }

    companion object {
        private var topNews: TopNews? = null

        @Synchronized
        fun getInstance(): TopNews {
            if (topNews == null) {
                topNews = TopNews()
            }
            return topNews!!
        }
    }
}
