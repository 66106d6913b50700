/*
 * Problem details request by id. The four booleans select notes, treatments, pain and attachments,
 * and each defaults to false. It may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetProblemDetails extends ServerRequest {
	@SerializedName("id")
	public Long id;
	@SerializedName("withNotes")
	public boolean withNotes;
	@SerializedName("withTreatments")
	public boolean withTreatments;
	@SerializedName("withPain")
	public boolean withPain;
	@SerializedName("withAttachments")
	public boolean withAttachments;

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
