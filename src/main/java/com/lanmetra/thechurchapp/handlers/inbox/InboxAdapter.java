package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.DateFormatter;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;

import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.util.glide.GlideUtil;

/**
 * Adapter for the inbox table rows.
 */
public class InboxAdapter<T> extends TableRowAdapter<T> {
    //--------------------------------------------------------
    // Private Variables
    //--------------------------------------------------------
    private TableHandler tableHandler = null;

    //--------------------------------------------------------
    // Public Constructor
    //--------------------------------------------------------
    public InboxAdapter(Context context, View.OnClickListener onClickListener, GlideRequests imageLoader, int rowResourceId, TableHandler tableHandler) {
        super(context, onClickListener, imageLoader, rowResourceId, (List<T>) tableHandler.tableRows, tableHandler.header);
        this.tableHandler = tableHandler;
    }

    //--------------------------------------------------------
    // Protected Methods
    //--------------------------------------------------------
    @Override
    protected boolean footerViewEnabled() {
        return (tableHandler instanceof InboxHandler) && (((InboxHandler)tableHandler).canLoadMore);
    }

    @Override
    protected View createFooterView(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.inbox_list_footer, parent, false);
    }

    @Override
    protected void bindItemView(int position, View rowView, T item) {
        super.bindItemView(position, rowView, item);

        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow)item;

        // Set the icon
        ImageView iconImageView = (ImageView) rowView.findViewById(R.id.title_icon);
        if (iconImageView != null) {
            // Determine the icon size
            Context context = getContext();
            int smallFavoritesIconSize = context.getResources().getDimensionPixelSize(R.dimen.favorites_icon_size_small);

            // Load the icon
            URL iconUrl = row.getOptimalUrl(smallFavoritesIconSize, smallFavoritesIconSize, "title");
            String iconUrlString = iconUrl != null ? iconUrl.toString() : null;
            if (iconUrlString != null) {
                GlideUtil.load(iconUrlString, this.imageLoader)
                        .into(iconImageView);
            }

            // Hide or show, based on if we have an icon to display
            ViewUtils.setVisibility(iconImageView, iconUrlString != null);
        }

        // Style the name by read state and limit its lines by the date and alternative properties
        long rowDateMillis = row.getDate() != null ? row.getDate().getTime() : 0;

        TextView nameTextView = (TextView) rowView.findViewById(R.id.row_name);
        if (nameTextView != null) {
            long lastReadTime = InboxHandler.getLastReadTime();
            boolean hasReadItem = lastReadTime > 0 && lastReadTime >= rowDateMillis;

            int styleId = hasReadItem ? R.style.InboxRowTitle : R.style.InboxRowTitle_Unread;
            TextViewCompat.setTextAppearance(nameTextView, styleId);

            nameTextView.setMaxLines((row.getDate() != null) && (row.getAlternative() != null) ? 2 : 3);
        }

        // Draw the date
        ViewUtils.setText(rowView, R.id.row_date, DateFormatter.format(row.getDate(), true), true);
    }

    @Override
    protected void bindFooterView(final View footerView) {
        final Context context = this.getContext();
        final TableHandler handler = this.tableHandler;
        final Button showMoreButton = (Button)footerView.findViewById(R.id.show_more_button);
        final ProgressBar loadingIndicator = (ProgressBar)footerView.findViewById(R.id.show_more_loading);

        ViewUtils.updateVisibility(loadingIndicator, false, View.INVISIBLE, false);

        if (handler instanceof InboxHandler) {
            final WeakReference<Context> contextRef = new WeakReference<>(context);
            final WeakReference<InboxHandler> handlerRef = new WeakReference<>((InboxHandler)handler);
            showMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hide the button show the loading indicator
                    Context context = contextRef.get();
                    InboxHandler inboxHandler = handlerRef.get();

                    // Load data from the handler
                    if (inboxHandler != null) {
                        inboxHandler.loadMore();
                    }

                    // Update the loading dependent UI
                    if (context != null) {
                        ViewUtils.setEnabled(showMoreButton, false, context);
                        ViewUtils.setEnabled(loadingIndicator, true, context);
                    }
                }
            });
        }
    }

    @Override
    protected boolean isNameBoldEnabled() {
        return true;
    }

    @Override
    protected void bindThumbnailImage(int position, View rowView, ImageView thumbnailImageView, ImageSet.ImageSpec image, boolean isThumbnailLoaded) {
        super.bindThumbnailImage(position, rowView, thumbnailImageView, image, isThumbnailLoaded);

        // Update the indicator
        View indicatorView = rowView.findViewById(R.id.inbox_item_indicator);
        ViewUtils.setVisibility(indicatorView, isThumbnailLoaded);
    }

    @Override
    protected int getThumbnailWidth() {
        return getDimensionPixels(R.dimen.inbox_row_thumbnail_width);
    }

    @Override
    protected int getThumbnailHeight() {
        return getDimensionPixels(R.dimen.inbox_row_thumbnail_width);
    }
}
