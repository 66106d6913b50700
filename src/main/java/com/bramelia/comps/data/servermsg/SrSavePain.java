/*
 * Pain save request carrying the new value under the key nevv and the old value under the key old.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonPain;

public class SrSavePain extends ServerRequest {
	@SerializedName("nevv")
	public JsonPain nevv;
	@SerializedName("old")
	public JsonPain old;
}
