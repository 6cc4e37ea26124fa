/*
 * Holds display settings for items, extending the shared display options with the indicator's
 * aspect ratio, shadow, maximum width and text placement. The settings are deserialized through
 * Gson. validate keeps the aspect ratio within a fixed range, and equals extends the base
 * comparison with these fields.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemDisplayOptions extends DisplayOptions {
    public static enum TextPosition {
        /**
         * The lowercase JSON strings "below", "overlay" and "none" map to these constants.
         */
        @SerializedName("below") Below,
        @SerializedName("overlay") Overlay,
        @SerializedName("none") None
    }

    private static final float CLAMP_RATIO = 5;
    @Expose public float indicatorAspectRatio = 1;
    @Expose public boolean indicatorShadowEnabled = true;
    @Expose public float maxWidth;
    @Expose public TextPosition textPosition = TextPosition.Below;

    @Override
    public boolean equals(Object o) {
        // The base comparison must succeed before the type check and the cast below are reached.
        boolean val = super.equals(o);
        if (!val) return val;

        val = o instanceof ItemDisplayOptions;
        if (!val) return val;

        ItemDisplayOptions otherO = (ItemDisplayOptions) o;
        val = val && this.indicatorAspectRatio == otherO.indicatorAspectRatio;
        val = val && this.indicatorShadowEnabled == otherO.indicatorShadowEnabled;
        val = val && this.maxWidth == otherO.maxWidth;
        val = val && this.textPosition == otherO.textPosition;

        return val;
    }

    public void validate() {
        super.validate();

        // Clamps the ratio to the range 0.2 to 5: 8 becomes 5, and 0.1, zero or negative values
        // become 0.2.
        if (indicatorAspectRatio > CLAMP_RATIO) {
            indicatorAspectRatio = CLAMP_RATIO;
        } else if (indicatorAspectRatio <= (1 / CLAMP_RATIO)) {
            indicatorAspectRatio = 1 / CLAMP_RATIO;
        }
    }
}
