/*
 * Fills each location row with its title, address and distance from the device, and marks the row
 * checked when its position matches the selected position.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.view.View;

import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.util.LocationHelper;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.CheckableFrameLayout;

import java.util.List;

public class LocationsAdapter extends BaseArrayAdapter<Location> {

    /**
     * The value -1 matches no row, so no row is checked until a position is set.
     */
    public int selectedPosition = -1;

    public LocationsAdapter(Context context, View.OnClickListener onClickListener, int rowViewResourceId, List<Location> items) {
        super(context, onClickListener, rowViewResourceId, items, null);
    }

    @Override
    protected void bindItemView(int position, View itemView, Location item) {
        super.bindItemView(position, itemView, item);

        if (itemView instanceof CheckableFrameLayout) {
            CheckableFrameLayout cl = (CheckableFrameLayout)itemView;
            cl.setChecked(this.selectedPosition == position);
        }

        LocationHelper.getInstance();
        // The distance is measured from the device location to this item.
        float distance = LocationHelper.getDistance(item);

        String formattedDistance = null;

        // A negative distance means no distance is known, so the distance field is given null
        // instead of formatted text.
        if (distance >= 0) {
            formattedDistance = LocationHelper.formatDistance(distance);
        }

        // The title doubles as the accessibility description for the whole row.
        itemView.setContentDescription(item.title);

        ViewUtils.setText(itemView, R.id.title, item.title, false);
        ViewUtils.setText(itemView, com.lanmetra.thechurchapp.resources.R.id.address, item.getDisplayAddress(), false);
        ViewUtils.setText(itemView, com.lanmetra.thechurchapp.resources.R.id.distance, formattedDistance, true);

    }

}
