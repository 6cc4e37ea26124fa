package com.lanmetra.util.trigger;

import com.google.gson.annotations.SerializedName;

/**
 * UI target that a showcase trigger attaches to.
 */
public enum TriggerKey {
    @SerializedName("chat")
    CHAT,

    @SerializedName("kebabmenu")
    KEBABMENU,

    @SerializedName("kebabmenu_favorites")
    KEBABMENU_FAVORITES,

    @SerializedName("sidemenu")
    SIDEMENU,

    @SerializedName("search")
    SEARCH
}
