/*
 * Request carrying one attachment under the key capsule; it inherits the answer that it cannot be
 * posted twice on retry.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonAttachment;

public class SrInitiateAttachmentUpload extends ServerRequest {
	@SerializedName("capsule")
	public JsonAttachment capsule;
}
