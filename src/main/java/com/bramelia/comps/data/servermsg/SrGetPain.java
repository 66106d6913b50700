/*
 * Pain request for one problem id; it may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetPain extends ServerRequest {
	@SerializedName("problemId")
	public Long problemId;

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
