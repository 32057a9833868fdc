// Stand-in for the mobile ads SDK's ad request, which cannot run here: it carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build() = AdRequest()
    }
}
