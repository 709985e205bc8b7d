// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), which no registry serves: the
// members MainActivity calls. There is no ad network here, so every load fails.
package com.yandex.mobile.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

interface AdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(adRequestError: AdRequestError)
    fun onAdOpened()
    fun onAdLeftApplication()
    fun onAdClosed()
}

class AdRequestError(val code: Int, val description: String) {
    companion object {
        const val NETWORK_ERROR = 3
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        /** A banner as wide as its slot, with the height of its content. */
        @JvmStatic
        fun flexibleSize() = AdSize(-1, -2)
    }
}

/** An empty banner view: it shows nothing and reports every load as failed. */
class AdView(context: Context) : View(context) {
    private var blockId: String? = null
    private var adSize: AdSize? = null
    private var listener: AdEventListener? = null

    fun setBlockId(blockId: String) {
        this.blockId = blockId
    }

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun setAdEventListener(listener: AdEventListener?) {
        this.listener = listener
    }

    /** Reports onAdFailedToLoad on the main thread, as the SDK does when no ad can be fetched. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            // No ad is ever requested or shown, whatever the request and size; the block id only
            // goes into the error text.
            listener?.onAdFailedToLoad(AdRequestError(AdRequestError.NETWORK_ERROR, "no ad network (block $blockId)"))
        }
    }
}
