package com.lanmetra.thechurchapp.handlers.notes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content item for a note.
 */
public class NoteContentHandler extends ContentHandler {

    @Expose @SerializedName("sapid")
    public String sapId = null;

    public NoteContentHandler() {
        super();
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        sapId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        super.writeToParcel(out, flag);
        out.writeString(sapId);
    }

    public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandlerCreator();
}
