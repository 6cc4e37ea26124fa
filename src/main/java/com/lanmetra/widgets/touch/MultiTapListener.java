/*
 * Reports each touch down and up as a tap start and end, and counts taps that follow one another
 * within the double-tap timeout; onMultiTap fires when the count reaches five. Taps below that
 * count go to onTap, either at once when tapWindow is 0 or after tapWindow through a main-looper
 * Handler. Each new tap cancels any pending report, so a quick run of taps gives at most one
 * delayed onTap, for the last tap.
 */
package com.lanmetra.widgets.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener reporting single taps and a multi-tap (several quick taps in a row).
 */
public abstract class MultiTapListener implements View.OnTouchListener {

    private static final int MULTI_TAP_COUNT = 5;

    /** How long a tap waits for a following tap before onTap is reported; 0 reports every tap at once. */
    protected long tapWindow = ViewConfiguration.getDoubleTapTimeout();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int tapCount = 0;
    private long lastTapTime = 0;
    private View tappedView = null;

    private final Runnable tapRunnable = new Runnable() {
        @Override
        public void run() {
            onTap(tappedView);
        }
    };

    public MultiTapListener(Context context) {
    }

    public abstract void onTapStart(View view);

    public abstract void onTapEnd(View view);

    public abstract void onMultiTap(View view);

    public void onTap(View view) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                onTapStart(view);
                return true;
            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                onTapEnd(view);

                long now = SystemClock.uptimeMillis();
                // Example with a 300 ms timeout: ups at 0, 200 and 450 ms give counts 1, 2 and 3,
                // and an up at 800 ms starts again at 1, since 350 ms is more than the timeout.
                tapCount = (now - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) ? tapCount + 1 : 1;
                lastTapTime = now;
                // A pending delayed onTap is dropped, so only the latest tap can be reported.
                handler.removeCallbacks(tapRunnable);

                if (tapCount >= MULTI_TAP_COUNT) {
                    // The count is reset so that a sixth quick tap starts a new run instead of
                    // firing onMultiTap again.
                    tapCount = 0;
                    onMultiTap(view);
                } else if (tapWindow > 0) {
                    tappedView = view;
                    handler.postDelayed(tapRunnable, tapWindow);
                } else {
                    onTap(view);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                onTapEnd(view);
                return true;
            default:
                return false;
        }
    }
}
