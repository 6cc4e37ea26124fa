/*
 * Gson adapter that reads each provider object in full as a JsonObject and picks the concrete
 * provider class from its "auth_handler" field. It then deserializes that same object with the
 * chosen class's own Gson configuration.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public final class AuthProviderTypeAdapter extends TypeAdapter<AuthProvider> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            // Returning null makes Gson use another adapter for any type that is not AuthProvider
            // or a subclass of it.
            if (!AuthProvider.class.isAssignableFrom(rawType)) {
                return null;
            }

            return (TypeAdapter<T>) new AuthProviderTypeAdapter(gson, type);
        }
    };

    private final Gson gson;

    public AuthProviderTypeAdapter(Gson gson, TypeToken<?> type) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, AuthProvider value) {
        return;
    }

    private AuthProvider createProvider(String providerType) {
        if (providerType == null) {
            return null;
        }

        AuthProvider provider = null;
        // "google_sdk" selects GoogleAuthProvider, and any other value selects the base
        // AuthProvider. A missing field gives null, so that element is read as null.
        if (providerType.equals("google_sdk")) {
            provider = new GoogleAuthProvider();
        } else {
            provider = new AuthProvider();
        }

        return provider;
    }

    @Override
    public AuthProvider read(JsonReader reader) throws IOException {
        String providerType = null;
        AuthProvider provider = null;
        JsonObject source = null;

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return provider;
        }

        // The whole object is buffered first, so its type field can be read before the real
        // deserialization.
        source = gson.getAdapter(JsonObject.class).read(reader);
        providerType = StringUtils.getString(source, "auth_handler");

        provider = createProvider(providerType);
        if (provider != null) {
            // The created instance only picks the class and its Gson builder; fromJson returns a
            // fresh object of that class built from source.
            provider = (AuthProvider)provider.getGsonBuilder().create().fromJson(source, provider.getClass());
        }

        return provider;
    }
}
