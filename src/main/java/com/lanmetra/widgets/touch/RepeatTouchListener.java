package com.lanmetra.widgets.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener telling a tap from a hold; while held, a hold step repeats at a fixed interval.
 */
public abstract class RepeatTouchListener implements View.OnTouchListener {

    private static final long REPEAT_INTERVAL = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View heldView = null;
    private boolean holding = false;

    private final Runnable holdStep = new Runnable() {
        @Override
        public void run() {
            holding = true;
            onHoldStart(heldView);
            handler.postDelayed(this, REPEAT_INTERVAL);
        }
    };

    public RepeatTouchListener(Context context) {
    }

    /** A short press ended. */
    public abstract void onTap(View view);

    /** A hold step starts: first after the long-press timeout, then at every repeat interval. */
    public abstract void onHoldStart(View view);

    /** The finger moved while holding. */
    public abstract void onHold(View view);

    /** The hold ended. */
    public abstract void onHoldEnd(View view);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                heldView = view;
                holding = false;
                view.setPressed(true);
                handler.postDelayed(holdStep, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (holding) {
                    onHold(view);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(holdStep);
                view.setPressed(false);
                if (holding) {
                    holding = false;
                    onHoldEnd(view);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTap(view);
                }
                heldView = null;
                return true;
            default:
                return false;
        }
    }
}
