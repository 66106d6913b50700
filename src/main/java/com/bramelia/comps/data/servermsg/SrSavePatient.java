/*
 * Patient save request with a club id, a Long that may be left null.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonPatient;

public class SrSavePatient extends ServerRequest {
	@SerializedName("patient")
	public JsonPatient patient;
	@SerializedName("xpsClub")
	public Long xpsClub;
}
