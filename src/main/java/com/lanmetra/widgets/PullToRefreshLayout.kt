package com.lanmetra.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A [SwipeRefreshLayout] that does not intercept horizontal swipes,
 * leaving them to a view pager instead.
 *
 */
class PullToRefreshLayout : SwipeRefreshLayout {
  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        // Track the start of the gesture
        val ev = MotionEvent.obtain(event)
        mPrevX = ev.x
      }
      MotionEvent.ACTION_MOVE -> {
        val dx = Math.abs(event.x - mPrevX)
        if (dx > mTouchSlop) {
          // If the user swipes farther than touch slop, don't allow SwipeRefreshLayout.
          // Instead assume the user intended to horizontally drag a view pager.
          return false
        }
      }
    }

    // Continue with the default handling, whether it intercepts actions or not.
    return super.onInterceptTouchEvent(event)
  }

  constructor(context: Context) : super(context) {
    val vc = ViewConfiguration.get(context)
    mTouchSlop = vc.scaledTouchSlop
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    val vc = ViewConfiguration.get(context)
    mTouchSlop = vc.scaledTouchSlop
  }

  private var mPrevX = 0f
  private val mTouchSlop: Int
}
