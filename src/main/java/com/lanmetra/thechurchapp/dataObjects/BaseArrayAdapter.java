/*
 * Adapts a list of items for a RecyclerView. Adapter positions are laid out as an optional header,
 * an optional top margin, the items, then an optional footer. itemIndexOffset converts between
 * adapter positions and list indices. getItemViewType, onCreateViewHolder and onBindViewHolder use
 * it together to pick, create and bind the right view. Subclasses customise the rows by overriding
 * the enable, create and bind hooks. The base item binding attaches the shared click listener and
 * tags each view with its item.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter that binds a list of items to a row layout, with optional header, top margin and footer rows.
 */
public class BaseArrayAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types 0 to 3 are reserved; any other view type a subclass returns is inflated as a
     * layout resource id.
     */
    protected static final int VIEW_TYPE_ITEM = 0;
    protected static final int VIEW_TYPE_HEADER = 1;
    protected static final int VIEW_TYPE_TOP_MARGIN = 2;
    protected static final int VIEW_TYPE_FOOTER = 3;

    private final Context context;
    private final View.OnClickListener onItemClickListener;
    private final int itemLayoutResourceId;
    private List<T> items;
    private Header header;

    protected int checkedPosition = -1;
    protected ActionMode actionMode = null;

    private static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The list is stored, not copied, and cast to List<T>. removeItem removes from that same list,
     * so the caller's list changes too.
     */
    @SuppressWarnings("unchecked")
    public BaseArrayAdapter(Context context, View.OnClickListener onItemClickListener, int itemLayoutResourceId, List<? extends T> items, Header header) {
        this.context = context;
        this.onItemClickListener = onItemClickListener;
        this.itemLayoutResourceId = itemLayoutResourceId;
        this.items = (List<T>) items;
        this.header = header;
    }

    protected View createItemView(ViewGroup parent, int layoutResId) {
        return LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
    }

    protected void bindItemView(int position, View view, T item) {
        view.setOnClickListener(getOnItemClickListener());
        // The item is stored as the view's tag so the shared click listener can tell from the view
        // which item was clicked.
        view.setTag(item);
    }

    protected void bindItemView(int position, RecyclerView.ViewHolder holder, T item) {
        bindItemView(position, holder.itemView, item);
    }

    protected boolean headerViewEnabled() {
        // A header with style NONE counts as no header, so no header row is reserved.
        return header != null && header.getStyle() != Header.HeaderStyle.NONE;
    }

    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle style) {
        return new View(getContext());
    }

    protected void bindHeaderView(View view, Header header) {
    }

    protected boolean topMarginViewEnabled() {
        return false;
    }

    protected View createTopMarginView(ViewGroup parent) {
        return new View(getContext());
    }

    protected void bindTopMarginView(View view) {
    }

    protected boolean footerViewEnabled() {
        return false;
    }

    protected View createFooterView(ViewGroup parent) {
        return new View(getContext());
    }

    protected void bindFooterView(View view) {
    }

    protected int itemIndexOffset() {
        // Rows before the first item: 0, 1 or 2. With header and top margin both enabled, list
        // index 0 sits at adapter position 2.
        return (headerViewEnabled() ? 1 : 0) + (topMarginViewEnabled() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && headerViewEnabled()) {
            return VIEW_TYPE_HEADER;
        }
        // The top margin follows the header: it is at position 1 with a header and position 0
        // without.
        if (topMarginViewEnabled() && position == (headerViewEnabled() ? 1 : 0)) {
            return VIEW_TYPE_TOP_MARGIN;
        }
        // Checked after header and top margin, so the footer is always the last row.
        if (footerViewEnabled() && position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // For example, 3 items with header, top margin and footer give 6 rows: 0 header, 1 top
        // margin, 2 to 4 items 0 to 2, 5 footer.
        return items.size() + itemIndexOffset() + (footerViewEnabled() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = createHeaderView(parent, header != null ? header.getStyle() : Header.HeaderStyle.NONE);
                break;
            case VIEW_TYPE_TOP_MARGIN:
                view = createTopMarginView(parent);
                break;
            case VIEW_TYPE_FOOTER:
                view = createFooterView(parent);
                break;
            default:
                // VIEW_TYPE_ITEM inflates the constructor's layout; any other unreserved value is
                // used as a layout id.
                view = createItemView(parent, viewType == VIEW_TYPE_ITEM ? itemLayoutResourceId : viewType);
                break;
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_HEADER:
                bindHeaderView(holder.itemView, header);
                break;
            case VIEW_TYPE_TOP_MARGIN:
                bindTopMarginView(holder.itemView);
                break;
            case VIEW_TYPE_FOOTER:
                bindFooterView(holder.itemView);
                break;
            default:
                // Adapter position minus the leading rows gives the list index; with only a
                // header, position 3 is item 2.
                int index = position - itemIndexOffset();
                bindItemView(index, holder, items.get(index));
                break;
        }
    }

    public Context getContext() {
        return context;
    }

    public View.OnClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public int getItemLayoutResourceId() {
        return itemLayoutResourceId;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public T getItem(int index) {
        return items.get(index);
    }

    public int getPosition(T item) {
        return items.indexOf(item);
    }

    public void removeItem(T item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            // The notification uses the adapter position, which is the list index shifted past the
            // header and top margin rows.
            notifyItemRemoved(index + itemIndexOffset());
        }
    }

    public void setItems(List<T> items) {
        setItems(items, false);
    }

    public void setItems(List<T> items, boolean animate) {
        int oldCount = this.items.size();
        this.items = items;

        if (animate) {
            // Animated replacement reports every old item removed and every new item inserted at
            // the same start position, with no diff between the lists.
            notifyItemRangeRemoved(itemIndexOffset(), oldCount);
            notifyItemRangeInserted(itemIndexOffset(), items.size());
        } else {
            // Without animation the whole adapter is refreshed, including the header and footer
            // rows.
            notifyDataSetChanged();
        }
    }
}
