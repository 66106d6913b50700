package com.bramelia.comps.data.servermsg;

/**
 * Keeps the default: a failed post is not sent twice.
 */
public class SrInitializeMfa extends ServerRequest {
	// no fields beyond the common request ones
}
