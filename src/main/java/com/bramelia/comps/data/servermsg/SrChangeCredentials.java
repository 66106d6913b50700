/*
 * Password change request that sends the current password and the new one.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrChangeCredentials extends ServerRequest {
	@SerializedName("p")
	public String password;
	@SerializedName("np")
	public String newpassword;
}
