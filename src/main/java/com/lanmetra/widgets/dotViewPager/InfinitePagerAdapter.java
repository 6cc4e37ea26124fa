/*
 * Pager adapter that presents a wrapped adapter as Integer.MAX_VALUE pages when it has any,
 * mapping each position back with a modulo. Page creation, destruction, primary item, titles and
 * widths use the mapped position. Update callbacks, saved state and view matching go straight
 * through, and the indicator methods give a dot indicator the real count and position.
 */
package com.lanmetra.widgets.dotViewPager;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Wraps a pager adapter so its pages repeat endlessly in both directions; also maps pager positions to dot indicator positions.
 */
public class InfinitePagerAdapter extends PagerAdapter {
    private final PagerAdapter adapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    private int toRealPosition(int position) {
        // Needs a nonzero real count; with 3 pages, position 7 maps to 1.
        return position % getRealCount();
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    public int getIndicatorCount() {
        return getRealCount();
    }

    public int getIndicatorPosition(int position) {
        // Returns 0 for an empty adapter instead of dividing by zero.
        return getRealCount() > 0 ? toRealPosition(position) : 0;
    }

    @Override
    public int getCount() {
        // An empty wrapped adapter yields zero pages, so the pager asks for none.
        return getRealCount() > 0 ? Integer.MAX_VALUE : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return adapter.instantiateItem(container, toRealPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        adapter.destroyItem(container, toRealPosition(position), object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        adapter.setPrimaryItem(container, toRealPosition(position), object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page objects come from the wrapped adapter's instantiateItem, so it also decides which
        // view matches each one.
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        adapter.restoreState(state, loader);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return adapter.getPageTitle(toRealPosition(position));
    }

    @Override
    public float getPageWidth(int position) {
        return adapter.getPageWidth(toRealPosition(position));
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are added to both adapters, so notifyDataSetChanged on either the wrapper or
        // the wrapped adapter reaches the pager.
        super.registerDataSetObserver(observer);
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        adapter.unregisterDataSetObserver(observer);
    }
}
