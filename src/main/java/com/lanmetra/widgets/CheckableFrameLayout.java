/*
 * FrameLayout implementing Checkable that exposes its checked flag as android state_checked in its
 * drawable state, so state-list drawables can show selection. setChecked stores the flag, rebuilds
 * the drawable state and queues a redraw, and toggle flips the flag through setChecked.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

    private boolean checked;

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public CheckableFrameLayout(Context context) {
        super(context);
    }

    public CheckableFrameLayout(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot so mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            FrameLayout.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshDrawableState();
        // postInvalidate queues the redraw so the new state-dependent drawables are drawn.
        postInvalidate();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
