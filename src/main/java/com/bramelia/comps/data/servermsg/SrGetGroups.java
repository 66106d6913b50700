/*
 * Groups request with no fields of its own; it may be posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

public class SrGetGroups extends ServerRequest {
	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
