/*
 * Problem save request carrying the old and new problem under the keys old and nevv.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonProblem;

public class SrSaveProblem extends ServerRequest {
	@SerializedName("old")
	public JsonProblem old;
	@SerializedName("nevv")
	public JsonProblem nevv;
}
