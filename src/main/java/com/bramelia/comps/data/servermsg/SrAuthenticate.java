/*
 * Login request: the username and password go out under the short JSON keys u and p, and two fixed
 * error texts are kept as constants.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrAuthenticate extends ServerRequest {
	@SerializedName("u")
	public String username;
	@SerializedName("p")
	public String password;

	public static final String USER_NOT_FOUND = "User not found";
	public static final String INCORRECT_PASSWORD = "Incorrect password";
}
