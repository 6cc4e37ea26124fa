package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.api.AsyncDataUploader;

/**
 * Deletes a note: stops its edit uploads, drops its queued edits and sends its queued delete request.
 */
public class NoteDeleteTask {

    private final NoteHandler handler;
    private final AsyncDataUploader.UploadItem deleteItem;

    public NoteDeleteTask(NoteHandler handler, AsyncDataUploader.UploadItem deleteItem) {
        this.handler = handler;
        this.deleteItem = deleteItem;
    }

    public void execute() {
        handler.deleted = true;
        AsyncDataUploader.getInstance().cancelQueuedItems(deleteItem.itemId);
        deleteItem.execute();
    }
}
