/*
 * Request payload naming an entry by id and the read flag to set on it.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrSetSelfReportingRead extends ServerRequest {
	@SerializedName("id")
	public Long id;

	@SerializedName("read")
	public Boolean read;
}
