/*
 * Training status templates request with a club id that may be null; it may be reposted.
 */
package com.bramelia.comps.data.servermsg;

public class SrGetTrainingStatusTemplates extends ServerRequest {
	public Long club; // may be null

	public boolean canBePostedTwiceInRetry() {
		return true;
	}
}
