/*
 * Treatment details request by id, with a flag to include attachments; it may be posted twice on
 * retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetTreatmentDetails extends ServerRequest {
	@SerializedName("id")
	public Long id;
	@SerializedName("withAttachments")
	public boolean withAttachments;

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
