/*
 * Media route action provider whose cast button icon is tinted with foregroundColor. Whenever the
 * button is created or fetched, applyColor reads the remote indicator drawable from the
 * MediaRouter theme's button style, tints a mutated copy and sets it on the button.
 */
package com.lanmetra.util.cast

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.view.ContextThemeWrapper
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteButton
import com.lanmetra.thechurchapp.s_3DD475.R

class TintableMediaRouteActionProvider(context: Context) : MediaRouteActionProvider(context)
{
    /**
     * A change only reaches buttons tinted afterwards, on their next fetch or creation.
     */
    var foregroundColor = Color.WHITE

    fun applyColor(button: MediaRouteButton?)
    {
        if (button == null)
        {
            return
        }

        // Wrapping the context in the MediaRouter theme lets the button style attribute resolve
        // against that theme.
        val castContext = ContextThemeWrapper(context, R.style.Theme_MediaRouter)
        val a: TypedArray = castContext.obtainStyledAttributes(
            null, androidx.mediarouter.R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0
        )
        var drawable = a.getDrawable(2)
        a.recycle()
        if (drawable != null)
        {
            // mutate keeps the tint from spreading to other drawables that share the same state.
            drawable = drawable.mutate()
            DrawableCompat.setTint(drawable, foregroundColor)
            button.setRemoteIndicatorDrawable(drawable)
        }
    }

    override fun getMediaRouteButton(): MediaRouteButton?
    {
        val button = super.getMediaRouteButton()
        applyColor(button)
        return button
    }

    override fun onCreateMediaRouteButton(): MediaRouteButton
    {
        val button = super.onCreateMediaRouteButton()
        applyColor(button)
        return button
    }
}
