/*
 * Collects metric entries, stamping each with the time it was added, and converts the collection
 * to and from JSON. Gson is limited to @Expose fields, and dates go through DateTypeAdapter.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class MetricsRequestData {

	public static final String QUEUE_ID = "metrics";
	public static final String KEY_METRICS_URL = "metrics_url";

	public static final String KEY_SUBTYPE = "subtype";

	@Expose
	private ArrayList<MetricData> metrics;

	private GsonBuilder createGsonBuilder() {
		final MetricsRequestData data = this;
		return new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
				.registerTypeAdapter(this.getClass(), new InstanceCreator<MetricsRequestData>() {

					@Override
					public MetricsRequestData createInstance(Type type) {
						return data;
					}

				});
	}

	/**
	 * A null metric is ignored, and the list is created on the first add.
	 */
	public void addMetric(MetricData metric) {
		if(metric == null)
			return;

		// Any date already on the metric is overwritten with the current time.
		metric.date = new Date();

		if(metrics == null)
			metrics = new ArrayList<MetricData>();

		metrics.add(metric);
	}

	public void parseJson(String json) {
		GsonBuilder gb = createGsonBuilder();
		Gson gson = gb.create();
		gson.fromJson(json, this.getClass());
	}

	public String toJson() {
		GsonBuilder gb = createGsonBuilder();
		Gson gson = gb.create();
		String json = gson.toJson(this);
		return json;
	}
}
