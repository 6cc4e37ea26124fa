/*
 * Shows a bottom-sheet dialog whose list is backed by a lazily created adapter of PopupItem rows.
 * Callers add items with addItem, which sets each item's owner so that later setter calls on the
 * item refresh the list through notifyDataChanged. A row tap goes to onItemClick, which hands the
 * item to the optional click handler and dismisses the dialog unless that handler returns true.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

public class ListPopupDialog extends PlayerBottomSheetDialog implements AdapterView.OnItemClickListener {

    private Context context;
    private PopupItemAdapter adapter;

    /**
     * Returning true from onItemSelected keeps the dialog open, and returning false lets it
     * dismiss.
     */
    public interface PopupItemClickListener {
        boolean onItemSelected(ListPopupDialog dialog, PopupItem item);
    }

    private class PopupItemAdapter extends ArrayAdapter<PopupItem> {

        public PopupItemAdapter(Context context)
        {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Positions past the end of the adapter yield no row view.
            if (position >= getCount())
                return null;

            View v = convertView;
            // A recycled row is reused as it is, and only a new row is inflated, with no parent.
            if (v == null)
                v = ViewUtils.inflateView(R.layout.popuplist_item, null, getContext());

            PopupItem item = getItem(position);

            CheckBox icon = (CheckBox) v.findViewById(com.lanmetra.thechurchapp.resources.R.id.icon);
            // The checked state is set on every row, but the checkbox is shown only when the item
            // has a positive drawable id, tinted with the current app instance's tint color, and
            // is otherwise removed from layout.
            icon.setChecked(item.isChecked());
            if (item.getButtonDrawable() > 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setButtonDrawable(item.getButtonDrawable());
                ViewUtils.setButtonTint(icon, ColorUtils.toTintList(ApplicationInstance.getCurrentInstance().getTintColor()));
            } else {
                icon.setVisibility(View.GONE);
            }

            TextView lbl = (TextView) v.findViewById(R.id.label);
            lbl.setText(item.getTitle());
            // The label's selected state mirrors the checked flag.
            lbl.setSelected(item.isChecked());
            v.setEnabled(item.isEnabled());

            return v;
        }
    }

    private PopupItemClickListener clickHandler = null;

    public ListPopupDialog(Context context) {
        super(context);

        // The context must be stored before getAdapter runs, because the adapter is built from it.
        this.context = context;
        setContentView(R.layout.bottom_sheet);

        ListView mListView = (ListView) findViewById(android.R.id.list);

        // If the layout has no list view, no adapter or click listener is attached, though items
        // can still be added to the adapter.
        if(mListView == null) {
            return;
        }

        mListView.setAdapter(getAdapter());
        mListView.setOnItemClickListener(this);
    }

    private ArrayAdapter<PopupItem> getAdapter() {
        if (adapter == null)
            adapter = new PopupItemAdapter(this.context);

        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps outside the adapter's range dismiss the dialog without calling the handler.
        if (position >= 0 && position < getAdapter().getCount()) {
            if (clickHandler == null || !clickHandler.onItemSelected(this, getItem(position))) {
                this.dismiss();
            }
        } else {
            this.dismiss();
        }
    }

    public void addItem(PopupItem item) {
        item.owner = this;
        getAdapter().add(item);
    }

    public void clearItems() {
        getAdapter().clear();
    }

    public int getItemCount() {
        return getAdapter().getCount();
    }

    public PopupItem getItem(int index) {
        // Returns null when the index is at or past the end.
        return getAdapter().getCount() > index ? getAdapter().getItem(index) : null;
    }

    public void notifyDataChanged() {
        getAdapter().notifyDataSetChanged();
    }

    public void setClickHandler(PopupItemClickListener clickHandler) {
        this.clickHandler = clickHandler;
    }
}
