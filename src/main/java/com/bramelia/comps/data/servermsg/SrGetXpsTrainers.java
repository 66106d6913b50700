/*
 * Trainers request for one patient id, a primitive, so an unset id sends 0; it may be posted twice
 * on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetXpsTrainers extends ServerRequest {
	@SerializedName("patientId")
	public long patientId;

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
