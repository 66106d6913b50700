/*
 * Paged event log query filtered by group or patient, by event type and by an attention flag; it
 * may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonGroup;

public class SrGetEventLog extends ServerRequest {
	public static enum EventLogType {
		Injuries, Illnesses, Notes, Treatments, SelfReporting,
	};

	@SerializedName("group")
	public JsonGroup group;
	@SerializedName("patientId")
	public Long patientId;
	@SerializedName("pageId")
	public String pageId;
	/**
	 * maxResults is a primitive int, so leaving it unset sends 0.
	 */
	@SerializedName("maxResults")
	public int maxResults;
	@SerializedName("filteredType")
	public EventLogType filteredType;
	@SerializedName("onlyStuffThatNeedsAttention")
	public boolean onlyStuffThatNeedsAttention;

	public SrGetEventLog() {
	}

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
