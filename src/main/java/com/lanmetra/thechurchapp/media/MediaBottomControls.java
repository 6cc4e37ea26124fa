/*
 * Drives a media player's bottom control strip: the play/pause button, 15-second skip buttons, a
 * seek bar with elapsed and remaining times, a live badge, a playback speed button and an action
 * menu. All displayed values are read from the MediaPlaybackManager singleton on each refresh
 * rather than cached here. Refreshes are triggered by manager and playlist-library callbacks, by
 * local "playbackEvent" broadcasts, and by syncState. Listeners and the receiver are registered in
 * onAttachedToWindow and removed in onDetachedFromWindow, which also releases both menus. While
 * the user drags the seek bar, the manager's seek-enabled flag is set so that position callbacks
 * do not move the thumb away from the finger.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DateFormatter;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.widgets.LiveBadge;
import com.lanmetra.widgets.PopupItem;
import com.lanmetra.widgets.ListPopupDialog;

import java.lang.ref.WeakReference;

import com.lanmetra.widgets.touch.RepeatTouchListener;

/**
 * Acts as the single handler for manager playback callbacks, playlist-library updates, action-menu
 * item clicks, seek-bar drags and play-button clicks, so every interface method here routes into
 * the shared update helpers.
 */
public class MediaBottomControls extends FrameLayout implements MediaPlaybackManager.PlaybackListener, PlaylistLibrary.Listener, ListPopupDialog.PopupItemClickListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Last state recorded by syncState. It starts as Idle so that the first syncState always
     * builds the action menu and applies the seek-bar colour.
     */
    private PlaybackState playbackState = PlaybackState.Idle;
    /**
     * Forwards each local broadcast to onPlaybackEvent. It only receives anything between
     * registerReceiver and unregisterReceiver.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaBottomControls.this.onPlaybackEvent(intent);
        }
    };
    /**
     * Created lazily by buildActionMenu and reused by clearing its items. It is set to null on
     * detach, so later clicks on the menu button do nothing.
     */
    private ListPopupDialog actionMenu;
    /**
     * Created on the first press of the speed button, released and set to null on detach.
     */
    private PlaybackSpeedMenu speedMenu;

    /**
     * Used for XML inflation. Views are built, wired and synced with the current playback state
     * inside the constructor.
     */
    public MediaBottomControls(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        initViews();
    }

    /**
     * Redraws the seek bar, time labels and skip buttons for a given position in milliseconds,
     * then refreshes the buffer bar and play button.
     */
    private void updateProgress(int position) {
        MediaPlaybackManager mediaPlaybackManager = MediaPlaybackManager.getInstance();
        if (mediaPlaybackManager == null) {
            return;
        }
        SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);
        TextView elapsedView = (TextView) findViewById(R.id.nowplaying_elapsed);
        TextView elapsedScrubView = (TextView) findViewById(R.id.nowplaying_elapsed_scrub);
        TextView remainingView = (TextView) findViewById(R.id.nowplaying_remaining);
        PlaylistItem currentItem = mediaPlaybackManager.getCurrentItem();
        boolean isLiveBroadcast = mediaPlaybackManager.isLiveBroadcast();
        boolean isSeekable = mediaPlaybackManager.isSeekable();
        ViewUtils.setVisible(elapsedView, !isLiveBroadcast && isSeekable);
        ViewUtils.setVisible(remainingView, !isLiveBroadcast && isSeekable);
        boolean isPlaying = mediaPlaybackManager.isPlaying();
        // Times are dimmed while the manager is forced active, preparing or seeking, but not while
        // scanning.
        boolean dimTimes = (mediaPlaybackManager.forcedActive || mediaPlaybackManager.getPlaybackState() == PlaybackState.Preparing || mediaPlaybackManager.getPlaybackState() == PlaybackState.Seeking) && !mediaPlaybackManager.isScanning();
        // With no current item the duration is 0. While playing, the player's duration is used;
        // otherwise the active media item's duration in seconds is converted to ms. For example,
        // 12.5 s becomes 12500.
        int duration = currentItem != null ? isPlaying ? mediaPlaybackManager.getDuration() : currentItem.getActiveMediaItem() == null ? 0 : (int) (currentItem.getActiveMediaItem().duration * 1000.0d) : 0;
        if (position > duration) {
            position = duration;
        }
        // Remaining is taken before the floor below, so a short or unknown duration still yields a
        // remaining time of 0 or less, not one based on the placeholder maximum.
        int remaining = duration - position;
        // Durations under one second get a placeholder seek-bar maximum. For example, duration 0
        // and position 0 give a max of 100000 with progress 0, so the thumb sits at the start.
        if (duration < 1000) {
            duration = 100000;
        }
        seekBar.setMax(duration);
        ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
        ImageButton forwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
        ViewUtils.setVisible(rewindButton, isSeekable);
        ViewUtils.setVisible(forwardButton, isSeekable);
        // Busy covers preparing or forced-active playback. Skipping is allowed only when not busy
        // and the state is Paused, Prepared, Started or Seeking.
        boolean busy = mediaPlaybackManager.isPreparing() || mediaPlaybackManager.forcedActive;
        boolean canSkip = !busy && (mediaPlaybackManager.getPlaybackState() == PlaybackState.Paused || mediaPlaybackManager.getPlaybackState() == PlaybackState.Prepared || mediaPlaybackManager.getPlaybackState() == PlaybackState.Started || mediaPlaybackManager.getPlaybackState() == PlaybackState.Seeking);
        forwardButton.setEnabled(canSkip);
        rewindButton.setEnabled(canSkip);
        forwardButton.setAlpha(canSkip ? 1.0f : 0.2f);
        rewindButton.setAlpha(canSkip ? 1.0f : 0.2f);
        // The thumb keeps the real position even when busy; only the text labels below receive -1.
        seekBar.setProgress(position);
        if (busy) {
            remaining = -1;
            position = -1;
        }
        String elapsedText = DateFormatter.formatTime(position, true);
        elapsedView.setText(elapsedText);
        String remainingText = DateFormatter.formatTime(remaining, false);
        // For a live broadcast the scrub label shows the remaining-time text instead of the
        // elapsed time.
        if (isLiveBroadcast) {
            elapsedScrubView.setText(remainingText);
        } else {
            elapsedScrubView.setText(elapsedText);
        }
        remainingView.setText(remainingText);
        elapsedView.setAlpha(dimTimes ? 0.2f : 1.0f);
        remainingView.setAlpha(dimTimes ? 0.2f : 1.0f);
        // Must come after setMax, because updateSecondaryProgress clamps against the seek bar's
        // current maximum.
        updateSecondaryProgress();
        updatePlayButton();
    }

    /**
     * Uses the state cached by the last syncState, not the manager's current state, so the badge
     * changes only when syncState runs. Example for a seekable stream: duration 600000 and
     * position 590000 pass because 590000 >= 589000.
     */
    private void updateLiveBadge() {
        LiveBadge liveBadge = (LiveBadge) findViewById(R.id.media_playback_live_badge);
        if (liveBadge != null) {
            int position = MediaPlaybackManager.getInstance().getPosition();
            int duration = MediaPlaybackManager.getInstance().getDuration();
            boolean active;
            if (this.playbackState == PlaybackState.Started) {
                if (MediaPlaybackManager.getInstance().isSeekable()) {
                    // Within 11 seconds of the end of the stream counts as live
                    active = position >= duration - 11000;
                } else {
                    // A non-seekable stream that has started is always shown as live.
                    active = true;
                }
            } else {
                active = false;
            }
            liveBadge.setActive(active);
        }
    }

    /**
     * Loading means forced active, or, when not scanning, preparing, seeking or the manager
     * reporting loading. While loading, the button is disabled and hidden, the spinner view is
     * shown, and the pause icon is preset for when the button reappears.
     */
    private void updatePlayButton() {
        MediaPlaybackManager mediaPlaybackManager = MediaPlaybackManager.getInstance();
        ImageButton imageButton = (ImageButton) findViewById(R.id.nowplaying_play);
        PlaybackState currentState = mediaPlaybackManager.getPlaybackState();
        boolean loading = mediaPlaybackManager.forcedActive || (!mediaPlaybackManager.isScanning() && (currentState == PlaybackState.Preparing || currentState == PlaybackState.Seeking || mediaPlaybackManager.getLoading()));
        imageButton.setEnabled(!loading);
        if (loading || mediaPlaybackManager.isPlaying()) {
            imageButton.setImageResource(R.drawable.nowplaying_button_pause);
        } else {
            imageButton.setImageResource(R.drawable.nowplaying_button_play);
        }
        ViewUtils.setVisible(findViewById(R.id.nowplaying_play_loading), loading);
        // true ^ loading is simply !loading.
        ViewUtils.setVisible(imageButton, true ^ loading);
    }

    /**
     * Resets both skip buttons to the fixed 15-second icons. This runs on every
     * refreshPlaybackInfo.
     */
    private void updateSkipButtons() {
        ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
        if (rewindButton != null) {
            rewindButton.setImageResource(R.drawable.nowplaying_button_rewind_15);
        }
        ImageButton forwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
        if (forwardButton != null) {
            forwardButton.setImageResource(R.drawable.nowplaying_button_fastforward_15);
        }
    }

    /**
     * Maps repeat mode to the item. REPEAT_NONE gives unchecked, the plain "repeat" title and the
     * default icon. REPEAT_ALL gives checked, the "repeat all" title and the default icon.
     * REPEAT_ONE gives checked with the repeat-one title and icon.
     */
    private void updateRepeatItem(PopupItem popupItem) {
        int iconRes;
        MediaPlaybackManager.RepeatMode repeatMode = MediaPlaybackManager.getInstance().getRepeatMode();
        int titleRes = R.string.nowplaying_button_repeat_all;
        popupItem.setChecked(repeatMode != MediaPlaybackManager.RepeatMode.REPEAT_NONE);
        int defaultIconRes = R.drawable.nowplaying_actionmenu_repeat;
        if (repeatMode == MediaPlaybackManager.RepeatMode.REPEAT_ONE) {
            titleRes = R.string.nowplaying_button_repeat_one;
            iconRes = R.drawable.icon_actionmenu_repeatone;
        } else {
            if (repeatMode == MediaPlaybackManager.RepeatMode.REPEAT_ALL) {
                iconRes = defaultIconRes;
            } else {
                iconRes = defaultIconRes;
                titleRes = R.string.nowplaying_button_repeat;
            }
        }
        popupItem.setButtonDrawable(iconRes);
        popupItem.setTitle(titleRes);
    }

    /**
     * Centres the scrub indicator over the thumb. The travel width excludes one thumb width,
     * matching the half-thumb padding from setupSeekBar. Example: bar left 10, container left 20,
     * width 300, thumb 20, progress 0.5 gives 10+20+140 = 170, plus 10 = 180, minus half the
     * indicator width.
     */
    private void positionScrubIndicator(SeekBar seekBar) {
        View scrubIndicator = findViewById(R.id.now_playing_scrub_indicator);
        double progress = (double) seekBar.getProgress() / seekBar.getMax();
        int intrinsicWidth = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo).getIntrinsicWidth();
        View seekBarContainer = findViewById(R.id.seek_bar);
        scrubIndicator.setX((int) (seekBar.getLeft() + (seekBarContainer != null ? seekBarContainer.getLeft() : 0) + ((seekBar.getWidth() - intrinsicWidth) * progress)) + (intrinsicWidth / 2) - (scrubIndicator.getWidth() / 2));
    }

    /**
     * Hides the seek bar for non-seekable media, then redraws using the manager's live position.
     */
    private void refreshSeekBar() {
        ViewUtils.setVisible(findViewById(R.id.nowplaying_seek), MediaPlaybackManager.getInstance().isSeekable());
        updateProgress(MediaPlaybackManager.getInstance().getPosition());
    }

    private void updateShuffleItem(PopupItem popupItem) {
        popupItem.setChecked(MediaPlaybackManager.getInstance().getShuffleEnabled());
    }

    /**
     * In the layout editor, inflation is done without binding, listeners or syncing, since the
     * manager is not used there.
     */
    private void initViews() {
        if (isInEditMode()) {
            ViewUtils.inflate(R.layout.media_bottom_controls, this, getContext());
            return;
        }
        ViewDataBinding binding = DataBindingUtil.inflate(((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)), R.layout.media_bottom_controls, this, true);
        // Binds the playback manager to the layout's binding variable
        binding.setVariable(10, MediaPlaybackManager.getInstance());
        // Applied after inflation because it works on the binding's inflated views.
        ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);
        ImageButton imageButton = (ImageButton) findViewById(R.id.media_action_menu_button);
        if (imageButton != null) {
            // The click handler reaches the view through a weak reference and does nothing once
            // the view is gone or the menu has been cleared on detach.
            final WeakReference weakReference = new WeakReference(this);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaBottomControls mediaBottomControls = (MediaBottomControls) weakReference.get();
                    if (mediaBottomControls == null || mediaBottomControls.actionMenu == null) {
                        return;
                    }
                    mediaBottomControls.actionMenu.show();
                }
            });
        }
        Button button = (Button) findViewById(R.id.media_playback_speed);
        if (button != null) {
            final WeakReference weakReference = new WeakReference(this);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaBottomControls mediaBottomControls = (MediaBottomControls) weakReference.get();
                    if (mediaBottomControls == null) {
                        return;
                    }
                    // The speed menu is built on the first tap only, then reused until detach sets
                    // it back to null.
                    if (mediaBottomControls.speedMenu == null) {
                        mediaBottomControls.speedMenu = new PlaybackSpeedMenu(MediaBottomControls.this.getContext());
                    }
                    mediaBottomControls.speedMenu.show();
                }
            });
        }
        // The listeners are wired before syncState, so the first sync builds the menu and draws
        // the controls with the buttons already active.
        setupPlayButton();
        setupSkipButtons();
        setupSeekBar();
        syncState();
    }

    /**
     * The download state is resolved before it is checked, so the decision uses the item's current
     * state.
     */
    private void downloadCurrentItem() {
        PlaylistItem currentItem = MediaPlaybackManager.getInstance().getCurrentItem();
        PlaylistLibrary.resolveDownloadState(currentItem);
        // Only an online file starts a download. A null item or any other state opens the
        // downloads screen and finishes the host activity, when the context is one.
        if (currentItem != null && currentItem.downloadState == PlaylistItem.DownloadState.ONLINE_FILE) {
            Analytics.INSTANCE.logEvent("download_started_from_player", null);
            PlaylistLibrary.downloadItem(currentItem);
        } else {
            NavigationHandler.navigate("mediaDownloads", (String) null, getContext());
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        }
    }

    /**
     * Reads the serialized "eventType" extra. Only CAPTIONS triggers an action; it rebuilds the
     * menu so the caption item follows the current text tracks.
     */
    private MediaPlaybackManager.PlaybackEventType onPlaybackEvent(Intent intent) {
        MediaPlaybackManager.PlaybackEventType playbackEventType = (MediaPlaybackManager.PlaybackEventType) intent.getSerializableExtra("eventType");
        switch (playbackEventType) {
            case CAPTIONS:
                buildActionMenu();
                break;
            default:
                break;
        }
        return playbackEventType;
    }

    private void setupPlayButton() {
        // Registers this view as the click handler; onClick then filters by view id.
        for (int viewId : new int[]{R.id.nowplaying_play}) {
            View view = findViewById(viewId);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Half the thumb's width is used as both the thumb offset and the side padding, so the thumb
     * stays fully inside the bar at 0 and at max. A missing drawable gives 0.
     */
    private void setupSeekBar() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo);
        int halfThumbWidth = (drawable != null ? drawable.getIntrinsicWidth() : 0) / 2;
        seekBar.setThumbOffset(halfThumbWidth);
        seekBar.setPadding(halfThumbWidth, 0, halfThumbWidth, 0);
        // Registered last, so the setup above does not arrive as user drag events.
        seekBar.setOnSeekBarChangeListener(this);
    }

    private void setupSkipButtons() {
        // A single touch listener serves both skip buttons and dispatches on the view id.
        final WeakReference weakReference = new WeakReference(this);
        RepeatTouchListener repeatTouchListener = new RepeatTouchListener(getContext()) {
            @Override
            public void onTap(View view) {
                int viewId = view.getId();
                if (viewId == R.id.nowplaying_forward) {
                    MediaPlaybackManager.getInstance().fastForward();
                } else if (viewId == R.id.nowplaying_rewind) {
                    MediaPlaybackManager.getInstance().rewind();
                }
                if (weakReference.get() != null) {
                    ((MediaBottomControls) weakReference.get()).refreshPlaybackInfo();
                }
            }

            @Override
            public void onHoldStart(View view) {
                int viewId = view.getId();
                if (viewId == R.id.nowplaying_forward) {
                    MediaPlaybackManager.getInstance().scan(false);
                } else if (viewId == R.id.nowplaying_rewind) {
                    MediaPlaybackManager.getInstance().scan(true);
                }
                if (weakReference.get() != null) {
                    ((MediaBottomControls) weakReference.get()).updatePlayButton();
                }
            }

            @Override
            public void onHold(View view) {
            }

            @Override
            public void onHoldEnd(View view) {
                MediaPlaybackManager.getInstance().endScan();
            }
        };
        ImageButton rewindButton = (ImageButton) findViewById(R.id.nowplaying_rewind);
        if (rewindButton != null) {
            rewindButton.setOnTouchListener(repeatTouchListener);
        }
        ImageButton forwardButton = (ImageButton) findViewById(R.id.nowplaying_forward);
        if (forwardButton != null) {
            forwardButton.setOnTouchListener(repeatTouchListener);
        }
    }

    /**
     * The default colour is white at 70% alpha, since -1 has every ARGB bit set. Only while video
     * is requested is the brand palette's primary colour used instead. It must parse to a non-zero
     * value and contrast enough with black.
     */
    private void applyBrandColor() {
        int seekBarColor = ColorUtils.withAlpha(-1, 0.7f);
        if (MediaPlaybackManager.getInstance().videoRequested) {
            ColorPalette palette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
            int brandColor = 0;
            if (palette != null) {
                String primary = palette.primary;
                if (primary != null) {
                    brandColor = ColorUtils.parseColor(primary);
                }
            }
            if (brandColor != 0 && ColorUtils.hasEnoughContrast(brandColor, Color.BLACK)) {
                seekBarColor = brandColor;
            }
        }
        ViewUtils.setSeekBarColor((SeekBar) findViewById(R.id.nowplaying_seek), seekBarColor);
    }

    /**
     * Rebuilds the menu items from the manager's current capabilities, and hides the menu button
     * when no item applies.
     */
    private void buildActionMenu() {
        ImageButton imageButton = (ImageButton) findViewById(R.id.media_action_menu_button);
        if (imageButton != null) {
            // An existing dialog is reused by clearing its items, so its click handler stays
            // attached.
            if (this.actionMenu != null) {
                this.actionMenu.clearItems();
            } else {
                this.actionMenu = new ListPopupDialog(getContext());
                this.actionMenu.setClickHandler(this);
            }
            if (MediaPlaybackManager.getInstance().hasVideoAndAudio()) {
                this.actionMenu.addItem(new PopupItem(R.id.menuitem_audiovideoswitch, R.string.media_actionmenu_switchtoaudio, R.drawable.icon_actionmenu_switch_audio));
            }
            // Shuffle and repeat are offered only when the playlist holds more than one entry.
            // Repeat's icon of 0, like download's, is filled in by refreshMenuItems.
            if (MediaPlaybackManager.getInstance().getPlaylistSize() > 1) {
                this.actionMenu.addItem(new PopupItem(R.id.menuitem_shuffle, R.string.nowplaying_button_shuffle, R.drawable.nowplaying_actionmenu_shuffle));
                this.actionMenu.addItem(new PopupItem(R.id.menuitem_repeat, R.string.nowplaying_button_repeat, 0));
            }
            if (MediaPlaybackManager.getInstance().isSharingEnabled()) {
                this.actionMenu.addItem(new PopupItem(R.id.menuitem_share, R.string.button_share, R.drawable.nowplaying_actionmenu_share));
            }
            if (MediaPlaybackManager.getInstance().isActiveItemDownloadable()) {
                this.actionMenu.addItem(new PopupItem(R.id.menuitem_download, R.string.nowplaying_button_download, 0));
            }
            // A null selection array counts as zero tracks.
            TrackSelectionArray trackSelections = MediaPlaybackManager.getInstance().getPlayer().getCurrentTrackSelections();
            int trackCount = trackSelections != null ? trackSelections.length : 0;
            boolean hasTextTrack = false;
            int index = 0;
            // Scans the selected track formats and stops at the first one whose sample MIME type
            // is "text/vtt". That track enables the closed-caption item.
            while (true) {
                if (index < trackCount) {
                    TrackSelection trackSelection = trackSelections.get(index);
                    String mimeType = null;
                    Format format = trackSelection instanceof ExoTrackSelection ? ((ExoTrackSelection) trackSelection).getSelectedFormat() : null;
                    if (format != null) {
                        mimeType = format.sampleMimeType;
                    }
                    if ("text/vtt".equals(mimeType)) {
                        hasTextTrack = true;
                        break;
                    }
                    index++;
                } else {
                    break;
                }
            }
            if (hasTextTrack) {
                this.actionMenu.addItem(new PopupItem(R.id.menuitem_closedcaption, R.string.nowplaying_button_closedcaption, R.drawable.icon_actionmenu_closedcaption));
            }
            // Sets the checked state, icon and title of each added item before visibility is
            // decided.
            refreshMenuItems();
            ViewUtils.setVisible(imageButton, this.actionMenu.getItemCount() > 0);
        }
    }

    /**
     * Updates each item's checked state, icon and title in place by its id, without rebuilding the
     * list.
     */
    private void refreshMenuItems() {
        if (this.actionMenu != null) {
            for (int index = 0; index < this.actionMenu.getItemCount(); index++) {
                PopupItem item = this.actionMenu.getItem(index);
                int itemId = item.getItemId();
                if (itemId == R.id.menuitem_audiovideoswitch) {
                    updateAudioVideoItem(item);
                } else if (itemId == R.id.menuitem_closedcaption) {
                    updateCaptionItem(item);
                } else if (itemId == R.id.menuitem_download) {
                    updateDownloadItem(item);
                } else if (itemId == R.id.menuitem_repeat) {
                    updateRepeatItem(item);
                } else if (itemId == R.id.menuitem_share) {
                    // Share has no toggle state, so it is always shown as checked.
                    item.setChecked(true);
                } else if (itemId == R.id.menuitem_shuffle) {
                    updateShuffleItem(item);
                }
            }
        }
    }

    /**
     * The icon and title name the mode the user would switch to. While video is requested, the
     * item offers audio.
     */
    private void updateAudioVideoItem(PopupItem popupItem) {
        popupItem.setChecked(true);
        boolean videoRequested = MediaPlaybackManager.getInstance().videoRequested;
        popupItem.setButtonDrawable(videoRequested ? R.drawable.icon_actionmenu_switch_audio : R.drawable.icon_actionmenu_switch_video);
        popupItem.setTitle(videoRequested ? R.string.media_actionmenu_switchtoaudio : R.string.media_actionmenu_switchtovideo);
    }

    /**
     * The buffer bar is clamped to the seek-bar maximum and snapped to it when within 2%. Example:
     * max 100000 and buffered 98500 give a gap of 1500, below 2000, so the bar shows 100000.
     */
    private void updateSecondaryProgress() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.nowplaying_seek);
        int bufferedDuration = MediaPlaybackManager.getInstance().getBufferedDuration();
        int max = seekBar.getMax();
        if (bufferedDuration > max) {
            bufferedDuration = max;
        } else if (max - bufferedDuration < max * 0.02d) {
            bufferedDuration = max;
        }
        seekBar.setSecondaryProgress(bufferedDuration);
    }

    private void updateCaptionItem(PopupItem popupItem) {
        popupItem.setChecked(MediaPlaybackManager.getInstance().isCaptionsEnabled());
    }

    /**
     * The item's last played position is applied only when the manager isn't forced active, an
     * item exists, and it isn't seeking, scanning or being dragged. This keeps a stale position
     * from overriding those states.
     */
    private void refreshPlaybackInfo() {
        MediaPlaybackManager mediaPlaybackManager = MediaPlaybackManager.getInstance();
        PlaylistItem currentItem = mediaPlaybackManager.getCurrentItem();
        if (!mediaPlaybackManager.forcedActive && currentItem != null && mediaPlaybackManager.getPlaybackState() != PlaybackState.Seeking && !mediaPlaybackManager.isScanning() && !mediaPlaybackManager.getSeekEnabled()) {
            updateProgress(currentItem.lastPlayedPosition);
        }
        updateSkipButtons();
        Button button = (Button) findViewById(R.id.media_playback_speed);
        if (button != null) {
            // The speed label is refreshed on every call, independently of the progress guard
            // above.
            button.setText(DateFormatter.formatSpeed(MediaPlaybackManager.getInstance().getPlaybackSpeed()));
        }
    }

    /**
     * The icon and title cover three cases: downloaded, pending or in progress, and otherwise not
     * downloaded. A null current item falls into the last case.
     */
    private void updateDownloadItem(PopupItem popupItem) {
        int iconRes;
        int titleRes;
        PlaylistItem currentItem = MediaPlaybackManager.getInstance().getCurrentItem();
        if (currentItem != null) {
            if (currentItem.isDownloadComplete()) {
                iconRes = R.drawable.icon_actionmenu_downloaded;
                titleRes = R.string.nowplaying_button_downloaded;
            } else {
                PlaylistItem.DownloadState downloadState = currentItem.downloadState;
                if (downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING || downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) {
                    iconRes = R.drawable.icon_actionmenu_downloading;
                    titleRes = R.string.nowplaying_button_downloading;
                } else {
                    iconRes = R.drawable.icon_actionmenu_download;
                    titleRes = R.string.nowplaying_button_download;
                }
            }
        } else {
            iconRes = R.drawable.icon_actionmenu_download;
            titleRes = R.string.nowplaying_button_download;
        }
        popupItem.setChecked(true);
        popupItem.setButtonDrawable(iconRes);
        popupItem.setTitle(titleRes);
    }

    @Override
    public boolean onItemSelected(ListPopupDialog listPopupDialog, PopupItem popupItem) {
        // While the manager is forced active, download and share are ignored.
        if (MediaPlaybackManager.getInstance().forcedActive && (popupItem.getItemId() == R.id.menuitem_download || popupItem.getItemId() == R.id.menuitem_share)) {
            return false;
        }
        // Toggles that refresh their item in place (captions, repeat, shuffle) return true.
        // Actions and unknown ids return false.
        switch (popupItem.getItemId()) {
            case R.id.menuitem_audiovideoswitch:
                MediaPlaybackManager.getInstance().toggleAudioVideo();
                return false;
            case R.id.menuitem_closedcaption:
                MediaPlaybackManager.getInstance().setCaptionsEnabled(!MediaPlaybackManager.getInstance().isCaptionsEnabled());
                refreshMenuItems();
                break;
            case R.id.menuitem_download:
                downloadCurrentItem();
                return false;
            case R.id.menuitem_repeat:
                MediaPlaybackManager.getInstance().cycleRepeatMode();
                refreshMenuItems();
                break;
            case R.id.menuitem_share:
                shareMedia();
                return false;
            case R.id.menuitem_shuffle:
                MediaPlaybackManager.getInstance().setShuffleEnabled(!MediaPlaybackManager.getInstance().getShuffleEnabled());
                refreshMenuItems();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Both menus are AppCompatDialog subtypes, so each is dismissed through that type when it
     * exists.
     */
    public void dismissMenus() {
        AppCompatDialog actionMenuDialog = this.actionMenu;
        if (actionMenuDialog != null) {
            actionMenuDialog.dismiss();
        }
        AppCompatDialog speedMenuDialog = this.speedMenu;
        if (speedMenuDialog != null) {
            speedMenuDialog.dismiss();
        }
    }

    /**
     * Listens on the application context for local broadcasts with the "playbackEvent" action.
     */
    public void registerReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(this.playbackReceiver, new IntentFilter("playbackEvent"));
    }

    /**
     * Registration is skipped in the layout editor, matching the early return in initViews.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        registerReceiver();
        MediaPlaybackManager.addListener(this);
        PlaylistLibrary.addListener(this);
    }

    @Override
    public void onBufferedChanged(int buffered) {
        updateSecondaryProgress();
    }

    @Override
    public void onClick(View view) {
        // Play clicks are ignored while the manager is forced active.
        if (MediaPlaybackManager.getInstance().forcedActive && view.getId() == R.id.nowplaying_play) {
            return;
        }
        if (view.getId() == R.id.nowplaying_play) {
            MediaPlaybackManager.getInstance().togglePlayPause();
            // Redrawn immediately so the icon reflects the toggle without waiting for a callback.
            updatePlayButton();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }
        // The action menu is dismissed, emptied and detached from this view. The speed menu is
        // released, the receiver and listeners are removed, and both fields are set to null. The
        // next buildActionMenu therefore creates a fresh dialog.
        AppCompatDialog actionMenuDialog = this.actionMenu;
        if (actionMenuDialog != null) {
            actionMenuDialog.dismiss();
            this.actionMenu.clearItems();
            this.actionMenu.setClickHandler(null);
        }
        PlaybackSpeedMenu playbackSpeedMenu = this.speedMenu;
        if (playbackSpeedMenu != null) {
            playbackSpeedMenu.release();
        }
        unregisterReceiver();
        MediaPlaybackManager.removeListener(this);
        PlaylistLibrary.removeListener(this);
        this.actionMenu = null;
        this.speedMenu = null;
    }

    @Override
    public void onItemUpdated(PlaylistItem playlistItem) {
        // Only updates for the current item refresh the download entry, so download progress shows
        // while the menu exists.
        if (playlistItem != null && playlistItem.matches(MediaPlaybackManager.getInstance().getCurrentItem()) && this.actionMenu != null) {
            for (int index = 0; index < this.actionMenu.getItemCount(); index++) {
                PopupItem item = this.actionMenu.getItem(index);
                if (item.getItemId() == R.id.menuitem_download) {
                    updateDownloadItem(item);
                }
            }
        }
    }

    @Override
    public void onLibraryChanged() {
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem playlistItem, MediaPlaybackManager mediaPlaybackManager) {
        PlaylistItem currentItem = MediaPlaybackManager.getInstance().getCurrentItem();
        if (currentItem == null || currentItem.matches(playlistItem)) {
            refreshPlaybackInfo();
            updatePlayButton();
        }
    }

    @Override
    public void onPlayerStateChanged(PlaybackState playbackState) {
    }

    @Override
    public void onPositionChanged(PlaylistItem playlistItem, int position, int duration) {
        MediaPlaybackManager mediaPlaybackManager = MediaPlaybackManager.getInstance();
        if (mediaPlaybackManager.getPlaybackState() == PlaybackState.Seeking || mediaPlaybackManager.isScanning() || MediaPlaybackManager.getInstance().getSeekEnabled()) {
            return;
        }
        updateProgress(position);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the labels and move the indicator. The setProgress calls made by
        // updateProgress are not from the user, so they cause no recursion.
        if (fromUser) {
            updateProgress(progress);
            positionScrubIndicator(seekBar);
        }
    }

    @Override
    public void onScan(MediaPlaybackManager mediaPlaybackManager) {
        updateProgress(mediaPlaybackManager.getPosition());
    }

    @Override
    public void onSeekComplete(MediaPlaybackManager mediaPlaybackManager) {
        updatePlayButton();
        updateProgress(mediaPlaybackManager.getPosition());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Setting seek enabled suppresses position callbacks and refreshPlaybackInfo updates until
        // the drag ends.
        MediaPlaybackManager.getInstance().setSeekEnabled(true);
        findViewById(R.id.now_playing_scrub_indicator).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ViewUtils.animateVisibility(findViewById(R.id.now_playing_scrub_indicator), false, getContext());
        MediaPlaybackManager.getInstance().seekTo(seekBar.getProgress());
        // When the target is past the buffered range, the play button is redrawn to show loading.
        // The seek flag is cleared only after seekTo has been issued.
        if (MediaPlaybackManager.getInstance().getBufferedDuration() < seekBar.getProgress()) {
            updatePlayButton();
        }
        MediaPlaybackManager.getInstance().setSeekEnabled(false);
    }

    public void shareMedia() {
        // Opens the system chooser with a fixed title around the manager's share intent.
        getContext().startActivity(Intent.createChooser(MediaPlaybackManager.getInstance().getSharingData().createShareIntent(), "Share via"));
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(this.playbackReceiver);
    }

    /**
     * Main refresh entry point. The new state is stored before anything is drawn, because
     * updateLiveBadge reads it.
     */
    public void syncState() {
        PlaybackState previousState = this.playbackState;
        PlaybackState currentState = MediaPlaybackManager.getInstance().getPlaybackState();
        this.playbackState = currentState;
        // The menu and seek-bar colour are rebuilt on the first sync (previous state Idle) or on
        // entering Preparing. This is when tracks and the audio/video mode can change.
        if (previousState == PlaybackState.Idle || currentState == PlaybackState.Preparing) {
            buildActionMenu();
            applyBrandColor();
        }
        refreshPlaybackInfo();
        updatePlayButton();
        // Runs after refreshPlaybackInfo and redraws progress from the live player position,
        // replacing any last-played value drawn there.
        refreshSeekBar();
        updateLiveBadge();
    }
}
