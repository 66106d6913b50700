/*
 * Multi-factor authentication request carrying one code string.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrDoMfa extends ServerRequest {
	@SerializedName("code")
	public String code;
}
