/*
 * Plain analytics record; every field is marked Expose, so a Gson set to skip unexposed fields
 * still writes all six.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * One analytics event sent in a MetricsRequestData.
 */
public class MetricData {

	@Expose
	public String type;

	@Expose
	public String subtype;

	@Expose
	public String action;

	@Expose
	public String context;

	@Expose
	public String id;

	@Expose
	public Date date;
}
