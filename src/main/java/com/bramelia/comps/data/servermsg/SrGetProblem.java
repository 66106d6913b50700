/*
 * Request for a single problem by id; it may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetProblem extends ServerRequest {
	@SerializedName("id")
	public Long id;
	public SrGetProblem() {
	}

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
