/*
 * Reads and writes nullable Boolean JSON values for Gson. The factory offers this adapter only for
 * Boolean-compatible types, and JSON null becomes Java null in both directions.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BooleanTypeAdapter extends TypeAdapter<Boolean> {
	
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			
			Class<? super T> cls = type.getRawType();
			
			// Returning null tells Gson this factory does not handle the type, so other adapters
			// are tried.
			if(!Boolean.class.isAssignableFrom(cls)) 
				return null;
			
			return (TypeAdapter<T>)new BooleanTypeAdapter(gson, type);			
		}
	};

	public BooleanTypeAdapter(Gson gson, TypeToken<?> type) {
	}

	@Override
	public Boolean read(JsonReader reader) throws IOException {
		if(reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		
		// nextBoolean accepts only a true or false token; any other token, such as a quoted
		// string, makes it throw.
		return new Boolean(reader.nextBoolean());
	}

	@Override
	public void write(JsonWriter out, Boolean value) throws IOException {
		if(value != null)
			out.value(value.booleanValue());
		else
			out.nullValue();
	}
}
