package com.bramelia.comps.data.servermsg;

import com.google.gson.annotations.SerializedName;

import java.time.ZoneId;

public class ServerRequest {
	/** Devices can tell on which time zone they're using. */
	@SerializedName("tz")
	public String timezone;
	/**
	 * Cache for getZone(); transient, so Gson neither writes nor reads it.
	 */
	private transient ZoneId zone;

	@SerializedName("l")
	public String language;

	/** Returns null when no timezone is set. */
	public ZoneId getZone() {
		if (zone != null)
			return zone;
		if (timezone == null) {
			System.err.println("timezone is null");
			return null;
		}
		// If ZoneId.of throws on an unknown id, nothing is cached.
		return zone = ZoneId.of(timezone);
	}

	public static final int DEFAULT_READ_TIMEOUT_SECONDS = 10;
	public int getReadTimeoutSeconds() {
		return DEFAULT_READ_TIMEOUT_SECONDS;
	}
	/**
	 * Subclasses return true to let a retry post them again.
	 */
	public boolean canBePostedTwiceInRetry() {
		return false;
	}
}
