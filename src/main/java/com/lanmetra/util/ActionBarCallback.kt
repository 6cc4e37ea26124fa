/*
 * Lets a host bar receive a screen's title, icon and style; only setTitle has no default body.
 */
package com.lanmetra.util

import android.graphics.drawable.Drawable
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle

interface ActionBarCallback {
    fun setTitle(title: String?)
    fun setIcon(icon: Drawable?) {}
    fun getIcon(): Drawable? = null
    fun setStyle(style: TopBarStyle) {}
    fun getStyle(): TopBarStyle = TopBarStyle.DEFAULT
}
