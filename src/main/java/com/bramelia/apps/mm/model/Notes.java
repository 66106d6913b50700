/*
 * Adapts a server notes record into an Entry, taking its time and text and a user name resolved
 * through the session. The no-argument constructor marks the note unpersisted and leaves the
 * record null. Deletion is refused when someone else registered the note; otherwise it is passed
 * to the session.
 */
package com.bramelia.apps.mm.model;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonRealUser;

import java.time.LocalDate;

/**
 * Notes about the player
 */
public class Notes extends Entry implements MaybeDeletable {
	
	private JsonNotes jsonNotes;

	public Notes(JsonNotes notes, ServerSession session) {
		super();
		this.jsonNotes = notes;
		setPersisted(true);
		LocalDate date = notes.getTheTime();
		
		// Prefer lastEditedBy, fall back to registeredBy when it is missing
		Long userId = notes.lastEditedBy == null ? notes.registeredBy : notes.lastEditedBy;
		
		// The user stays empty when there is no id or the session does not know the id.
		String user = "";
		if( userId != null ) {
			JsonRealUser realUser = session.findUser(userId);
			if( realUser != null ) {
				user = realUser.firstName + " " + realUser.lastName;
			}
		}
		
		setDate(date);
		setText(notes.theText);
		setUser(user);
	}

	public Notes() {
		super();
		setPersisted(false);
	}


	public JsonNotes getJsonNotes() {
		return jsonNotes;
	}
	@Override
	public String getType() {
		return MedicalApp.i18n.translate("Note");
	}
	
	/**
	 * @return null if can be deleted, else reason in readable format.
	 */
	@Override
	public String getReasonForNotBeingDeletableByLoggedOnUser(ServerSession ss) {
		// Checks registeredBy, not the last editor shown as the user. The registering user may
		// therefore delete a note that someone else edited last.
		if( getJsonNotes().registeredBy  != null  && getJsonNotes().registeredBy.longValue() != ss.getMe().id.longValue() ) {
			return MedicalApp.i18n.translate("This was not registered by you");
		} 
		return null;
	}
	
	
	public void delete(ServerSession ss) throws Exception {
		ss.deleteNotes(getJsonNotes());
	}

	@Override
	public HealthCareEvent getWrapped() {
		// Returning the record lets Entry's sort key add its first-saved time of day.
		return jsonNotes;
	}
	
	
}
