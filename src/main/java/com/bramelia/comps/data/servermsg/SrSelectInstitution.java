/*
 * Request that chooses one institution by id under the key ii.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

public class SrSelectInstitution extends ServerRequest {
	@SerializedName("ii")
	public Long institutionId;
}
