/*
 * Shows or hides the live badge of the bottom media controls from the playback manager.
 * setVariable accepts only id 10, observes the manager in slot 0 and calls invalidateAll, which
 * marks the binding dirty and requests a rebind; executeBindings then reads isLiveBroadcast.
 * Changes reported by the observed manager mark the binding dirty again.
 */
package com.lanmetra.thechurchapp.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.resources.R;

/**
 * media_bottom_controls (all its variants): variable 10 is the playback manager, observed; the live badge shows
 * while it plays a live broadcast. MediaBottomControls updates the other views.
 */
public class MediaBottomControlsBindingImpl extends StaticBinding {
    /**
     * Maps the badge's view id to index 1 of the array mapBindings fills; the private constructor
     * reads the badge from that index.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.media_playback_live_badge, 1);
    }

    private final View mediaPlaybackLiveBadge;
    private MediaPlaybackManager manager;
    /**
     * Starts true so the badge is set on the first executeBindings even before a manager arrives.
     */
    private boolean dirty = true;

    public MediaBottomControlsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the layout into a 2-entry array before the private constructor runs,
        // so the badge field can be final.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private MediaBottomControlsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1);
        mediaPlaybackLiveBadge = (View) bindings[1];
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != 10) {
            return false;
        }
        manager = (MediaPlaybackManager) variable;
        updateRegistration(0, manager);
        invalidateAll();
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only changes from slot 0, the manager, count; other slots leave dirty unchanged and
        // return false, so no rebind is requested.
        dirty |= localFieldId == 0;
        return localFieldId == 0;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // A null manager hides the badge.
        boolean live = manager != null && manager.isLiveBroadcast();
        mediaPlaybackLiveBadge.setVisibility(live ? View.VISIBLE : View.GONE);
    }
}
