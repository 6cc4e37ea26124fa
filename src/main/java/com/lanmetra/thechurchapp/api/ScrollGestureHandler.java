/*
 * Watches touches on one view and turns them into content events for a single listener: raw
 * touches, taps, one vertical scroll direction per short window, and fast flings. The handler
 * installs a touch listener on the view, which forwards each event to the listener and then to a
 * GestureDetector. The detector's callbacks hold only a weak reference to the listener. Release
 * cuts off both forwarding paths but leaves the touch listener attached.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class ScrollGestureHandler {
	public interface ContentGestureListener {
		void onContentTouch(View view, MotionEvent event);
		void onContentTapped();
		void onContentScrollVertical(boolean up);
		void onContentScrollFast();
	}

	private ContentGestureListener listener = null;
	private GestureDetector gestureDetector = null;
	private View view = null;

	/**
	 * If any argument is null, nothing is attached and every field stays null.
	 */
	public ScrollGestureHandler(Context context, View view, ContentGestureListener listener) {
		if (context != null && view != null && listener != null) {
			this.listener = listener;
			// The listener must be assigned first, because createGestureListener captures the
			// current field value.
			gestureDetector = new GestureDetector(context, createGestureListener());
			attachToView(view);
		}
	}

	/**
	 * The touch listener stays on the view but does nothing, since it checks both fields before
	 * forwarding.
	 */
	public void release() {
		listener = null;
		gestureDetector = null;
	}

	public GestureDetector.SimpleOnGestureListener createGestureListener() {
		// Gesture callbacks stop once the listener is garbage collected, even if release was never
		// called.
		final WeakReference<ContentGestureListener> listenerRef = new WeakReference<>(this.listener);
		return new GestureDetector.SimpleOnGestureListener() {
			private boolean scrollHandled = false;
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				ContentGestureListener listener = listenerRef.get();
				// A fling counts only when the view is already scrolled down and the vertical
				// speed is at least 5000 pixels per second. A speed of -6000 qualifies, but 4000
				// does not.
				if (listener != null && ScrollGestureHandler.this.view.getScrollY() > 0 && Math.abs(velocityY) >= 5000) {
					listener.onContentScrollFast();
				}

				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				ContentGestureListener listener = listenerRef.get();
				// distanceY is the movement since the previous scroll event. A step of 60 reports
				// a scroll, a step of 30 does not.
				if (!scrollHandled && listener != null && Math.abs(distanceY) > 50) {
					// A negative distanceY, meaning the finger moved down the screen, is reported
					// as up=true.
					boolean scrollUp = distanceY < 0;
					listener.onContentScrollVertical(scrollUp);
					scrollHandled = true;
					// The flag clears after 200 ms on the main thread, so at most one vertical
					// callback fires per window.
					new Handler(Looper.getMainLooper())
							.postDelayed(new Runnable() {
								@Override
								public void run() {
									scrollHandled = false;
								}
							}, 200);
				}

				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent motionEvent) {
				ContentGestureListener listener = listenerRef.get();
				if (listener != null) {
					listener.onContentTapped();
				}
				return true;
			}

		};
	}

	/**
	 * This replaces any touch listener already set on the view.
	 */
	public void attachToView(View view) {
		this.view = view;
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listener != null) {
					listener.onContentTouch(v, event);
				}
				if (gestureDetector != null) {
					gestureDetector.onTouchEvent(event);
				}
				// Returning false lets the view still handle the touch itself, including its own
				// scrolling.
				return false;
			}
		});
	}
}
