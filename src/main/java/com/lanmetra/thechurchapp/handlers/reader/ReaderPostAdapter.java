/*
 * Extends the reader list adapter for TableRow items with an optional listener that is called
 * after each row is fully bound, so it can adjust the row view for that item's state.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.glide.GlideRequests;

import java.util.List;

/**
 * Adapter for the post list in the reader drawer; lets a listener style each row by its state.
 */
public class ReaderPostAdapter extends ReaderAdapter<TableRow> {
    public interface ItemStateListener {
        void setupItemState(int index, View view, TableRow item);
    }

    /**
     * Null until set; rows bound before it is set are not adjusted until they are bound again.
     */
    private ItemStateListener itemStateListener = null;

    public ReaderPostAdapter(Activity activity, RecyclerView recyclerView, View.OnClickListener listener, GlideRequests glideRequests, int rowLayoutResId, List<TableRow> items) {
        super(activity, recyclerView, listener, glideRequests, rowLayoutResId, items);
    }

    public void setItemStateListener(ItemStateListener itemStateListener) {
        this.itemStateListener = itemStateListener;
    }

    @Override
    protected void bindItemView(int position, View view, TableRow item) {
        super.bindItemView(position, view, item);

        // Called after super, so the listener sees the text and date already in place, and the
        // base binding does not overwrite its changes.
        if (itemStateListener != null) {
            itemStateListener.setupItemState(position, view, item);
        }
    }
}
