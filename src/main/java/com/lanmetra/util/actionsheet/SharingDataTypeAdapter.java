/*
 * Gson adapter that builds a SharingData from JSON. The factory hands it out for SharingData and
 * its subclasses and returns null for other types, so Gson falls through to its other adapters.
 * Reading parses the whole value as a JsonObject, then walks its items array and looks only at the
 * first action of each item. A defaultShare handler fills the default body and url, and htmlShare
 * fills the HTML body.
 */
package com.lanmetra.util.actionsheet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.io.IOException;

public final class SharingDataTypeAdapter extends TypeAdapter<SharingData> {
	
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<? super T> rawType = type.getRawType();
			if (!SharingData.class.isAssignableFrom(rawType)) {
				return null;
			}

			return (TypeAdapter<T>) new SharingDataTypeAdapter(gson, type);
		}
	};
	
	private final Gson gson;
	
	@SuppressWarnings("rawtypes")
	public SharingDataTypeAdapter(Gson gson, TypeToken type) {
		this.gson = gson;
	}
	
	@Override public void write(JsonWriter writer, SharingData sharingData) {
	}
	
	@Override public SharingData read(JsonReader reader) throws IOException {
		// A JSON null yields null rather than an empty SharingData; the null token is consumed so
		// the reader stays positioned after the value.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		
		SharingData data = new SharingData();
		
		// create JsonObject
		JsonObject obj = gson.getAdapter(JsonObject.class).read(reader);
		if (obj != null && obj.has("items")) {
			JsonArray itemsArray = obj.getAsJsonArray("items");
			if (itemsArray != null) {
				for (JsonElement itemElement : itemsArray) {
					JsonObject item = itemElement.getAsJsonObject();
					JsonArray actionsArray = item.has("actions") ? item.getAsJsonArray("actions") : null;
					// Only the first entry of actions is read; an item with no actions or an empty
					// list is skipped, and a later item with the same handler overwrites earlier
					// values.
					JsonObject action = (actionsArray != null && actionsArray.size() > 0) ? actionsArray.get(0).getAsJsonObject() : null;
					String handler = action != null ? StringUtils.getJsonString(action, "handler") : null;
					if ("defaultShare".equals(handler)) {
						data.setDefaultBody(StringUtils.getJsonString(action, "body"));
						data.setDefaultUrl(StringUtils.getJsonString(action, "url"));
					}
					else if ("htmlShare".equals(handler)) {
						data.setHtmlBody(StringUtils.getJsonString(action, "body"));
					}
				}
			}
		}
		
		return data;
	}

}
