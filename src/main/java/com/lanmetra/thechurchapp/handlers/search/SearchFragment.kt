/*
 * React Native fragment for the "Search" component, with top and bottom bars in the light palette,
 * no icon or title, no kebab menu, no menu items, and the main toolbar suppressed.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.annotation.SuppressLint
import android.view.Menu
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.BottomBarTheme

class SearchFragment : ReactNativeHandlerFragment {
    private var mSearchHandler: SearchHandler? = null

    /**
     * The no-argument constructor leaves mSearchHandler null; Android needs it to recreate the
     * fragment.
     */
    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // this.handler is set by the super constructor, and the cast throws if it is not a
        // SearchHandler.
        mSearchHandler = this.handler as SearchHandler
    }

    public override fun getThemeBuilderForBottomBar(): BottomBarTheme.BottomBarThemeBuilder? =
        super.getThemeBuilderForBottomBar().setIcon(null)
            .setTitle(null).setPalette(DisplayOptions.getLightThemePalette())

    public override fun getThemeBuilderForTopBar(): BottomBarTheme.BottomBarThemeBuilder? =
        super.getThemeBuilderForTopBar().setIcon(null)
            .setTitle(null).setPalette(DisplayOptions.getLightThemePalette())

    override fun supportsKebabMenu(): Boolean {
        return false
    }

    public override fun suppressMainToolbar(): Boolean {
        return true
    }

    /**
     * Left empty so no menu items are added.
     */
    protected override fun addMenuItems(menu: Menu) {}
    public override fun getReactMainComponentName(): String =
        "Search"
}
