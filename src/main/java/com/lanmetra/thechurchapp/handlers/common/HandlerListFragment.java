package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ColorUtils;

public abstract class HandlerListFragment extends HandlerFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = HandlerListFragment.class.getSimpleName();

    /**
     * The amount of time required between item clicks.
     */
    protected static final long MINIMUM_CLICK_INTERVAL = 1500L;

    /**
     * The table of contents view.
     */
    protected RecyclerView recyclerView;

    /**
     * The saved scroll position.  It is stored on pause and restored by loadScrollPosition().
     */
    protected int scrollPosition = 0;

    /**
     * A pre-draw listener that is removed when the fragment is destroyed.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawScrollListener = null;

    /**
     * The last successful item click timestamp.
     */
    protected long lastItemClickTimestamp = 0;

    public HandlerListFragment() {
        super();
    }

    /**
     * @param handler Optional NavigationHandler to associated with the fragment and list.
     */
    public HandlerListFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
    }

    /**
     * Saves the scroll position to be reloaded once data is reloaded.
     */
    private void saveScrollPosition() {
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            scrollPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
    }

    /**
     * Load the scroll position so it can be restored to where it was when first backgrounded.
     */
    protected void loadScrollPosition() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().scrollToPosition(scrollPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        updateBackground();

        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        View rootView = contentRootView != null? contentRootView : null;
        SwipeRefreshLayout swipeRefreshLayout = rootView != null? (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh) : null;

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
        }

        super.onDestroy();
        if (recyclerView != null) {
            if (preDrawScrollListener != null && recyclerView.getViewTreeObserver().isAlive()) {
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawScrollListener);
            }

            recyclerView.setLayoutManager(null);
            recyclerView.setAdapter(null);
        }

        preDrawScrollListener = null;
        recyclerView = null;
    }

    public int getRowLayoutResourceId() {
        return R.layout.table_row_plain;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Clear the selected scroll position.
     */
    public void resetScrollPosition() {
        scrollPosition = 0;

        loadScrollPosition();
    }

    /**
     * Simple validation criteria for possible click on an item in the list.
     *
     * @param view The view that received the click.
     *
     * @return Flag
     */
    public boolean canClickItem(View view) {
        if (view.getTag() != null && System.currentTimeMillis() > lastItemClickTimestamp + MINIMUM_CLICK_INTERVAL) {
            lastItemClickTimestamp = System.currentTimeMillis();

            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh() {
        // We take NO action if there is no handler
        if (handler != null) {
            resetScrollPosition();

            handler.dataState = ActionHandler.DataState.INVALIDATED;
            handler.loadData();
        }
    }

    /**
     * Assigns the adapter used for populating the recycler.
     * @param adapter the adapter to be set
     */
    public void setRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Called in onCreateView to update based on background resource or color.
     */
    public void updateBackground() {
        if (getBackgroundResourceId() != -1) {
            setBackgroundResource(getBackgroundResourceId());
        } else if (getBackgroundColorHex() != null) {
            setBackgroundColor(ColorUtils.parseColor(getBackgroundColorHex()));
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.table_plain;
    }

    @Override
    public int getBackgroundResourceId() {
        return R.color.plain_background;
    }
}
