/*
 * Describes one event in a patient's log, with an unread flag and a lazily built sort key. The
 * StupidShit key orders entries by calendar day and then by the local time of day at which the
 * event was first saved. Two events on the same day therefore sort by save time.
 */
package com.bramelia.apps.mm.model;

import com.bramelia.apps.mm.Util;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonSelfReporting;

import java.time.LocalDate;
import java.util.Date;
import java.util.TimeZone;

public class LogEntry {
	private HealthCareEvent healthCareEvent;
	private final LocalDate date;
	private final JsonPatient patient;
	private final String eventType;
	private final String information;
	private boolean unread;
	private StupidShit _stupidShit;
	
	public LogEntry(HealthCareEvent healthCareEvent, LocalDate date, JsonPatient patient, String eventType, String information) {
		super();
		this.healthCareEvent = healthCareEvent;
		this.date = date;
		this.patient = patient;
		this.eventType = eventType;
		this.information = information;
		
		if( healthCareEvent instanceof JsonSelfReporting ) {
			JsonSelfReporting selfReporting = (JsonSelfReporting) healthCareEvent;
			// Only self-reporting events can be unread, and they stay unread while no read time is
			// recorded. Every other event type starts as read.
			unread = selfReporting.readTime == null;
		}
		
	}
	
	/**
	 * A key that getStupidShit has already built keeps the previous event.
	 */
	public void setHealthCareEvent(HealthCareEvent e) {
		healthCareEvent = e;
	}
	
	public boolean isUnread() {
		return unread;
	}
	
	public HealthCareEvent getHealthCareEvent() {
		return healthCareEvent;
	}
	
	/**
	 * Comparable key shared by LogEntry and Entry. Compared with another key, it uses the
	 * millisecond value from stupid(). Compared with a LocalDate, it uses its own date only.
	 */
	public static class StupidShit implements Comparable {
		private final HealthCareEvent _hce;
		private final LocalDate _localDate;

		public StupidShit(LocalDate localDate, HealthCareEvent hce) {
			super();
			_localDate = localDate;
			_hce = hce;
		}

		@Override
		public int compareTo(Object o) {
			if( o instanceof StupidShit ) {
				return Long.compare(stupid(), ((StupidShit)o).stupid());
			}
			else if( o instanceof LocalDate ) {
				return _localDate.compareTo((LocalDate) o);
			}
			else {
				System.err.println("Why has stupid shit reached this?");
				return toString().compareTo(String.valueOf(o));
			}
		}
		
		public long stupid() {
			// This is the number of milliseconds in a day, 86,400,000.
			long d = 1000 * 60 * 60 * 24;
			
			// Epoch day times d is the start of that day on a millisecond scale. The time-of-day
			// part below is added to it.
			long ret = _localDate.toEpochDay() * d;

			if( _hce != null && _hce.getFirstSaved() != null ) {
				// Adds the first-saved instant plus the default zone's offset at that instant,
				// modulo d, which is the local time of day. For example, epoch day 10 with a save
				// at 08:30 local time gives 864,000,000 + 30,600,000. The day itself always comes
				// from _localDate, not from the save time.
				ret += ( _hce.getFirstSaved().getTime() + TimeZone.getDefault().getOffset(_hce.getFirstSaved().getTime())) % d;
			}
			
			return ret;
		}
		
		public String toString() {
			return Util.formatDateShort(_localDate);
		}
	}

	/**
	 * The key is built once from the date and the event current at the first call.
	 */
	public Comparable getStupidShit() {
		if( _stupidShit == null ) {
			_stupidShit = new StupidShit(date, healthCareEvent);	
		}
		return _stupidShit;
	}
	
	public LocalDate getDate() {
		return date;
	}

	public JsonPatient getPatient() {
		return patient;
	}

	public String getEventType() {
		return eventType;
	}

	public String getInformation() {
		return information;
	}

	/**
	 * Prints the offset of the Europe/Prague zone from UTC at the current instant, in
	 * milliseconds.
	 */
	public static void main(String[] args) {
		System.out.println(TimeZone.getTimeZone("Europe/Prague").getOffset(new Date().getTime()));
	}
}
