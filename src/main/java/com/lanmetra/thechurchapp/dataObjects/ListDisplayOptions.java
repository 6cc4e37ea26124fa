/*
 * Adds per-item options and a content width ratio to the shared display options. validate repairs
 * combinations that do not fit the chosen list style. equals extends the base comparison with the
 * ratio and the item options.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListDisplayOptions extends DisplayOptions {

	@Expose
	@SerializedName("itemDisplayOptions")
	public ItemDisplayOptions itemOptions;

	@Expose
	public float contentWidthRatio;

	public boolean isXMLFallbackEnabledForIndicatorAspectRatio;

    public ListDisplayOptions()
	{
		itemOptions = new ItemDisplayOptions();
        isXMLFallbackEnabledForIndicatorAspectRatio = false;
	}

    @Override
    public boolean equals(Object o) {

        if(!super.equals(o)) {
            return false;
        }

        if(!(o instanceof ListDisplayOptions)) {
            return false;
        }

        ListDisplayOptions other = (ListDisplayOptions)o;

        boolean itemOptionsEqual = (itemOptions == other.itemOptions) || (itemOptions != null && itemOptions.equals(other.itemOptions));

        return contentWidthRatio == other.contentWidthRatio &&
                itemOptionsEqual;
    }
	
	@Override
	public void validate()
	{
		// The base and item options are validated first, and the style rules below then override
		// some of their values.
		super.validate();
		itemOptions.validate();

		switch(style)
		{
			case Grid:
			case Stacked:
				if(style == Style.Grid) {
					if(itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay) {
						itemOptions.textPosition = ItemDisplayOptions.TextPosition.Below;
					}
				}
				if(style == Style.Stacked)
				{
					// Stacked indicators that are square or narrower (ratio <= 1) are forced to a
					// 1.78 aspect ratio.
					if(itemOptions.indicatorAspectRatio <= 1.0f) {
						itemOptions.indicatorAspectRatio = 1.78f;
					}
				}
				// An out-of-range ratio or a non-positive max width resets both values together to
				// the style's defaults. For example, Grid with a ratio of 1.5 becomes 0.8 and 210.
				if(contentWidthRatio <= 0 || contentWidthRatio > 1.0f || itemOptions.maxWidth <= 0)
				{
					contentWidthRatio = style == Style.Grid ? 0.8f : 0.9f;
					itemOptions.maxWidth = style == Style.Grid ? 210 : 450;
				}
				// After the check above, only a ratio of exactly 1.0 reaches this branch, and
				// full-width content drops the indicator shadow.
				if(contentWidthRatio >= 1.0f)
				{
					itemOptions.indicatorShadowEnabled = false;
				}
				break;
			case Rows:
				// Rows always fill the full width, whatever ratio was given.
				contentWidthRatio = 1.0f;
				if(itemOptions.maxWidth <= 0)
				{
					itemOptions.maxWidth = 640;
				}
				break;
		}
	}
}
