/*
 * Turns JSON objects into ActionHandler instances for Gson. The factory claims every type
 * assignable to ActionHandler and gives each adapter the delegate Gson would otherwise use. When a
 * specific subclass is requested, read tries that delegate first. Otherwise, or when the delegate
 * yields null, ActionHandler.CreateHandler picks the handler from the JSON, and the same JSON is
 * read again with an adapter built from that handler's own Gson builder. Those adapters are cached
 * per concrete class in a static map shared by all instances.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.CommonUtils;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;

public final class HandlerTypeAdapter extends TypeAdapter<ActionHandler> {
    public static HashMap<Class, TypeAdapter> adapterCache = new HashMap<>();

    public static final TypeAdapterFactory adapterFactory = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so other factories
            // are asked instead.
            if (!ActionHandler.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            // Passing this factory as the skip point makes Gson return the adapter it would use
            // without it, so the delegate does not loop back into HandlerTypeAdapter.
            TypeAdapter delegateAdapter = gson.getDelegateAdapter(this, type);

            return (TypeAdapter<T>)new HandlerTypeAdapter(gson, type, delegateAdapter);
        }
    };

    private final Gson gson;
    private final TypeToken<?> typeToken;
    private final TypeAdapter delegateAdapter;

    @SuppressWarnings({"rawtypes", "unchecked"})
    public HandlerTypeAdapter(Gson gson, TypeToken<?> typeToken, TypeAdapter delegateAdapter) {
        this.gson = gson;
        this.typeToken = typeToken;
        this.delegateAdapter = delegateAdapter;
    }

    @Override
    public ActionHandler read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();

            return null;
        }

        ActionHandler handler = null;
        JsonObject detectedElement = null;

        // The value is read once into a tree so the same object can be parsed again below.
        JsonElement outerElement = (JsonElement)gson.getAdapter(JsonObject.class).read(in);

        if (outerElement.isJsonObject()) {
            detectedElement = outerElement.getAsJsonObject();

            // if the token represents a subclass of ActionHandler, its delegate adapter is used.
            if (typeToken.getRawType() != ActionHandler.class) {
                handler = (ActionHandler)delegateAdapter.fromJsonTree(detectedElement);
            }
        }

        // either there is no delegate result, or the token is ActionHandler itself
        if (handler == null) {
            // fall back to creating the handler from the JSON object
            if (detectedElement != null) {
                handler = ActionHandler.CreateHandler(detectedElement);
            }

            if (handler != null) {
                String existingHandlerName = handler.getHandlerName();
                Uri existingFeedUri = handler.getFeedUri();

                // Keyed by the concrete class CreateHandler chose, so each handler type builds its
                // adapter only once.
                TypeAdapter adapter = adapterCache.get(handler.getClass());

                if (adapter == null) {
                    // The adapter comes from the Gson configured by the handler itself, so that
                    // handler's settings apply when its fields are filled.
                    adapter = handler.createBaseGsonBuilder()
                            .create()
                            .getDelegateAdapter(null, TypeToken.getParameterized(handler.getClass(), handler.getClass()));

                    adapterCache.put(handler.getClass(), adapter);
                }

                // This replaces the instance from CreateHandler with one parsed from the full JSON
                // object.
                handler = (ActionHandler)adapter.fromJsonTree(outerElement);

                // handlerName & feedUri of the created handler are preserved
                if (!CommonUtils.areEqual(existingHandlerName, handler.getHandlerName())) {
                    handler.setHandlerName(existingHandlerName);
                }

                // A non-empty feed URI from the JSON wins; the earlier URI is used only when the
                // re-read left it empty.
                if (!StringUtils.isNotEmpty(handler.feedUri) && StringUtils.isNotEmpty(existingFeedUri)) {
                    handler.setFeedUri(existingFeedUri);
                }
            }
        }

        // Null when the input was JSON null or no handler could be created from the object.
        return handler;
    }

    /**
     * Serializing a handler writes no tokens at all.
     */
    @Override
    public void write(JsonWriter out, ActionHandler value) {
        // Handlers are not written back to JSON.
    }
}
