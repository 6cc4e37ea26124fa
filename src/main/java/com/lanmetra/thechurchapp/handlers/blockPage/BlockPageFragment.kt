/*
 * Hosts the React Native "BlockPage" component and styles it from the BlockPageHandler it was
 * created with. That handler's topBarStyle, theme and presentationStyle decide the top-bar theme,
 * the root background color and whether the main toolbar is hidden. With the no-argument
 * constructor, blockPageHandler stays null and every check falls back to its default.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.PresentationMode
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.BottomBarTheme
import com.lanmetra.util.ColorUtils

/**
 * A Fragment that displays the Block Page Handler.
 */

class BlockPageFragment : ReactNativeHandlerFragment {
    private var blockPageHandler: BlockPageHandler? = null

    constructor() : super() {

    }

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws if the handler is of any other type.
        this.blockPageHandler = this.handler as BlockPageHandler
    }

    override fun getReactMainComponentName(): String {
        return "BlockPage"
    }

    override fun getThemeBuilderForTopBar(): BottomBarTheme.BottomBarThemeBuilder {
        var builder = super.getThemeBuilderForTopBar()
        // A missing handler counts as DEFAULT, which takes the opaque branch below.
        val topBarStyle = blockPageHandler?.topBarStyle ?: TopBarStyle.DEFAULT
        val theme = if (blockPageHandler != null) blockPageHandler!!.theme else null

        // Hidden or transparent bars get background color 0, which is fully transparent as an ARGB
        // int, and only their accent follows the theme. Opaque bars clear both colors and take the
        // whole dark or light palette instead. Any other theme value keeps what the base builder
        // set.
        if (topBarStyle == TopBarStyle.HIDDEN || topBarStyle == TopBarStyle.TRANSPARENT) {
            builder = builder.backgroundColor(0)

            if (theme == "dark") {
                builder = builder.accentColor(DisplayOptions.getDarkThemePalette().primaryAccentColor)
            } else if (theme == "light") {
                builder = builder.accentColor(DisplayOptions.getLightThemePalette().primaryAccentColor)
            }
        } else {
            if (theme == "dark") {
                builder = builder.backgroundColor(null).accentColor(null).palette(DisplayOptions.getDarkThemePalette())
            } else if (theme == "light") {
                builder = builder.backgroundColor(null).accentColor(null).palette(DisplayOptions.getLightThemePalette())
            }
        }

        return builder
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        var bgColor = ColorUtils.toColorInt(ApplicationInstance.getThemePalette().primary)

        // A modal presentation is checked first, so a modal page with a dark theme gets 0, which
        // is transparent, not the dark primary color.
        if (blockPageHandler ?. presentationStyle == PresentationMode.MODAL) {
            bgColor = 0
        } else if (blockPageHandler ?. theme == "dark") {
            bgColor = DisplayOptions.getDarkThemePalette().primaryColor
        } else if (blockPageHandler ?. theme == "light") {
            bgColor = DisplayOptions.getLightThemePalette().primaryColor
        }

        view?.setBackgroundColor(bgColor)

        return view
    }

    override fun suppressMainToolbar(): Boolean {
        // If there is no handler the result is false.
        return blockPageHandler ?. topBarStyle == TopBarStyle.HIDDEN
    }
}
