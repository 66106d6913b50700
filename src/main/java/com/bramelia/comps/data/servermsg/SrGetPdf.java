/*
 * PDF request for one patient, carrying translations and date and date-time format patterns.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetPdf extends ServerRequest {
	@SerializedName("patient")
	public Long patient;

	@SerializedName("translations")
	public String[] translations;

	@SerializedName("dateFormatPattern")
	public String dateFormatPattern;

	@SerializedName("dateTimeFormatPattern")
	public String dateTimeFormatPattern;

	/**
	 * Allows 60 seconds for the read instead of the default 10; no other request here overrides
	 * the timeout.
	 */
	@Override
	public int getReadTimeoutSeconds() {
		return 60;
	}
}
