/*
 * Save request for one notes object; the base class reports that it cannot be posted twice on
 * retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonNotes;

public class SrSaveNote extends ServerRequest {
	@SerializedName("notes")
	public JsonNotes notes;
}
