/*
 * Save request carrying one preferences object under the key data.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonPreferences;

public class SrSavePrefs extends ServerRequest {
	@SerializedName("data")
	public JsonPreferences data;
}
