/*
 * GridLayout that builds a grid of equal-width buttons from navigation items. Each button is
 * themed from the palette and navigates when clicked. populateButtons can shrink the column count
 * to the item count, inflates a button for each visible item and passes it to addView. addView
 * sizes each child, gives a top margin from the second row on, and a right margin to every column
 * but the last. Button width is the grid width, taken from an explicit layout width or a ratio of
 * display width minus the parent's margins, shared across columns.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import androidx.gridlayout.widget.GridLayout;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;

import java.util.List;

public class ButtonGridLayout extends GridLayout {

    public ButtonGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getDimensionPixels(int dimen) {
        return TheChurchApp.getAppContext().getResources().getDimensionPixelSize(dimen);
    }

    public void populateButtons(List<NavigationItem> items, boolean shouldAdjustSpans, final Context context) {
        if (null != items) {
            if (shouldAdjustSpans) {
                int numItems = items.size();
                // Integer division is below 1 only when items are fewer than columns: 2 items with
                // 3 columns gives 0, so columns become 2. Hidden items still count here.
                if (getColumnCount() > 0 && (numItems / getColumnCount() < 1)) {
                    setColumnCount(numItems);
                }
            }
            for (final NavigationItem item : items) {
                if (item.hideItem()) continue;
                // Inflated without a parent; its grid layout params are set in addView.
                Button button = (Button)ViewUtils.inflate(R.layout.button, null, context);
                ViewUtils.applyBackgroundColor(button, ApplicationInstance.getThemePalette().block);
                ViewUtils.applyTextColor(button, ApplicationInstance.getThemePalette().primaryAccent);
                button.setText(item.getName());
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationHandler.navigateOrShowError(item.getNavigationHandler(), context);
                    }
                });
                addView(button);
            }
        }
    }

    @Override
    public void addView(View child) {
        // Calling super first gives the child GridLayout params and includes it in getChildCount
        // below.
        super.addView(child);

        // set params on this button view
        GridLayout.LayoutParams lp = (GridLayout.LayoutParams)child.getLayoutParams();
        lp.setGravity(Gravity.CENTER);
        lp.width = getButtonWidth();
        lp.height = getButtonHeight();

        // adjust margin if this button being added will be in row >= 2
        int columnCount = getColumnCount();
        int numButtons = getChildCount();
        // The count includes the new child, so with 3 columns the 4th child (4/3 > 1) is the first
        // to get a top margin.
        if (columnCount > 0 && (float)numButtons / columnCount > 1.0f)
            lp.topMargin = getButtonMarginTop();

        // add horizontal spacing if not last column
        if (columnCount > 0 && numButtons % columnCount != 0)
            lp.rightMargin = getGridColumnSpacing();

        child.setLayoutParams(lp);
    }

    protected int getButtonHeight() {
        return getDimensionPixels(R.dimen.button_height);
    }

    protected int getButtonMarginTop() {
        return getDimensionPixels(R.dimen.button_grid_spacing);
    }

    protected int getButtonWidth() {
        // Example: grid 1000 px, spacing 20, 3 columns gives (1000 - 40) / 3 = 320 px per button.
        return (int)((float)(this.getGridWidth() - getGridColumnSpacing() * (this.getColumnCount()-1)) / (float)this.getColumnCount());
    }

    protected int getGridColumnSpacing() {
        return getDimensionPixels(R.dimen.button_grid_spacing);
    }

    protected int getGridMarginLeft() {
        // Requires the parent view's layout params to be MarginLayoutParams, otherwise the cast
        // throws.
        return ((MarginLayoutParams)((View)getParent()).getLayoutParams()).leftMargin;
    }

    protected int getGridMarginRight() {
        return ((MarginLayoutParams)((View)getParent()).getLayoutParams()).rightMargin;
    }

    protected int getGridWidth() {
        // Values of 0 or below include MATCH_PARENT and WRAP_CONTENT. Example: display 1080, ratio
        // 0.9, parent margins 16 and 16 gives 972 - 32 = 940.
        if (((MarginLayoutParams)getLayoutParams()).width <= 0)
            return (int)(DeviceUtils.getDisplayMetrics().widthPixels * getGridWidthRatio()) - (getGridMarginLeft() + getGridMarginRight());
        else
            return ((MarginLayoutParams)getLayoutParams()).width;
    }

    protected float getGridWidthRatio() {
        return AppUtil.getFloatResource(R.dimen.button_grid_width_ratio);
    }
}
