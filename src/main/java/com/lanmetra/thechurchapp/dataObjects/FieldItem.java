/*
 * Describes one navigable row carrying a handler name, a uri and string params, which builds its
 * NavigationHandler lazily from them and travels as a Parcel. writeToParcel and the private
 * constructor must use the same fields in the same order: title, subtitle, handler name, uri, the
 * params count and its pairs, then the handler.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tappable label/value row whose handler is built from its handler name, link and params.
 */
public class FieldItem extends NavigationItem implements Parcelable {
    public static final Parcelable.Creator<FieldItem> CREATOR = new Parcelable.Creator<FieldItem>() {
        @Override
        public FieldItem createFromParcel(Parcel in) {
            return new FieldItem(in);
        }

        @Override
        public FieldItem[] newArray(int size) {
            return new FieldItem[size];
        }
    };

    /**
     * Insertion-ordered, so params reach the parcel and the handler's extras in the order they
     * were put.
     */
    public Map<String, String> params = new LinkedHashMap<String, String>();

    public FieldItem() {
        super();
    }

    private FieldItem(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        this.handlerName = in.readString();
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            this.params.put(in.readString(), in.readString());
        }
        // A handler that was written to the parcel is restored directly, so getNavigationHandler
        // doesn't need to build one from the name.
        NavigationHandler handler = in.readParcelable(NavigationHandler.class.getClassLoader());
        if (handler != null) {
            setNavigationHandler(handler);
        }
    }

    public void putParam(String key, String value) {
        this.params.put(key, value);
    }

    @Override
    public NavigationHandler getNavigationHandler() {
        // Builds a handler only while none is set and a name is present. Each param is copied into
        // the new handler as an extra, and an unsupported name leaves it unset.
        if (defaultHandler == null && StringUtils.isNotEmpty(handlerName)) {
            NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, uri);
            if (handler != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    handler.setExtra(param.getKey(), param.getValue());
                }
                setNavigationHandler(handler);
            }
        }

        return super.getNavigationHandler();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.handlerName);
        dest.writeParcelable(this.uri, flags);
        dest.writeInt(this.params.size());
        for (Map.Entry<String, String> param : this.params.entrySet()) {
            dest.writeString(param.getKey());
            dest.writeString(param.getValue());
        }
        // Calls getNavigationHandler rather than reading the field, so parcelling builds the
        // handler from the name if it wasn't built yet.
        dest.writeParcelable(getNavigationHandler(), flags);
    }
}
