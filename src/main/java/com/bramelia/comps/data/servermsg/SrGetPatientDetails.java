/*
 * Patient details request by id, with a from/to pair and flags choosing which record kinds to
 * include; it may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetPatientDetails extends ServerRequest {
	@SerializedName("id")
	public Long id;
	@SerializedName("from")
	public Long from;
	@SerializedName("to")
	public Long to;
	@SerializedName("withInjuries")
	public boolean withInjuries;
	@SerializedName("withIllnesses")
	public boolean withIllnesses;
	@SerializedName("withNotes")
	public boolean withNotes;
	@SerializedName("withTreatments")
	public boolean withTreatments;
	@SerializedName("withPain")
	public boolean withPain;

	/**
	 * The string form shows only the class name and the id, not the range or the flags.
	 */
	@Override
	public String toString() {
		return "SrGetPatientDetails " + id;
	}

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
