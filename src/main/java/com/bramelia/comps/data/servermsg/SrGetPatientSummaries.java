/*
 * Summaries request for one group; it may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonGroup;

public class SrGetPatientSummaries extends ServerRequest {
	@SerializedName("group")
	public JsonGroup group;

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
