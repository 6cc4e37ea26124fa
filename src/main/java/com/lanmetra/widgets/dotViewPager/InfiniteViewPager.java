/*
 * Lets callers use small positions while the pager sits far into the adapter's range.
 * setCurrentItem adds an offset of a hundred times the adapter's real count. getCurrentItem
 * reduces the underlying position modulo that real count.
 */
package com.lanmetra.widgets.dotViewPager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

//===================================CUSTOM VIEWPAGER=====================================

public class InfiniteViewPager extends ViewPager {
    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns 100 times the real count for an InfinitePagerAdapter, so 5 real pages give 500; any
     * other adapter, or an empty one, gets 0.
     */
    private int getOffsetAmount() {
        if (getAdapter().getCount() == 0){
            return 0;
        }

        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infAdapter = (InfinitePagerAdapter) getAdapter();
            // Set the trick to allow us to look like we're scrolling infinitely
            // in both directions
            return infAdapter.getRealCount() * 100;
        } else {
            return 0;
        }
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        if (getAdapter().getCount() == 0){
            super.setCurrentItem(position, smoothScroll);
            return;
        }

        // With offset 500 and position 2, the pager moves to 500 + 2 % getCount().
        super.setCurrentItem(getOffsetAmount() + (position % getAdapter().getCount()), smoothScroll);
    }

    @Override
    public int getCurrentItem() {

        if (getAdapter().getCount() == 0){
            return super.getCurrentItem();
        }

        int position = super.getCurrentItem();
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infAdapter = (InfinitePagerAdapter) getAdapter();
            // Return the actual position within our real data set while still
            // looking infinite
            return position % infAdapter.getRealCount();
        } else {
            return super.getCurrentItem();
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if(adapter != null) {
            //the new adapter is set, you can change position
            this.setCurrentItem(0);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        this.setCurrentItem(item, false);
    }
}
