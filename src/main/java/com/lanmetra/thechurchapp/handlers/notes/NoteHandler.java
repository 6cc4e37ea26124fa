/*
 * Keeps a note's server id and the last title and markdown it uploaded. Editor reports become
 * queued POST or PUT uploads, and a delete becomes a queued DELETE run through NoteDeleteTask.
 * Upload results come back through the UploadListener callbacks, and a non-empty success response
 * is fed to safeParseJson.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.CommonUtils;
import com.lanmetra.util.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * Handler for a note edited in the web markdown editor; edits and deletes are uploaded through the AsyncDataUploader.
 */
public class NoteHandler extends BrowserHandler implements AsyncDataUploader.UploadItem.UploadListener {

    @Expose @SerializedName("sapid")
    public String sapId;

    @Expose @SerializedName("created_at")
    public Date createdDate;

    @Expose @SerializedName("updated_at")
    public Date updatedDate;

    /**
     * Last values sent to the server; uploadEditedData compares against them so an unchanged
     * report queues nothing.
     */
    public String currentTitle;
    public String currentMarkdown;

    /**
     * Package-private so NoteDeleteTask can set it; once true, uploadEditedData returns at once.
     */
    boolean deleted = false;

    public NoteHandler() {
        super();
    }

    private AsyncDataUploader.UploadItem createUploadItem(String method) {
        AsyncDataUploader.UploadItem item = new AsyncDataUploader.UploadItem();
        item.authProviderId = authProviderId;
        item.url = getFeedSource();
        item.method = method;
        // Before the note has a sapId, the feed URL serves as the queue key, and cancelQueuedItems
        // in NoteDeleteTask matches on this key.
        item.itemId = (sapId != null) ? sapId : item.url;
        return item;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null)
            fragment = new NoteFragment(this);
        return fragment;
    }

    public boolean actionsEnabled() {
        // Actions need a non-empty server id, which only exists after the note has been saved.
        return StringUtils.isNotEmpty(sapId);
    }

    /**
     * Uploads the title and markdown reported by the editor if they changed.
     */
    public void uploadEditedData(String editedData) {
        if (deleted) {
            return;
        }

        // the editor reports null when its page is not loaded
        JsonElement result = JsonParser.parseString(editedData);
        if (!result.isJsonObject()) {
            return;
        }

        JsonObject data = result.getAsJsonObject();
        String title = StringUtils.getJsonString(data, "title");
        String markdown = StringUtils.getJsonString(data, "markdown");

        // Skipped only when both fields match the last upload; a change to either resends the
        // whole JSON object.
        if (CommonUtils.areEqual(title, currentTitle) && CommonUtils.areEqual(markdown, currentMarkdown)) {
            return;
        }

        currentTitle = title;
        currentMarkdown = markdown;

        // PUT updates an existing server note; POST creates one when no sapId is known yet.
        AsyncDataUploader.UploadItem item = createUploadItem((sapId != null) ? "PUT" : "POST");
        item.body = data.toString();
        item.listener = this;
        AsyncDataUploader.getInstance().queueItem(item);
        AsyncDataUploader.transmitQueuedItems();
    }

    public void deleteItem() {
        AsyncDataUploader.UploadItem item = createUploadItem("DELETE");
        item.isDelete = true;
        AsyncDataUploader.getInstance().queueItem(item);
        // The DELETE is queued first. NoteDeleteTask then marks the note deleted, cancels queued
        // items with the same itemId and executes this delete item itself.
        new NoteDeleteTask(this, item).execute();
    }

    @Override
    public void onQueueItemComplete(AsyncDataUploader.UploadItem item, byte[] data) {
        // the server answers with the saved note (sapid, url, dates)
        if (data != null && data.length > 0) {
            safeParseJson(new String(data));
        }
    }

    @Override
    public void onQueueItemFailed(AsyncDataUploader.UploadItem item, byte[] data) {
    }

    public static final Parcelable.Creator<NavigationHandler> CREATOR = new HandlerCreator();

    public static class Setting {
        @Expose
        public FeatureType featureType;

        @Expose
        public Boolean value;

        public enum FeatureType {
            /**
             * Serialised names match the strings exchanged with the editor, such as
             * "unorderedList" for UNORDERED_LIST.
             */
            @SerializedName("none") NONE,
            @SerializedName("emphasis") EMPHASIS,
            @SerializedName("strong") STRONG,
            @SerializedName("unorderedList") UNORDERED_LIST,
            @SerializedName("orderedList") ORDERED_LIST
        }
    }

    public static class CallbackItem {
        @Expose
        public Setting setting;
    }

    public static class CallbackContent extends BrowserHandler.CallbackContent {
        @Expose
        public boolean richFormattingEnabled;

        @Expose
        public boolean inputActive;

        @Expose
        public List<CallbackItem> callbackItems;
    }
}
