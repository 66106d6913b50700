/*
 * Base for timeline items such as problems, notes, attachments and modifications. It holds their
 * shared date, text, user and persisted flag, and builds a cached sort key from the date and the
 * wrapped event that each subclass supplies.
 */
package com.bramelia.apps.mm.model;

import com.bramelia.comps.data.json.HealthCareEvent;

import java.time.LocalDate;

/**
 * Can be an illness, injury, attachment (file), note or modification. All have these fields in common.
 */
abstract public class Entry {
	private LocalDate date;
	private String text;
	private String user;
	
	private boolean persisted;

	private LogEntry.StupidShit _stupidShit;
	
	public Entry() {
	}

	public Entry(LocalDate date, String name, String reportedBy) {
		this.date = date;
		this.text = name;
		this.user = reportedBy;
	}
	
	public boolean isPersisted() {
		return persisted;
	}


	abstract public String getType();


	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	public LocalDate getDate() {
		// An unset date reads as today, so unsaved entries display and sort as current.
		return date != null ? date : LocalDate.now();
	}
	

	public void setDate(LocalDate date) {
		this.date = date;
	}
	
	public String getText() {
		return text;
	}
	
	public String getTextAndMaybeType() {
		return getText();
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
	
	/**
	 * The key is built on the first call and then cached. Later changes to the date or the wrapped
	 * event do not change a key that already exists.
	 */
	public Comparable getStupidShit() {
		if( _stupidShit == null ) {
			_stupidShit = new LogEntry.StupidShit(getDate(), getWrapped());
		}
		return _stupidShit;
	}
	
	abstract public HealthCareEvent getWrapped();
	
}
