/*
 * Shows a live indicator made of a dot and a label inside a button, and starts live playback when
 * tapped. References to the three children are looked up on construction and again on every
 * attach, and they are cleared on detach along with the click listener. setActive switches the dot
 * tint and text colour between a muted default pair and an active pair.
 */
package com.lanmetra.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.media.MediaPlaybackManager
import com.lanmetra.thechurchapp.resources.R
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.ViewUtils

/**
 * A broadcast live badge
 *
 */
class LiveBadge : ConstraintLayout {

  /**
   * These references are null while the badge is detached, so setActive then leaves the label
   * unchanged and the change is not remembered for the next attach.
   */
  private var button: Button? = null
  private var dot: View? = null
  private var textView: TextView? = null
  private val defaultDotColor = ColorUtils.withAlpha(Color.WHITE, 0.8f)
  private val defaultTextColor = ColorUtils.withAlpha(Color.WHITE, 0.8f)
  private val activeDotColor = ColorUtils.parseColor("#FF424F")

  @ColorInt
  private val activeTextColor: Int = Color.WHITE

  constructor(context: Context) : super(context) {
    commonInit()
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    commonInit()
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    commonInit()
  }

  private fun commonInit() {
    ViewUtils.inflateView(R.layout.live_badge, this, context)
    findChildren()
  }

  // the children dropped on detach are found again when the badge is reattached
  private fun findChildren() {
    button = findViewById(R.id.button)
    dot = findViewById(R.id.dot)
    textView = findViewById(R.id.textView)
    button?.setOnClickListener(ClickListener)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    findChildren()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    button?.setOnClickListener(null)
    button = null
    dot = null
    textView = null
  }

  fun setActive(active: Boolean) {
    if (active) {
      ViewUtils.setTint(dot, activeDotColor)
      textView?.setTextColor(activeTextColor)
    } else {
      ViewUtils.setTint(dot, defaultDotColor)
      textView?.setTextColor(defaultTextColor)
    }
  }

  /**
   * A single stateless listener shared by every badge; it calls play first, then moves playback to
   * the live edge.
   */
  private object ClickListener : View.OnClickListener {
    override fun onClick(view: View) {
      MediaPlaybackManager.getInstance().play()
      MediaPlaybackManager.getInstance().playFromLiveEdge()
    }
  }
}
