/*
 * A WebView that pauses and resumes itself along with its host's lifecycle. It registers as an
 * observer when attached to a window and removes itself when detached. This happens only when its
 * context is a ToolbarHost.
 */
package com.lanmetra.widgets

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lanmetra.thechurchapp.ToolbarHost

/**
 * A [WebView] that automatically sets itself as a lifecycle observer.
 * This behavior is otherwise not natively supported by WebViews.
 *
 */
class LifecycleWebView : WebView, DefaultLifecycleObserver {
  constructor(context: Context) : super(context)
  constructor(context: Context, attributes: AttributeSet) : super(context, attributes)
  constructor(context: Context, attributes: AttributeSet, defStyle: Int) : super(context, attributes, defStyle)

  /**
   * With any other context, the view never receives lifecycle events.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    (context as? ToolbarHost)?.lifecycle?.addObserver(this)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    (context as? ToolbarHost)?.lifecycle?.removeObserver(this)
  }

  override fun onPause(owner: LifecycleOwner) {
    // Calls WebView's no-argument onPause, not this observer method.
    onPause()
  }

  override fun onResume(owner: LifecycleOwner) {
    onResume()
  }
}
