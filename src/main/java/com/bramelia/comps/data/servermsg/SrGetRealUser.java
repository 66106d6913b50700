/*
 * User request by a primitive id, so an unset id sends 0; it may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetRealUser extends ServerRequest {
	@SerializedName("id") public long id;

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
