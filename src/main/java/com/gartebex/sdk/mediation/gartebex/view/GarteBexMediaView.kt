package com.gartebex.sdk.mediation.gartebex.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide

class GarteBexMediaView(context: Context, attr: AttributeSet?, defStyleAttr: Int) :
    FrameLayout(context, attr, defStyleAttr) {

    lateinit var mediaContent: MediaContent

    constructor(context: Context) : this(context, null, 0)

    /**
     * Long presses are consumed and haptic feedback is off, so holding the ad does nothing.
     */
    init {
        isLongClickable = false
        setOnLongClickListener { true }
        isHapticFeedbackEnabled = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // mediaContent must be set before attach; otherwise the view stays empty instead of
        // throwing. The image is added once, so a view attached again keeps its one image.
        if (::mediaContent.isInitialized && childCount == 0) {
            val image = ImageView(context).apply {
                isLongClickable = false
                setOnLongClickListener { true }
                isHapticFeedbackEnabled = false
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    setMargins(0, 0, 0, 0)
                    gravity = Gravity.CENTER
                }
            }
            addView(image)
            // The application context keeps the Glide load independent of any Activity lifecycle.
            val requestManager = Glide.with(context.applicationContext)
            requestManager.load(mediaContent.imageUrl).into(image)
        }
    }
}
