/*
 * Template save request: an id, a class name under cn, a name, an institution id, and the template
 * body as a JSON string.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrSaveTemplate extends ServerRequest {
	@SerializedName("id")
	public Long id;
	@SerializedName("cn")
	public String className;
	@SerializedName("name")
	public String name;
	@SerializedName("institution")
	public Long institution;
	@SerializedName("json")
	public String json;
}
