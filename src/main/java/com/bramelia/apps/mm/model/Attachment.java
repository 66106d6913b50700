/*
 * Wraps a server attachment record as an Entry for display, or stands for a local file not yet
 * uploaded. The two-argument constructor copies the name, saver, save date and MIME type from the
 * record and marks the entry persisted. The no-argument constructor marks it unpersisted and
 * leaves the record null, so the methods that read the record assume the first constructor was
 * used. Deletion goes through the session, and it is refused when a different user saved the
 * attachment.
 */
package com.bramelia.apps.mm.model;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonAttachment;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Objects;

/**
 * A file attachment.
 */
public class Attachment extends Entry implements MaybeDeletable {
	private JsonAttachment jsonAttachment;
	private String mime;
	private File file;
	
	public transient String serverUploadId;
	
	public Attachment(  JsonAttachment attachment, ServerSession session) {
		super();
		jsonAttachment = attachment;
		setPersisted(true);
		setText(attachment.name);
		// A missing saver id gives an empty user. Otherwise the session's user lookup is turned
		// into text, and a lookup that returns null also gives an empty string.
		setUser(attachment.savedBy == null ? "" : Objects.toString(session.findUser(attachment.savedBy), ""));
		if( attachment.saved != null ) {
			// The saved instant is converted to a calendar date in the JVM default zone. If it is
			// absent, the date stays unset and Entry.getDate reports today.
			setDate(LocalDate.ofInstant(attachment.saved.toInstant(), ZoneId.systemDefault()));
		}
		setMime(attachment.mime);
	}

	/**
	 * New attachment. It still not exist on the server!
	 */
	public Attachment() {
		super();
		setPersisted(false);
	}
	


	public JsonAttachment getJsonAttachment() {
		return jsonAttachment;
	}


	public void setFile(File file) {
		this.file = file;
	}


	public File getFile() {
		return file;
	}
	
	@Override
	public String getType() {
		return MedicalApp.i18n.translate("Attachment");
	}



	/**
	 * Maps the known MIME strings to translated display labels and returns any other value
	 * unchanged. For example, "image/png" gives the translation of "Image".
	 */
	public String getMime() {
		switch(mime) {
		case "content/unknown":
			return MedicalApp.i18n.translate("Unknown");
		case "image/png":
			return MedicalApp.i18n.translate("Image");
		case "text/txt":
			return MedicalApp.i18n.translate("Text");
		case "text/word":
			return MedicalApp.i18n.translate("Word");
		case "text/excel":
			return MedicalApp.i18n.translate("Excel");
		}
		
		return mime;
	}


	public void setMime(String mime) {
		this.mime = mime;
	}
	
	/**
	 * @return null if can be deleted, else reason in readable format.
	 */
	@Override
	public String getReasonForNotBeingDeletableByLoggedOnUser(ServerSession ss) {
		// Deletion is allowed when the saver is unknown or matches the logged-on user. The ids are
		// compared as long values, not as Long objects.
		if( getJsonAttachment().savedBy != null  && getJsonAttachment().savedBy.longValue() != ss.getMe().id.longValue() ) {
			return MedicalApp.i18n.translate("This was not registered by you");
		}
		return null;
	}
	
	public void delete(ServerSession ss) throws Exception {
		ss.deleteAttachment(getJsonAttachment());
	}

	@Override
	public HealthCareEvent getWrapped() {
		// There is no wrapped event, so the key from Entry.getStupidShit rests on the date alone.
		return null;
	}

}
