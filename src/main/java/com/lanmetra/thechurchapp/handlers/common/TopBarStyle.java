package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.SerializedName;

/**
 * Presentation of the top bar above a handler's screen.
 */
public enum TopBarStyle {
    @SerializedName("default") DEFAULT,
    @SerializedName("transparent") TRANSPARENT,
    @SerializedName("hidden") HIDDEN
}
