/*
 * Request pairing an id, which may be null, with a url string.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrSaveXpsUser extends ServerRequest {
	@SerializedName("xpsId")
	public Long xpsId;
	@SerializedName("url")
	public String url;
}
