/*
 * Lists downloaded playlist items as rows or grid cells, reading them from
 * PlaylistLibrary.getItems() and keeping a selectedStates flag list in the same order. Each row
 * has an action button. Outside edit mode it opens a popup with cancel, delete or share for that
 * item. In edit mode it starts a drag, and onMove reorders the library and the flags together. A
 * long press toggles selection and starts an ActionMode for sharing or bulk deletion. touchActive,
 * set by the row touch listener, makes refresh skip redraws while a finger is down.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.app.R;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.grid.GridRowAdapter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.CommonUtils;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.BlurUtils;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.ListPopupDialog;
import com.lanmetra.widgets.PopupItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.load.engine.GlideException;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.util.glide.GlideUtil;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.lanmetra.util.glide.BlurTransform;

public class DownloadsAdapter extends GridRowAdapter<PlaylistItem> implements ListPopupDialog.PopupItemClickListener, View.OnLongClickListener, View.OnTouchListener {
    // members
    private ListPopupDialog actionMenu;
    /**
     * Goes true on ACTION_DOWN and false on up, cancel, long click or clearSelection; while true,
     * refresh does nothing, so a rebind cannot replace the row being touched.
     */
    private boolean touchActive = false;
    /**
     * Item whose action button was tapped last; showActionMenu builds the popup from it and
     * onItemSelected acts on it.
     */
    private PlaylistItem actionItem = null;
    /**
     * Drags start only from the action button's touch listener through startDrag, because
     * long-press dragging is turned off in dragCallback.
     */
    private ItemTouchHelper touchHelper = null;

    public DownloadsAdapter(Context context, RecyclerView recyclerView, View.OnClickListener onClickListener, ListDisplayOptions listDisplayOptions, GlideRequests glideRequests, List<PlaylistItem> items)
    {
        super(context, recyclerView, onClickListener, listDisplayOptions, glideRequests, items, null);

        // Sizes the selection flags to the initial item count, so index i in selectedStates
        // matches item i.
        initSelection(items.size());
        // The field initializer for dragCallback has already run by this point, since instance
        // initializers run right after the super call.
        touchHelper = new ItemTouchHelper(dragCallback);
        this.touchHelper.attachToRecyclerView(recyclerView);
        updateDragDirections();
    }

    /**
     * Allows vertical drags by default and passes 0 swipe directions, so rows cannot be swiped
     * away; updateDragDirections may widen the drag directions later.
     */
    ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0) {
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            ViewGroup view = (ViewGroup) viewHolder.itemView;
            // Drops the elevation that onChildDraw raised, once the drag or settle animation for
            // this row ends.
            ViewCompat.setElevation(view.getChildAt(0), 0f);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // swiping is disabled
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (isCurrentlyActive)
            {
                ViewGroup view = (ViewGroup) viewHolder.itemView;
                // Lifts the row's first child by 16dp only while the user is actively dragging it;
                // clearView resets it afterwards.
                ViewCompat.setElevation(view.getChildAt(0), ViewUtils.dpToPx(16.0));
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // These are adapter positions, which include itemIndexOffset() leading rows that are
            // not library items; a move onto or from those rows is refused.
            int fromIndex = from.getAdapterPosition();
            int toIndex = to.getAdapterPosition();
            int itemIndexOffset = itemIndexOffset();
            if (fromIndex < itemIndexOffset || toIndex < itemIndexOffset)
            {
                return false;
            }

            fromIndex -= itemIndexOffset;
            toIndex -= itemIndexOffset;

            // The library order changes first, then playback re-finds its current item by
            // identifier, because the current item's index may have shifted.
            PlaylistLibrary.moveItem(fromIndex, toIndex);
            MediaPlaybackManager.selectCurrentItemByIdentifier();

            // Carries the selection flag along with the item. For example, moving index 2 to 0
            // turns flags [a,b,c] into [a,b] and then [c,a,b].
            Boolean isSelected = selectedStates.remove(fromIndex);
            selectedStates.add(toIndex, isSelected);

            // Uses the raw adapter positions, not the offset-adjusted indices, because the
            // RecyclerView counts the leading rows too.
            recyclerView.getAdapter().notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Returning false keeps a long press free for selection in onLongClick.
            return false;
        }
    };

    /**
     * Used for the blurred background image: on success it removes any background, and on failure
     * it fills the view with the indicator color. Both return false so Glide still handles the
     * target as usual.
     */
    private RequestListener<Drawable> createIndicatorListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (target instanceof ImageViewTarget) {
                    View imageView = ((ImageViewTarget) target).getView();
                    imageView.setBackgroundResource(0);
                }

                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (target instanceof ImageViewTarget) {
                    View imageView = ((ImageViewTarget) target).getView();
                    int backgroundColor = ContextCompat.getColor(getContext(), R.color.media_downloads_item_indicator_background);
                    imageView.setBackgroundColor(backgroundColor);
                }

                return false;
            }
        };
    }

    /**
     * Used for the sharp artwork: on success the image is shown and the parent's placeholder is
     * changed through BlurUtils. On failure the image becomes INVISIBLE, so it keeps its layout
     * space, and the placeholder is changed the other way.
     */
    private RequestListener<Drawable> createArtworkListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (target instanceof ImageViewTarget) {
                    View imageView = ((ImageViewTarget) target).getView();
                    imageView.setVisibility(View.VISIBLE);
                    BlurUtils.setPlaceholderVisibility((View) imageView.getParent(), 8);
                }

                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (target instanceof ImageViewTarget) {
                    View imageView = ((ImageViewTarget) target).getView();
                    imageView.setVisibility(View.INVISIBLE);
                    BlurUtils.setPlaceholderVisibility((View) imageView.getParent(), 0);
                }

                return false;
            }
        };
    }

    /**
     * Needs at least one true flag. The index found in selectedStates is used directly on the
     * library list, so the two lists must stay in the same order.
     */
    private PlaylistItem getFirstSelectedItem() {
        int itemIndex = -1;
        for (int i = 0; i < selectedStates.size(); ++i) {
            if (selectedStates.get(i)) {
                itemIndex = i;
                break;
            }
        }

        return PlaylistLibrary.getItems().get(itemIndex);
    }

    /**
     * Quietly skips rows whose layout lacks viewId. Without blur it passes empty RequestOptions;
     * with blur it adds a BlurTransform on top of the GlideUtil defaults.
     */
    private void loadImage(int viewId, View parent, String imageUrl, RequestListener<Drawable> listener, boolean blur) {
        ImageView imageView = (ImageView) parent.findViewById(viewId);
        if (imageView == null) {
            return;
        }

        if (imageUrl != null) {
            Object requestSource = imageUrl;
            // A path to a file on disk is loaded as a File, and anything else, such as a remote
            // URL string, is passed on unchanged for Glide to resolve.
            if (new File(imageUrl).exists()) {
                requestSource = new File(imageUrl);
            }

            RequestOptions options = new RequestOptions();
            if (blur) {
                options = GlideUtil.defaultOptions()
                        .transform(new BlurTransform(getContext(), 8, 15));
            }

            GlideUtil.load(requestSource, glideRequests, options, null)
                    .listener(listener)
                    .into(imageView);
        }
        else
        {
            // With no URL, any pending or shown image in this view is cleared, and the view stays
            // visible so its background still shows.
            glideRequests.clear(imageView);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    ///
    /// helpers
    ///

    private void bindActionButton(final RecyclerView.ViewHolder holder, final PlaylistItem item)
    {
        // The holder is kept final because the touch listener below needs it to start a drag.
        final View view = holder != null ? holder.itemView : null;
        if (view == null || item == null) {
            return;
        }

        ImageButton button = view.findViewById(R.id.item_action_menu_button);
        if (button == null) {
            return;
        }

        // In edit mode the button shows a gripper used as a drag handle; otherwise it shows the
        // action-menu icon. Both cases use zero horizontal padding.
        boolean sorting = isEditMode();
        int resId, padding;
        if (sorting) {
            resId = R.drawable.button_gripper;
            padding = ViewUtils.dpToPx(0.0);
        } else {
            resId = R.drawable.button_actionmenu;
            padding = ViewUtils.dpToPx(0.0);
        }

        button.setPadding(padding, 0, padding, 0);

        final Drawable d = ContextCompat.getDrawable(getContext(), resId);
        button.setImageDrawable(d);

        // The listeners hold the adapter only weakly, so buttons on recycled or detached views do
        // not keep it alive.
        final WeakReference<DownloadsAdapter> ref = new WeakReference<>(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadsAdapter adapter = ref.get();
                if (adapter != null) {
                    if (!adapter.isEditMode()) {
                        adapter.actionItem = item;
                        // Records the tapped item before showActionMenu, which reads actionItem to
                        // choose the menu entries.
                        adapter.showActionMenu();

                        if (adapter.actionMenu != null) {
                            adapter.actionMenu.show();
                        }
                    }
                }
            }
        });

        // Any touch event on the button while in edit mode starts the drag. Returning false leaves
        // the event to the button's own handling.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DownloadsAdapter adapter = ref.get();
                if (adapter != null) {
                    if (adapter.isEditMode() && holder != null) {
                        Analytics.INSTANCE.logEvent("media_download_drag_drop_started", null);
                        adapter.touchHelper.startDrag(holder);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Action-mode share: uses the first selected item's saved sharing data and opens a system
     * chooser; nothing happens when that data has no content.
     */
    private void shareSelectedItem() {
        PlaylistItem item = getFirstSelectedItem();
        if (item == null) {
            return;
        }

        SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item));
        if (sharingData != null && sharingData.hasContent()) {
            Intent intent = sharingData.createShareIntent();
            intent = Intent.createChooser(intent, "Share via");
            getContext().startActivity(intent);
        }
    }

    /**
     * Reuses one popup: an existing one is dismissed and emptied, otherwise it is created once and
     * wired to onItemSelected. With no actionItem the dialog stays empty.
     */
    private void showActionMenu()
    {
        if (actionMenu != null) {
            actionMenu.dismiss();
            actionMenu.clearItems();
        } else {
            actionMenu = new ListPopupDialog(getContext());
            actionMenu.setClickHandler(this);
        }

        if (actionItem == null) {
            return;
        }

        // An unfinished download offers only Cancel. A finished one offers Delete, plus Share when
        // saved sharing data with content exists for it.
        if (actionItem.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
            actionMenu.addItem(new PopupItem(R.id.menuitem_cancel, R.string.nowplaying_download_cancel, R.drawable.icon_actionmenu_cancel, true));
        } else {
            actionMenu.addItem(new PopupItem(R.id.menuitem_delete, R.string.button_delete, R.drawable.icon_actionmenu_delete, true));

            String sharingKey = PlaylistLibrary.getSharingDataKey(actionItem);
            SharingData sharingData = PlaylistLibrary.getSavedSharingData(sharingKey);
            if (sharingData != null && sharingData.hasContent()) {
                actionMenu.addItem(new PopupItem(R.id.menuitem_share, R.string.button_share, R.drawable.icon_actionmenu_share, true));
            }
        }
    }

    /**
     * The placeholder is sized to the artwork area and shown at once while downloading. Both image
     * views load the same URL: the background one blurred with the indicator listener, the
     * foreground one sharp with the artwork listener.
     */
    private void bindArtwork(View view, PlaylistItem item, boolean isDownloading) {
        BlurUtils.bindPlaceholder(glideRequests, view, super.getContentWidth(), super.getContentHeight());
        if (isDownloading) {
            BlurUtils.setPlaceholderVisibility(view, 0);
        }

        // Falls back to getAlbumArtSource when the album-art URL is absent or fails
        // ImageLoader.isValid.
        String imageUrl = NetworkUtils.urlOrDefault(item.getAlbumArtUrl(), null);
        if (!ImageLoader.isValid(imageUrl)) {
            imageUrl = item.getAlbumArtSource();
        }

        loadImage(R.id.item_albumart_background, view, imageUrl, createIndicatorListener(), true);
        loadImage(R.id.item_albumart, view, imageUrl, createArtworkListener(), false);

        ViewUtils.setVisible(view.findViewById(R.id.item_newitem_indicator), item.isNew());
    }

    private void updateDragDirections() {
        // Guards a call made before this field's initializer has run, as can happen while the
        // superclass constructor is still running.
        if (dragCallback != null) {
            // A grid with more than one column also allows sideways moves: columnCount 3 gives
            // START|END|DOWN|UP, while 1 gives only DOWN|UP.
            int dragDirections = columnCount > 1 ? ItemTouchHelper.START | ItemTouchHelper.END | ItemTouchHelper.DOWN | ItemTouchHelper.UP : ItemTouchHelper.DOWN | ItemTouchHelper.UP;
            dragCallback.setDefaultDragDirs(dragDirections);
        }
    }

    private void bindPlayingIndicator(View view, PlaylistItem item) {
        View playingIndicator = view.findViewById(R.id.item_playing_indicator);
        ViewUtils.setTintColor(playingIndicator, ColorUtils.parseColor("#7E7F82"));
        // Shown only for the item MediaPlaybackManager reports as active; otherwise GONE, so it
        // takes no space.
        playingIndicator.setVisibility(MediaPlaybackManager.getInstance().isItemActive(item) ? View.VISIBLE : View.GONE);
    }

    private void bindProgress(View view, PlaylistItem item, boolean isDownloading) {
        ProgressBar listenProgress = view.findViewById(R.id.item_listen_progress);
        ProgressBar loadedProgress = view.findViewById(R.id.item_loaded_progress);

        // The listen bar appears once there is a played position above 0; the download bar appears
        // only while the item is not DOWNLOAD_COMPLETE.
        ViewUtils.setVisible(listenProgress, item.lastPlayedPosition > 0);
        ViewUtils.setVisible(loadedProgress, isDownloading);

        int max = 0;
        if (item.getActiveMediaItem() != null) {
            // The duration is scaled by 1000, so 90.5 becomes 90500. With no active media item the
            // maximum stays 0, and negative values are clamped to 0 below.
            max = (int) (item.getActiveMediaItem().duration * 1000.0);
        }

        listenProgress.setMax(Math.max(max, 0));
        listenProgress.setProgress(Math.max(item.lastPlayedPosition, 0));

        loadedProgress.setMax((int) item.downloadTotalBytes);
        loadedProgress.setProgress((int) item.downloadBytesComplete);
    }

    private void updateRowBackground(View row, PlaylistItem item) {
        View container = row.findViewById(R.id.row_container);

        // Selection is looked up by library index, not adapter position. An item not in the
        // library counts as unselected and gets a transparent background.
        int itemIndex = PlaylistLibrary.getItems().indexOf(item);
        boolean selected = false;
        if (itemIndex >= 0) {
            selected = selectedStates.get(itemIndex);
        }

        if (container != null) {
            container.setBackgroundColor(selected ? getRowBackgroundColor() : 0);
        }
    }

    private void bindText(View view, PlaylistItem item) {
        boolean isDownloading = item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;

        // Strings fill title, subtitle and alternative in that order. With two strings, title and
        // subtitle get them and alternative gets null.
        ArrayList<String> texts = item.getTextArrayForCurrentState();
        int[] textViewIds = {R.id.item_title, R.id.item_subtitle, R.id.item_alternative};
        for (int i = 0; i < textViewIds.length; ++i)
        {
            String text = texts.size() > 0 ? texts.remove(0) : null;
            ViewUtils.setText(view, textViewIds[i], text, true);
        }

        String duration = item.getDurationTextForCurrentState();
        ViewUtils.setText(view, R.id.item_duration, duration, true);

        // Titles of downloads still in progress use the subtitle color, so they look dimmed.
        int titleColor = isDownloading ? R.color.media_downloads_item_subtitle : R.color.media_downloads_item_title;
        TextView titleTextView = view.findViewById(R.id.item_title);
        titleTextView.setTextColor(ContextCompat.getColor(getContext(), titleColor));
    }

    //
    // GridRowAdapter
    //

    @Override
    protected int getRowBackgroundColor()
    {
        // Without display options, or with no brand palette primary, the name is null and the gray
        // fallback below is used.
        String primaryColorName = displayOptions != null ? displayOptions.getPalette("brand").primary : null;
        int primaryColor = ColorUtils.parseColor(primaryColorName);

        // derive the selection color from the brand color, else fall back to light gray
        if (primaryColor != 0 && ColorUtils.contrastsWith(primaryColor, 0xFFFFFFFF)) {
            return ColorUtils.tint(primaryColor, 0.2f);
        }

        return ColorUtils.parseColor("#EDEEF0");
    }

    @Override
    protected int getRowHeight() {
        // Row height comes from a dimension resource; getContentHeight subtracts the margins from
        // it.
        return getDimensionPx(R.dimen.nowplaying_downloads_rows_cell_height);
    }

    @Override
    protected View createItemView() {
        // Both artwork views get the content size once, when the view is created, not on every
        // bind.
        View view = super.createItemView();

        int contentHeight = getContentHeight();
        int contentWidth = getContentWidth();
        setViewSize(view, R.id.item_albumart, contentWidth, contentHeight);
        setViewSize(view, R.id.item_albumart_background, contentWidth, contentHeight);

        return view;
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();
        // The column count may change with the layout, so the allowed drag directions are worked
        // out again.
        updateDragDirections();
    }

    /**
     * Cancel and delete both call deleteItem with false, unlike the bulk delete, which passes
     * true. Share repeats the sharing-data check. It always returns false.
     */
    @Override
    public boolean onItemSelected(ListPopupDialog listPopupDialog, PopupItem popupItem) {
        if (actionItem == null) {
            return false;
        }

        int itemId = popupItem.getItemId();
        if (itemId == R.id.menuitem_cancel || itemId == R.id.menuitem_delete)
        {
            PlaylistLibrary.deleteItem(actionItem, false);
        }
        else if (itemId == R.id.menuitem_share)
        {
            String sharingKey = PlaylistLibrary.getSharingDataKey(actionItem);
            SharingData sharingData = PlaylistLibrary.getSavedSharingData(sharingKey);
            if (sharingData != null && sharingData.hasContent()) {
                Intent intent = sharingData.createShareIntent();
                intent = Intent.createChooser(intent, "Share via");
                getContext().startActivity(intent);
            }
        }

        return false;
    }

    @Override
    protected void bindItemView(int position, RecyclerView.ViewHolder holder, PlaylistItem item)
    {
        // A null item hides the row content and removes the long-click and touch listeners, so
        // empty slots cannot be selected.
        View view = holder.itemView;
        View container = view.findViewById(R.id.row_container);

        ViewUtils.setVisible(container, item != null);

        if (item != null)
        {
            // toggleSelection reads this tag to find the row's item in the library.
            view.setTag(item);
            view.setOnClickListener(getOnItemClickListener());
            // Worked out once and passed to both the artwork and the progress binders.
            boolean isDownloading = item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;

            view.setOnLongClickListener(this);
            view.setOnTouchListener(this);

            view.setContentDescription(item.title);

            bindActionButton(holder, item);
            bindArtwork(view, item, isDownloading);
            bindProgress(view, item, isDownloading);
            bindText(view, item);
            updateRowBackground(view, item);
            bindPlayingIndicator(view, item);
        }
        else
        {
            view.setOnLongClickListener(null);
            view.setOnTouchListener(null);
        }
    }

    /**
     * Deletes every selected item. Playback is released first if it is playing one of them. The
     * library is then notified, saved and re-synced once, and a toast reports the outcome.
     */
    public void deleteSelectedItems() {
        int count = 0;
        PlaylistItem singleItem = null;

        List<PlaylistItem> items = PlaylistLibrary.getItems();
        ArrayList<PlaylistItem> playlistItems = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            if (selectedStates.get(i)) {
                singleItem = items.get(i);
                playlistItems.add(singleItem);
                ++count;

                // Each earlier removal shifts later rows up by one. Flags set at 1 and 3 with
                // offset 0 notify positions 1, then 3-1=2.
                notifyItemRemoved(i - (count - 1) + itemIndexOffset());
            }
        }

        for (PlaylistItem item : playlistItems) {
            MediaPlaybackManager playbackManager = MediaPlaybackManager.getInstance();
            if (playbackManager.getCurrentItem() != null) {
                String currentIdentifier = playbackManager.getCurrentItem().getIdentifier();
                if (CommonUtils.areEqual(item.getIdentifier(), currentIdentifier)) {
                    // Releases playback before deletion when the current item is among those
                    // removed.
                    playbackManager.release();
                }
            }

            PlaylistLibrary.deleteItem(item, true);
        }

        PlaylistLibrary.notifyLibraryChanged();
        PlaylistLibrary.saveState();
        MediaPlaybackManager.selectCurrentItemByIdentifier();

        Resources res = getContext().getResources();
        String message = null;
        if (count == 1) {
            message = String.format(res.getString(R.string.nowplaying_downloads_delete_one), singleItem.title);
        } else if (count > 1) {
            message = String.format(res.getString(R.string.nowplaying_downloads_delete_multiple), count);
        }

        // With nothing selected there is no toast and the selection is left as it was.
        if (message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            clearSelection();
        }
    }

    @Override
    public void clearSelection() {
        // Ending the selection also ends touch tracking, so refresh is no longer held back.
        touchActive = false;

        super.clearSelection();
    }

    // resyncs the selection state and redraws, unless a touch is in progress
    public void refresh() {
        if (touchActive) {
            return;
        }

        // A count mismatch means the library size changed, so the flags are rebuilt to the new
        // size and the selection is dropped.
        if (selectedStates.size() != getItemCount()) {
            initSelection(getItemCount());
            clearSelection();
        }

        notifyDataSetChanged();
    }

    ///
    /// OnLongClickListener
    ///

    @Override
    public boolean onLongClick(View view) {
        // Clears touchActive before toggling, so later refreshes are not blocked by a touch whose
        // release may not arrive.
        touchActive = false;
        toggleSelection(view);
        return true;
    }

    ///
    /// OnTouchListener
    ///

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchActive = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touchActive = false;
        }

        // Returning false lets click and long-click handling still receive the event.
        return false;
    }

    @Override
    protected int getContentHeight() {
        // For example, an 80 px row with a 4 px margin gives 80 - 4*2 = 72 px of content.
        return getRowHeight() - getDimensionPx(R.dimen.nowplaying_downloads_rows_cell_content_margin) * 2;
    }

    public void toggleSelection(View view) {
        if (view != null && view.getTag() != null) {
            PlaylistItem item = (PlaylistItem) view.getTag();
            // Finds the item's position by identity in the library list; an item not found, or
            // outside the flag range, is ignored.
            int position = PlaylistLibrary.getItems().indexOf(item);
            if (position < 0 || position >= selectedStates.size()) {
                return;
            }

            selectedStates.set(position, !selectedStates.get(position));
            updateRowBackground(view, item);

            // The first selection starts the action mode, when the context is a
            // FragmentHostActivity, and rebinds every row. Later changes only invalidate it to
            // refresh the title and Share. Deselecting the last row clears everything.
            if (getSelectedCount() > 0) {
                if (actionMode == null && getContext() instanceof FragmentHostActivity) {
                    Analytics.INSTANCE.logEvent("media_download_edit_mode_started", null);
                    FragmentHostActivity activity = (FragmentHostActivity) getContext();
                    actionMode = activity.startSupportActionMode(new DownloadsAdapter.ActionModeCallback(DownloadsAdapter.this));
                    notifyDataSetChanged();
                } else if (actionMode != null) {
                    actionMode.invalidate();
                }
            } else {
                clearSelection();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.media_downloads_item;
    }

    /**
     * ActionModeCallback
     * implements action mode callback for selecting downloads
     */
    private class ActionModeCallback implements ActionMode.Callback
    {
        /**
         * Adapter whose selection this mode acts on; the share, delete and count calls all go
         * through it.
         */
        private DownloadsAdapter adapter;

        public ActionModeCallback(DownloadsAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionmode, MenuItem menuitem) {
            // Handles only Share and Delete; any other id returns false.
            switch(menuitem.getItemId())
            {
                default:
                    return false;

                case R.id.menuitem_share: {
                    adapter.shareSelectedItem();
                    return true;
                }

                case R.id.menuitem_delete: {
                    adapter.deleteSelectedItems();
                    return true;
                }
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode){
            // However the mode ends, the selection is cleared.
            adapter.clearSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionmode, Menu menu) {
            // Share is shown only when exactly one item is selected and that item has saved
            // sharing data with content.
            MenuItem share = menu.findItem(R.id.menuitem_share);
            int selectedItemCount = adapter.getSelectedCount();
            boolean hasSharingContent = false;
            if (selectedItemCount == 1) {
                PlaylistItem selectedItem = adapter.getFirstSelectedItem();
                if (selectedItem != null) {
                    String sharingKey = PlaylistLibrary.getSharingDataKey(selectedItem);
                    SharingData sharingData = PlaylistLibrary.getSavedSharingData(sharingKey);

                    hasSharingContent = sharingData != null && sharingData.hasContent();
                }
            }

            share.setVisible(hasSharingContent);

            if (actionmode.getCustomView() instanceof FadingTextView) {
                // The count goes into the custom title only when the mode's custom view is the
                // fading title set in onCreateActionMode.
                String selectedTitle = String.format("%d Selected", selectedItemCount);
                ((FadingTextView) actionmode.getCustomView()).setText(selectedTitle);
            }

            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionmode, Menu menu) {
            // Inflates the fading title used for the count before the mode's menu items are added.
            FadingTextView titleView = (FadingTextView) ViewUtils.inflate(R.layout.actionbar_fading_title, null, DownloadsAdapter.this.getContext());
            actionmode.setCustomView(titleView);

            MenuInflater inflater = actionmode.getMenuInflater();
            inflater.inflate(R.menu.nowplaying_downloads_editmode, menu);
            return true;
        }
    }
}
