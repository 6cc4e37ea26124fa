/*
 * Binds reader rows in a recycler list: the table-row base class fills each row, and then the
 * row's formatted date is written into its date view. Items that are not TableRow get only the
 * base binding.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.DateFormatter;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideRequests;

import java.util.List;

/**
 * Adapter for the list of reader posts: table rows with their date.
 */
public class ReaderAdapter<T> extends TableRowAdapter<T> {
    public ReaderAdapter(Activity activity, RecyclerView recyclerView, View.OnClickListener listener, GlideRequests glideRequests, int rowLayoutResId, List<T> items) {
        // The recycler view argument is not passed on, and the base constructor's last argument is
        // null.
        super(activity, listener, glideRequests, rowLayoutResId, items, null);
    }

    @Override
    protected void bindItemView(int position, View view, T item) {
        super.bindItemView(position, view, item);

        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow) item;
        // Runs after the base binding, so the date is set on the already-filled row.
        ViewUtils.setText(view, R.id.row_date, DateFormatter.format(row.getDate(), true), true);
    }
}
