/*
 * Gson maps the JSON strings "default" and "modal" to these modes.
 */
package com.lanmetra.thechurchapp.handlers.common

import com.google.gson.annotations.SerializedName

enum class PresentationMode {
    @SerializedName("default") DEFAULT,
    @SerializedName("modal") MODAL
}
