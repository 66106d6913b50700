/*
 * Chat message request: the text, the patient, arrays of trainer, athlete and group recipients, a
 * group chat flag, and attachment ids.
 */
package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonXpsGroupForTrainerChat;
import com.bramelia.comps.data.json.JsonXpsTrainer;

public class SrSaveXpsChat extends ServerRequest {
	@SerializedName("message")
	public String message;
	@SerializedName("patient")
	public JsonPatient patient;
	@SerializedName("recipients")
	public JsonXpsTrainer[] recipients;
	@SerializedName("athleteRecipients")
	public JsonPatient[] athleteRecipients;
	@SerializedName("groups")
	public JsonXpsGroupForTrainerChat[] groups;
	/**
	 * asGroupChat is a primitive, so leaving it unset sends false.
	 */
	@SerializedName("asGroupChat")
	public boolean asGroupChat;
	@SerializedName("attachmentIds")
	public String[] attachmentIds;
}
