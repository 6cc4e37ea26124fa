/*
 * Builds the player's top bar: a media route button, a playlist button, a give button, a close
 * button, and a title and subtitle, all fed from the shared MediaPlaybackManager. commonInit
 * inflates the layout, wires the buttons and then calls updateControls, which is public so it can
 * be called again to refresh the bar. updateControls rebinds the give button and titles only on
 * certain state changes, but it always updates the playlist button's visibility and any open
 * dialog. The playlist dialog is created on the first click, and release clears listeners and
 * drops the dialog.
 */
package com.lanmetra.thechurchapp.media

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.resources.R
import com.lanmetra.util.PlaybackState
import com.lanmetra.util.ViewUtils
import com.lanmetra.util.cast.PlaybackUtils

class MediaTopControls : ConstraintLayout {

    private var playlistDialog: PlaylistDialog? = null
    /**
     * Holds the state seen at the last updateControls so the next call can tell which change
     * happened; it starts as Idle so the first call binds everything.
     */
    private var playbackState: PlaybackState = PlaybackState.Idle

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        commonInit()
    }

    private fun commonInit() {
        ViewUtils.inflateLayout(R.layout.media_top_controls, this, context)

        // In the layout editor only the inflated views are shown; no listeners are set and the
        // manager is never queried.
        if (isInEditMode) return

        val mediaRouteActionView: ActionMenuView = findViewById(R.id.media_route_action_menu_view)
        if (mediaRouteActionView != null) {
            PlaybackUtils.setupMediaRouteButton(mediaRouteActionView.getMenu(), context)
        }

        val playlistButton = findViewById<ImageButton>(R.id.media_playlist_button)
        // The first click creates the dialog and shows it; later clicks dismiss and refresh the
        // existing dialog before showing it again.
        playlistButton?.setOnClickListener {
            togglePlaylist()
            playlistDialog?.show()
        }

        val closeButton = findViewById<ImageButton?>(R.id.media_close_button)
        closeButton?.setOnClickListener(CloseClickListener)

        updateControls()
    }

    /**
     * Clears the playlist and give button listeners and releases the dialog; the close button
     * keeps its shared stateless listener.
     */
    fun release() {
        val playlistButton = findViewById<ImageButton>(R.id.media_playlist_button)
        playlistButton?.setOnClickListener(null)
        playlistDialog?.release()
        playlistDialog = null

        val giveButton = findViewById<ImageButton?>(R.id.media_give_button)
        giveButton?.setOnClickListener(null)
    }

    fun dismissPlaylist() {
        playlistDialog?.dismiss()
    }

    fun updateControls() {
        val previousState = playbackState
        playbackState = MediaPlaybackManager.getInstance().state
        // Example: going from Idle to Playing rebinds because the previous state was Idle, going
        // from Playing to Preparing rebinds because the new state is Preparing, and going from
        // Playing to Paused does not rebind.
        if (previousState == PlaybackState.Idle || playbackState == PlaybackState.Preparing) {
            bindGiveButton()
            bindTitles()
        }

        val playlistButton = findViewById<View>(R.id.media_playlist_button)
        // The playlist button is shown only when the playlist holds two or more items.
        ViewUtils.setVisible(playlistButton, MediaPlaybackManager.getInstance().getPlaylistSize() > 1)
        playlistDialog?.refresh()
    }

    private fun bindGiveButton() {
        val giveButton = findViewById<ImageButton?>(R.id.media_give_button)
        if (giveButton != null) {
            val mediaItem = MediaPlaybackManager.getInstance().getCurrentItem()
            val action = mediaItem?.getActiveMediaItem()?.giveAction
            giveButton.setOnClickListener(GiveClickListener(action))
            // Hidden when the current item has no give action or the manager's forcedActive flag
            // is set; the listener is attached either way.
            ViewUtils.setVisible(giveButton, action != null && !MediaPlaybackManager.getInstance().forcedActive)
        }
    }

    private fun bindTitles() {
        val mediaItem = MediaPlaybackManager.getInstance().getCurrentItem()
        var title = mediaItem?.title
        var subtitle = mediaItem?.getSubtitle()

        // Titles are shown only when video was requested; otherwise both views are hidden.
        if (!MediaPlaybackManager.getInstance().videoRequested) {
            title = null
            subtitle = null
        }

        val titleView = findViewById<View>(R.id.title) as TextView
        ViewUtils.setTextOrHide(titleView, title, true)

        val subtitleView = findViewById<View>(R.id.subtitle) as TextView
        ViewUtils.setTextOrHide(subtitleView, subtitle, true)
    }

    private fun togglePlaylist() {
        if (findViewById<View>(R.id.media_playlist_button) != null) {
            if (playlistDialog != null) {
                playlistDialog!!.dismiss()
                playlistDialog?.refresh()
            } else {
                playlistDialog = PlaylistDialog(getContext())
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isInEditMode) return
        playlistDialog?.dismiss()
    }

    private object CloseClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val activity = TheChurchApp.getCurrentActivity()
            // Finishes the activity the app reports as current, and does nothing when there is
            // none.
            activity?.finish()
        }
    }

    private class GiveClickListener(private val action: ActionHandler?) :
        View.OnClickListener {
        override fun onClick(v: View) {
            // A null give action, or one that is not a NavigationHandler, is passed to navigate as
            // null.
            NavigationHandler.navigate(action as? NavigationHandler, TheChurchApp.getAppContext())
        }
    }
}
