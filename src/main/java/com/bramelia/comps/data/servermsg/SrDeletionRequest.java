/*
 * Deletion request that names one object to delete. Each one-argument constructor fills exactly
 * one of the six fields and leaves the rest null.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonAttachment;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPain;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTreatment;

public class SrDeletionRequest extends ServerRequest {
	@SerializedName("problem")
	public JsonProblem problem;
	@SerializedName("treatment")
	public JsonTreatment treatment;
	@SerializedName("notes")
	public JsonNotes notes;
	@SerializedName("pain")
	public JsonPain pain;
	@SerializedName("attachment")
	public JsonAttachment attachment;

	@SerializedName("template")
	public JsonGenericTemplate template;

	/**
	 * A no-argument constructor, leaving every field null, for reflective construction such as
	 * Gson's.
	 */
	@SuppressWarnings("unused")
	public SrDeletionRequest() {
	}

	public SrDeletionRequest(JsonProblem p) {
		this.problem = p;
	}

	public SrDeletionRequest(JsonTreatment p) {
		this.treatment = p;
	}

	public SrDeletionRequest(JsonNotes p) {
		this.notes = p;
	}

	public SrDeletionRequest(JsonPain p) {
		this.pain = p;
	}

	/**
	 * A reference typed as JsonGenericTemplate lands here, in template, whatever its runtime
	 * class, because Java chooses the overload from the static type.
	 */
	public SrDeletionRequest(JsonGenericTemplate t) {
		this.template = t;
	}

	public SrDeletionRequest(JsonAttachment p) {
		this.attachment = p;
	}
}
