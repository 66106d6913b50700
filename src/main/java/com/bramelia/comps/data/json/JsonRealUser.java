/*
 * A Gson-mapped user record whose fields match JSON keys of the same names.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;

public class JsonRealUser {

	@SerializedName("id")
	public Long id;

	@SerializedName("firstName")
	public String firstName;

	@SerializedName("lastName")
	public String lastName;

	@SerializedName("tosVersion")
	public String tosVersion;

	@SerializedName("ppVersion")
	public String ppVersion;

	@Override
	public String toString() {
		// String concatenation writes a missing name as "null".
		return firstName + " " + lastName;
	}
}
