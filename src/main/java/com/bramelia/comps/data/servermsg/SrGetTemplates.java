/*
 * Templates request naming a class under the key cn; it may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrGetTemplates extends ServerRequest {
	@SerializedName("cn")
	public String className;

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
