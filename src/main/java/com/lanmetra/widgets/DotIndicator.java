/*
 * Shows one dot per indicator page of a ViewPager whose adapter is an InfinitePagerAdapter, and
 * animates the selection as pages change. Attributes are read at construction and any gaps are
 * filled with defaults. setViewPager then builds the dots and subscribes to both page changes and
 * adapter data changes. Pager positions pass through getIndicatorPosition before use.
 * selectedPosition, the child index of the highlighted dot, is shared by the page listener, the
 * data observer and rebuildDots.
 */
package com.lanmetra.widgets;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ViewUtils;

public class DotIndicator extends android.widget.LinearLayout {
    private android.animation.Animator deselectAnimator;
    private android.animation.Animator deselectInstantAnimator;
    private int deselectAnimatorResId;
    private int deselectedDrawableResId;
    private int dotHeight;
    private int dotMargin;
    private int dotWidth;
    private android.animation.Animator selectAnimator;
    /**
     * The instant variants are inflated from the same animations but with zero duration, so
     * rebuilt dots jump straight to their end state.
     */
    private android.animation.Animator selectInstantAnimator;
    private int selectAnimatorResId;
    private int selectedDrawableResId;
    /**
     * Child index of the highlighted dot, or -1 when none is known; in that case no dot is
     * animated back on the next selection.
     */
    private int selectedPosition;
    private ViewPager viewPager;
    private com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter adapter;

    private final androidx.viewpager.widget.ViewPager.OnPageChangeListener pageChangeListener = new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // No-op
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // No-op
        }

        @Override
        public void onPageSelected(int position) {
            // Many pager pages can map to one dot, so the comparison below is done on indicator
            // positions.
            position = adapter.getIndicatorPosition(position);

            if (position == selectedPosition) {
                return;
            }

            if (DotIndicator.this.viewPager.getAdapter() == null || adapter.getIndicatorCount() <= 0) {
                return;
            }

            // A running animator is ended so its current target gets the final values before the
            // animator is retargeted to another dot.
            if (DotIndicator.this.deselectAnimator.isRunning()) {
                DotIndicator.this.deselectAnimator.end();
                DotIndicator.this.deselectAnimator.cancel();
            }
            if (DotIndicator.this.selectAnimator.isRunning()) {
                DotIndicator.this.selectAnimator.end();
                DotIndicator.this.selectAnimator.cancel();
            }

            // The old dot takes the deselected drawable and the deselect animation; the new dot
            // then takes the selected look.
            if (selectedPosition >= 0) {
                View currentSelectedDot = getChildAt(selectedPosition);
                currentSelectedDot.setBackgroundResource(deselectedDrawableResId);
                deselectAnimator.setTarget(currentSelectedDot);
                deselectAnimator.start();
            }

            View selectedDot = getChildAt(position);
            selectedDot.setBackgroundResource(selectedDrawableResId);
            selectAnimator.setTarget(selectedDot);
            selectAnimator.start();

            selectedPosition = position;
        }
    };

    private class ReverseInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float paramFloat) {
            // Runs an animation backwards: fraction 0.25 becomes 0.75 and 1 becomes 0, so a grow
            // animation plays as a shrink.
            return Math.abs(1.0f - paramFloat);
        }

    }

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These values apply only when there are no XML attributes; otherwise readAttributes
        // overwrites them, and initDefaults then fills any that are still unset.
        dotMargin = -1;
        dotWidth = -1;
        dotHeight = -1;
        selectAnimatorResId = R.anim.scale_with_alpha;
        deselectAnimatorResId = 0;
        selectedDrawableResId = R.drawable.white_radius;
        deselectedDrawableResId = R.drawable.white_radius;
        selectedPosition = -1;

        init(context, attrs);
    }

    /**
     * Each call retargets the one shared animator, so the previous dot's animation is finished
     * first. The margin is set after addView because the LinearLayout params only exist once the
     * child has been added.
     */
    private void addDot(int backgroundDrawableId, Animator animator) {

        if (animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        View dot = new View(this.getContext());
        dot.setBackgroundResource(backgroundDrawableId);
        addView(dot, dotWidth, dotHeight);
        LayoutParams params = (LayoutParams) dot.getLayoutParams();
        params.rightMargin = params.leftMargin = dotMargin;
        dot.setLayoutParams(params);

        animator.setTarget(dot);
        animator.start();
    }

    private void dataSetChanged() {
        int count = adapter.getIndicatorCount();
        // A change that keeps the same dot count leaves both the dots and the selection alone.
        if (count == getChildCount()) {
            return;
        }

        // An in-range selection is reread from the pager's current item; otherwise it becomes -1,
        // so the stale index is never used to reach a removed child.
        if (selectedPosition < count) {
            selectedPosition = adapter.getIndicatorPosition(viewPager.getCurrentItem());
        } else {
            selectedPosition = -1;
        }
        rebuildDots();
    }

    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            dataSetChanged();
        }
    };

    private void initDefaults(Context context) {

        // Negative sizes mean unset and become 5 dp. A margin from XML already defaults to 4 dp,
        // so the 5 dp margin applies only when there are no attributes.
        int defaultDotSize = ViewUtils.dpToPx(5);
        dotWidth = (dotWidth < 0) ? defaultDotSize : dotWidth;
        dotHeight = (dotHeight < 0) ? defaultDotSize : dotHeight;
        dotMargin =  (dotMargin >= 0) ? dotMargin : defaultDotSize;
        selectAnimatorResId = (selectAnimatorResId == 0) ? R.anim.scale_with_alpha : selectAnimatorResId;
        selectAnimator = createSelectAnimator(context);
        selectInstantAnimator = createSelectAnimator(context);
        selectInstantAnimator.setDuration(0);
        deselectAnimator = createDeselectAnimator(context);
        deselectInstantAnimator = createDeselectAnimator(context);
        deselectInstantAnimator.setDuration(0);
        selectedDrawableResId = (selectedDrawableResId == 0) ? R.drawable.white_radius : selectedDrawableResId;
        // With no separate unselected drawable, all dots look the same and differ only through
        // animation.
        deselectedDrawableResId = (deselectedDrawableResId == 0) ? selectedDrawableResId : deselectedDrawableResId;
    }

    private Animator createDeselectAnimator(Context context) {
        // Without a reverse animator resource, the select animation is inflated again and played
        // through ReverseInterpolator.
        if (deselectAnimatorResId == 0) {
            Animator deselectAnimator = AnimatorInflater.loadAnimator(context, selectAnimatorResId);
            deselectAnimator.setInterpolator(new ReverseInterpolator());
            return deselectAnimator;
        } else {
            return AnimatorInflater.loadAnimator(context, deselectAnimatorResId);
        }
    }

    private Animator createSelectAnimator(Context context) {
        return AnimatorInflater.loadAnimator(context, selectAnimatorResId);
    }

    private void rebuildDots() {
        removeAllViews();
        int count = adapter.getIndicatorCount();
        if (count <= 0) {
            return;
        }
        // Example: three dots with current indicator position 1 gives deselected, selected,
        // deselected, each set instantly.
        int currentItem = adapter.getIndicatorPosition(viewPager.getCurrentItem());
        for (int i = 0; i < count; i++) {
            if (currentItem == i) {
                addDot(selectedDrawableResId, selectInstantAnimator);
            } else {
                addDot(deselectedDrawableResId, deselectInstantAnimator);
            }
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        if (attrs == null) {
            return;
        }

        // indices into the DotIndicator styleable
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotIndicator);
        dotWidth = typedArray.getDimensionPixelSize(R.styleable.DotIndicator_dot_width, -1);
        dotHeight = typedArray.getDimensionPixelSize(R.styleable.DotIndicator_dot_height, -1);
        dotMargin = typedArray.getDimensionPixelSize(R.styleable.DotIndicator_dot_margin, ViewUtils.dpToPx(4));
        selectAnimatorResId = typedArray.getResourceId(R.styleable.DotIndicator_dot_animator, R.anim.scale_with_alpha);
        deselectAnimatorResId = typedArray.getResourceId(R.styleable.DotIndicator_dot_animator_reverse, 0);
        selectedDrawableResId = typedArray.getResourceId(R.styleable.DotIndicator_dot_drawable, R.drawable.white_radius);
        deselectedDrawableResId = typedArray.getResourceId(R.styleable.DotIndicator_dot_drawable_unselected, selectedDrawableResId);
        // The TypedArray must be recycled after reading.
        typedArray.recycle();
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        readAttributes(context, attrs);
        initDefaults(context);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // The observer is removed from the old adapter before switching, so that adapter stops
        // rebuilding dots for a pager no longer shown.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        // A non-null adapter of any other type throws a ClassCastException here.
        adapter = (com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter) viewPager.getAdapter();
        if (this.viewPager == null || adapter == null) {
            return;
        }

        selectedPosition = 0;
        rebuildDots();
        // Removing before adding keeps the listener registered only once when the same pager is
        // set again.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        adapter.registerDataSetObserver(dataSetObserver);
    }

}
