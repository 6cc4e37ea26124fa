/*
 * Gson type adapter for ColorPaletteMap. On write, a palette that has a template mapping becomes a
 * "{{colors:id}}" placeholder, and any other palette is written as its exposed fields. On read, a
 * first pass turns each object-valued entry into a ColorPalette. A second pass points string
 * entries that hold a colors template key at the palette already stored under that key. The
 * factory matches ColorPaletteMap and its subclasses, but only the exact class gets its entries
 * filled on read.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ColorPaletteMap;
import com.lanmetra.util.StringUtils;

import java.io.IOException;
import java.util.Map;

public class ColorPaletteMapTypeAdapter extends TypeAdapter<ColorPaletteMap> {
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			
			Class<? super T> cls = type.getRawType();
			
			// Returning null tells Gson that this factory does not handle the type, so other
			// adapters are tried.
			if(!ColorPaletteMap.class.isAssignableFrom(cls))
				return null;
			
			TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			
			return (TypeAdapter<T>)new ColorPaletteMapTypeAdapter(gson, type, delegate);			
		}
	};
	
	private final Gson gson;
	private final TypeToken<?> token;
	
	public ColorPaletteMapTypeAdapter(Gson gson, TypeToken<?> type, TypeAdapter delegate) {
		this.gson = gson;
		this.token = type;
	}

	@Override
	public void write(JsonWriter out, ColorPaletteMap map) throws IOException {
		if(map != null) { 
			Map<String, String> templateMapping = map.getTemplateMapping();
			out.beginObject();
			// A fresh Gson that writes only the @Expose fields of each palette; it does not
			// include this factory.
			Gson expSerializer = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			
	        for(Map.Entry<String, ColorPalette> entry : map.entrySet()) {
				String key = entry.getKey();
				
	        	try {
	        		out.name(key);
	        		String templateId = templateMapping.get(key);
		        	// Example: key "header" with template id "brand" is written as "header":
		        	// "{{colors:brand}}", the same form that read() resolves.
		        	if(StringUtils.isNotEmpty(templateId)) {		        	
		        		out.value(String.format("{{colors:%s}}", templateId));
			        }
		        	else {
			        	expSerializer.toJson(entry.getValue(), ColorPalette.class, out);
			        }
	        	} catch(Exception err) {
	        	}
	         }
	         out.endObject();
		}
		else
			out.nullValue();
	}

	@Override
	public ColorPaletteMap read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
            return null;
        }		

		// The whole value is read as a JsonObject first so that its entries can be scanned twice.
		JsonElement mapElement = gson.getAdapter(JsonObject.class).read(in);  
		ColorPaletteMap result = new ColorPaletteMap();
		JsonObject mapJson = (mapElement.isJsonObject()) ? mapElement.getAsJsonObject() : null;
		
		Gson expSerializer = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		// For a subclass token both passes are skipped and an empty ColorPaletteMap is returned.
		if(mapJson != null && token.getRawType() == ColorPaletteMap.class) {
			for(Map.Entry<String,JsonElement> entry: mapJson.entrySet()) {
				// Only object values are palettes; string references are handled in the second
				// pass.
				if(entry.getKey() instanceof String && entry.getValue() instanceof JsonObject) {
					JsonObject cpObj = (JsonObject)entry.getValue();
					result.put(entry.getKey().toString(), expSerializer.fromJson((JsonObject)cpObj, ColorPalette.class));
				}
			}
			
			// Entries that reference another palette by key share that palette
			for(Map.Entry<String,JsonElement> entry : mapJson.entrySet()) {
				String key = (entry.getKey() instanceof String) ? entry.getKey().toString() : null;
				String referenceKey = StringUtils.getJsonString(mapJson, key);
				// Example: if extractTemplateKey yields "main" for an entry "footer":
				// "{{colors:main}}", footer shares the same ColorPalette instance stored under
				// main in the first pass.
				String colorKey = StringUtils.extractTemplateKey(referenceKey, "colors");
				if(StringUtils.isNotEmpty(colorKey)) {
					// A reference to a key with no palette is dropped, so the referring key stays
					// out of the map.
					if(result.get(colorKey) != null)
						result.put(key,  result.get(colorKey));
				}				
			}	
		}		
		return result;
	}

}
