/*
 * Patients request for an array of ids; it may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetPatients extends ServerRequest {
	@SerializedName("ids")
	public Long[] ids;

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
