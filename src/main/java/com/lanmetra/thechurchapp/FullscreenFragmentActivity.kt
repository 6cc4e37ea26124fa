/*
 * Hosts fragments in a window that draws behind the system bars. Before the base onCreate runs, it
 * takes the decor view out of fitting system windows, using the API 31+ call on newer devices and
 * legacy layout flags below that. isActionBarShowing reads the support action bar, but its setter
 * shows or hides the system bars, through WindowInsetsController from API 31 and window and
 * visibility flags before that. updateContentLayout re-anchors the fragment container so content
 * can run under a transparent or hidden top bar.
 */
package com.lanmetra.thechurchapp

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.s_3DD475.R

/**
 * Like a [FragmentHostActivity], except that it is full screen.
 */
open class FullscreenFragmentActivity : FragmentHostActivity() {
    private fun setFullscreenFlags(isFullscreen: Boolean) {
        // Passing true, meaning the bars are shown, removes FLAG_FULLSCREEN and forces
        // non-fullscreen; false does the reverse, so the two flags are never left set together.
        if (isFullscreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Anchors the fragment container to the top of the screen or below the toolbar, depending on the top bar style.
     */
    override fun updateContentLayout() {
        super.updateContentLayout()

        val container = findViewById<View?>(R.id.fragment_container)

        var params =
            container?.layoutParams as? ConstraintLayout.LayoutParams

        val topBarStyle = getTopBarHandler()?.topBarStyle
        val barStyle = getTopBarHandler()?.topBarStyle

        if (topBarStyle == TopBarStyle.TRANSPARENT || barStyle == TopBarStyle.HIDDEN) {
            // Let the content extend to the top of the screen, under the top bar
            params?.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params?.topToBottom = ConstraintLayout.LayoutParams.UNSET
        } else {
            params?.topToTop = ConstraintLayout.LayoutParams.UNSET
            params?.topToBottom = R.id.toolbar_container
        }

        // Reassigning layoutParams requests a new layout so the changed constraints take effect.
        if (params != null && container != null) {
            container.layoutParams = params
        }
    }

    @SuppressLint("InflateParams")
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The window is set up before super.onCreate, so content set there is already laid out
        // edge to edge.
        val view = getWindow().getDecorView()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().setDecorFitsSystemWindows(false)
        } else {
            view.setSystemUiVisibility(
                view.getSystemUiVisibility() or View.SYSTEM_UI_FLAG_VISIBLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        }

        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int {
        return R.layout.fullscreen_fragment_host_activity
    }

    /**
     * The getter reports the action bar, while the setter only changes the status and navigation
     * bars and leaves the action bar itself alone.
     */
    var isActionBarShowing: Boolean
        get() = supportActionBar?.isShowing ?: false
        set(show) {
            val view = getWindow().getDecorView()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val windowInsetsType = WindowInsets.Type.systemBars()
                if (show) {
                    view.getWindowInsetsController()?.show(windowInsetsType)
                } else {
                    view.getWindowInsetsController()?.hide(windowInsetsType)
                }
            } else {
                // Below API 31 both the fullscreen window flags and the hide-navigation bit are
                // flipped; to clear the bit, the visibility is masked with every other bit kept.
                setFullscreenFlags(show)

                val systemUiVisibility = view.getSystemUiVisibility()
                view.setSystemUiVisibility(
                    if (show) (systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()) else (systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                )
            }
        }
}
