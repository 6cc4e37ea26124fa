/*
 * Hosts the React Native component named "Bible" inside a handler fragment and adjusts its look.
 * When the owning handler asks for a transparent top bar, the top-bar theme drops its background
 * and accent colors and uses the "theme" key instead. The created view is painted with the app
 * palette's primary color.
 */
package com.lanmetra.thechurchapp.handlers.bible

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.BottomBarTheme
import com.lanmetra.util.ColorUtils

/**
 * A Fragment that displays a Bible Handler.
 */
class BibleFragment : ReactNativeHandlerFragment {

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun getReactMainComponentName(): String {
        return "Bible"
    }

    override fun getThemeBuilderForTopBar(): BottomBarTheme.BottomBarThemeBuilder {
        var builder = super.getThemeBuilderForTopBar()
        // The null check guards fragments that have no handler. In that case, or with any
        // non-transparent style, the base builder is returned unchanged.
        if (handler != null && handler.topBarStyle == TopBarStyle.TRANSPARENT) {
            builder = builder.backgroundColor(null).accentColor(null).themeKey("theme")
        }
        return builder
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // If the base class returns no view, nothing is painted and null is passed on.
        view?.setBackgroundColor(ColorUtils.toColorInt(ApplicationInstance.getThemePalette().primary))
        return view
    }
}
