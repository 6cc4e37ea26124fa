/*
 * Builds the JSON body of a resource-accessed update. toJson writes only Expose fields, so id
 * stays out of the output. Keys are type, resource_id and last_accessed_at. The date defaults to
 * the object's creation time and is written as an ISO 8601 string through DateTypeAdapter.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter;

import java.util.Date;

/**
 * A "resource accessed" update sent to the favorites service.
 */
public class ResourceRequestData {

	@Expose
	public String type;

	@Expose @SerializedName("resource_id")
	public String resourceId;

	@Expose @SerializedName("last_accessed_at")
	public Date lastAccessedAt = new Date();

	public String id;

	public String toJson() {
		return new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
				.create()
				.toJson(this);
	}
}
