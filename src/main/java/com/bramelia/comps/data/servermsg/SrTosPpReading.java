/*
 * Request payload carrying two version strings, sent under the JSON keys tosVersion and ppVersion.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrTosPpReading extends ServerRequest {
	@SerializedName("tosVersion")
	public String tosVersion;

	@SerializedName("ppVersion")
	public String ppVersion;
}
