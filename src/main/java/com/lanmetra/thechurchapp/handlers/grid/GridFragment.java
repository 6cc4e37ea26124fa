/*
 * Fragment that shows a TableHandler's rows in a grid through GridRowAdapter, or, for note rows,
 * falls back to the base adapter in a vertical LinearLayoutManager. The grid adapter is kept
 * between setup calls and updated in place, and it is rebuilt only when it is null or DeviceUtils
 * asks for a layout reset. The background colour and the loading view use the handler's palette
 * and display options when it is a TableHandler, and the application's otherwise.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.annotation.SuppressLint;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;

import com.lanmetra.util.glide.GlideApp;

public class GridFragment extends TableFragment {

    // region member vars

    public static final String TAG = "GridFragment";

    /**
     * Kept across setupTableRowAdapter calls; null means the next call builds a new one.
     */
    private GridRowAdapter adapter = null;

    // endregion

    // region constructors

    @SuppressLint("ValidFragment")
    public GridFragment(NavigationHandler handler) {
        super(handler);
    }

    public GridFragment() {
    }

    // endregion

    // region fragment implementation

    @Override
    public int getBackgroundResourceId() {
        return -1;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.table_grid;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.grid_item_container;
    }

    private ColorPalette getThemePalette() {
        if (handler instanceof TableHandler) {
            return ((TableHandler) handler).getThemePalette();
        }

        return ApplicationInstance.getThemePalette();
    }

    @Override
    public String getBackgroundColorHex() {
        // Null when no palette can be found.
        return getThemePalette() != null ? getThemePalette().primary : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing it means a later setup builds a new adapter.
        adapter = null;
    }

    // endregion

    // region base implementation

    @Override
    public void setRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void setupTableRowAdapter() {
        // Requires the handler to be a TableHandler; any other type throws ClassCastException
        // here.
        TableHandler tableHandler = (TableHandler) handler;

        if (hasNoteRows(tableHandler)) {
            // a list of notes: TableFragment's NoteListAdapter, in a plain list
            super.setupTableRowAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else if (tableHandler.tableRows != null) {
            // Worked out before the reset check, so a rebuild caused by needsLayoutReset still
            // skips the animation. The animation plays only when there was no adapter on entry and
            // no refresh is running.
            boolean hideAnimation = adapter != null || isDataRefreshing();

            if (DeviceUtils.needsLayoutReset(getActivity())) {
                adapter = null;
            }

            // A kept adapter gets the current header, rows and display options instead of being
            // recreated.
            if (adapter != null) {
                adapter.setHeader(tableHandler.header);
                adapter.setItems(tableHandler.tableRows, false);
                adapter.updateDisplayOptions(tableHandler.displayOptions, getRecyclerView());
            } else {
                adapter = new GridRowAdapter<>(getActivity(), getRecyclerView(), this, tableHandler.displayOptions, GlideApp.with(this), tableHandler.tableRows, tableHandler.header);
            }

            // set layout animations only on the initial list
            if (!hideAnimation) {
                LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.recyclerview_list_layout);
                recyclerView.setLayoutAnimation(animationController);
                recyclerView.scheduleLayoutAnimation();
            }
            // The adapter is set on every call, including when it is reused, and only if the
            // RecyclerView exists.
            setRecyclerViewAdapter(adapter);
        }
    }

    @Override
    protected void updateLoadingView(DisplayOptions displayOptions) {
        // The displayOptions passed in are ignored: the handler's options are used, or those of
        // getInstanceForTheming when the handler is not a TableHandler.
        super.updateLoadingView(handler instanceof TableHandler ? ((TableHandler) handler).displayOptions : ApplicationInstance.getInstanceForTheming().displayOptions);
    }

    // endregion
}
