/*
 * Request payload pairing a patient id with a free-text important information string.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrUpdateImportantInformation extends ServerRequest {
	@SerializedName("patient")
	public Long patient;

	@SerializedName("importantInformation")
	public String importantInformation;
}
