/*
 * Self-reporting request for one id; it may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetSelfReporting extends ServerRequest {
	@SerializedName("id")
	public Long id;

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
