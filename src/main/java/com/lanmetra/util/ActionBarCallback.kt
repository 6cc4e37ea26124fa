package com.lanmetra.util

import android.graphics.drawable.Drawable
import style.BarStyle

interface ActionBarCallback {
    fun setTitle(title: String?)
    fun setIcon(icon: Drawable?)
    fun getIcon(): Drawable?
    fun setStyle(style: BarStyle)
    fun getStyle(): BarStyle
}
