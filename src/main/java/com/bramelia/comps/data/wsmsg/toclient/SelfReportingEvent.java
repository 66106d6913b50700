/*
 * Client event naming a patient and one of its self-reporting entries; readByOrNull is the only
 * field that can be null.
 */
package com.bramelia.comps.data.wsmsg.toclient;

import com.google.gson.annotations.SerializedName;

public class SelfReportingEvent extends OutgoingBase {
	public SelfReportingEvent() {
	}


	@SerializedName("patient")
	public long patient;

	@SerializedName("selfReportingEntry")
	public long selfReportingEntry;

	@SerializedName("readByOrNull")
	public Long readByOrNull;
}
