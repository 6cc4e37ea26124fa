/*
 * Chat screen fragment that renders the React Native component "Chat". It gives the top bar a
 * white background and black foreground with no drawable, adds no menu items, turns off the kebab
 * menu and asks for the main toolbar to be suppressed.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Menu
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.BottomBarTheme

class ChatFragment : ReactNativeHandlerFragment {

    /**
     * Set only by the handler constructor. Reading it after the no-argument constructor throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chatHandler: ChatHandler

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // Casts the base class's handler property; this throws ClassCastException if that handler
        // is not a ChatHandler.
        this.chatHandler = this.handler as ChatHandler
    }

    /**
     * Starts from the base top-bar theme and overrides only the drawable and the two colours.
     */
    override fun getThemeBuilderForTopBar(): BottomBarTheme.BottomBarThemeBuilder {
        return super.getThemeBuilderForTopBar()
            .setDrawable(null)
            .setBackgroundColor(Color.WHITE)
            .setForegroundColor(Color.BLACK)
    }

    override fun addMenuItems(menu: Menu) = Unit

    override fun getReactMainComponentName(): String = "Chat"

    override fun supportsKebabMenu(): Boolean = false
    override fun suppressMainToolbar() = true
}
