/*
 * Treatment save request carrying the old and new treatment under the keys old and nevv.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonTreatment;

public class SrSaveTreatment extends ServerRequest {
	@SerializedName("old")
	public JsonTreatment old;
	@SerializedName("nevv")
	public JsonTreatment nevv;
}
