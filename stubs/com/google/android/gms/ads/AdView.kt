// Stand-in for the mobile ads SDK's ad view, which cannot run here: a loaded ad is a plain labelled
// box in place of the ad.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    init {
        visibility = GONE
    }

    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        minHeight = (50 * resources.displayMetrics.density).toInt()
        setBackgroundColor(Color.LTGRAY)
        visibility = VISIBLE
    }
}
