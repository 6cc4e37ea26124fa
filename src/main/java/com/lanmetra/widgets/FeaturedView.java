/*
 * Lays out a header's items in one horizontal row of equal-width columns. Each column is a
 * vertical stack of a 16:9 center-cropped image loaded with Glide, a bold title and a subtitle.
 * bindHeader rebuilds every column from scratch. The text views it creates are kept in a list, so
 * a later foreground colour change recolours them in place.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Header view for the "featured" header style: the header items side by side, each with image, title and subtitle.
 */
public class FeaturedView extends LinearLayout {
    private static final float IMAGE_ASPECT_RATIO = 16f / 9f;

    /**
     * Opaque white until setForegroundColorHex runs; new text views take whatever value this holds
     * when they are created.
     */
    private int foregroundColor = 0xFFFFFFFF;
    /**
     * Holds every title and subtitle view of the current header; bindHeader clears and refills it.
     */
    private final List<TextView> textViews = new ArrayList<>();

    public FeaturedView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dpToPx(int dp) {
        // For example, 8 dp at density 2.0 gives 16 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private TextView createTextView(String text, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(foregroundColor);
        // Titles get two lines and subtitles one; longer text ends in an ellipsis.
        textView.setMaxLines(bold ? 2 : 1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // Empty text hides the view so it leaves no blank line.
        textView.setVisibility(StringUtils.isNotEmpty(text) ? View.VISIBLE : View.GONE);
        textViews.add(textView);
        return textView;
    }

    private View createItemView(final HeaderItem item, int itemWidth) {
        int padding = dpToPx(8);

        LinearLayout itemView = new LinearLayout(getContext());
        itemView.setOrientation(VERTICAL);
        itemView.setPadding(padding, padding, padding, padding);
        itemView.setContentDescription(item.title);

        int imageWidth = itemWidth - padding * 2;
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image height keeps 16:9 for the inner width: a 360 px column with 16 px padding
        // gives 328 px wide and round(328 / 1.778) = 185 px high.
        itemView.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(imageWidth / IMAGE_ASPECT_RATIO)));

        // The item picks the image URL for the given pixel width; with no URL, the image stays
        // empty.
        URL imageUrl = item.getImageUrl(imageWidth);
        if (imageUrl != null) {
            Glide.with(getContext()).load(imageUrl.toString()).into(imageView);
        }

        TextView title = createTextView(item.title, true);
        title.setPadding(0, padding, 0, 0);
        itemView.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        itemView.addView(createTextView(item.subtitle, false), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final NavigationHandler handler = item.getNavigationHandler();
        // Items without a navigation handler are not clickable.
        if (handler != null) {
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handler.navigate(view.getContext());
                }
            });
        }

        return itemView;
    }

    public void setBackgroundColorHex(String colorHex) {
        setBackgroundColor(ColorUtils.parseColor(colorHex));
    }

    public void setForegroundColorHex(String colorHex) {
        foregroundColor = ColorUtils.parseColor(colorHex);
        for (TextView textView : textViews) {
            textView.setTextColor(foregroundColor);
        }
    }

    public void bindHeader(Header header) {
        removeAllViews();
        textViews.clear();

        if (header == null || header.items == null || header.items.isEmpty()) {
            return;
        }

        // Before the first layout getWidth returns 0, so the screen width is used instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // Used only to size images, since the columns share the row by weight 1 with width 0;
        // three items on a 1080 px screen give 360 px each.
        int itemWidth = width / header.items.size();

        for (HeaderItem item : header.items) {
            addView(createItemView(item, itemWidth), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
