/*
 * Builds Gson instances with custom adapters for dates, booleans and java.time types, and uses
 * JSON round trips to copy, compare and hash objects. createGson chooses between millisecond and
 * UTC text dates, optional numeric booleans, null output and pretty printing. The shared GSON uses
 * millisecond dates, omits nulls, isn't pretty and has version 1.0; toJson, equalJsonally,
 * equalToSavedState, jsonCopy, gsonCopy and hashCode all go through it. Two objects therefore
 * count as equal, or hash alike, exactly when their JSON strings match, which depends on field
 * order and ignores null fields.
 */
package com.bramelia.comps.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JsonUtils {
	public static String toJson(Object o) {
		return GSON.toJson(o);
	}

	public static boolean equalJsonally(Object o1, Object o2) {
		// Compares the serialized forms of both objects
		if (o1 == null && o2 == null) return true;
		// Exactly one null means unequal, so the last line only ever serializes two non-null
		// objects.
		if ((o1 == null) != (o2 == null)) return false;
		return toJson(o1).equals(toJson(o2));
	}

	/**
	 * Compares the current JSON of obj with a string saved earlier; the match is character for
	 * character, so a saved copy made by a pretty or null-writing Gson never matches.
	 */
	public static boolean equalToSavedState(Object obj, String savedJson) {
		if (obj == null && savedJson == null) return true;
		if ((obj == null) != (savedJson == null)) return false;
		return toJson(obj).equals(savedJson);
	}

	/**
	 * Shorthand that keeps booleans as plain JSON booleans and leaves null fields out of the
	 * output.
	 */
	public static Gson createGson(boolean pretty, boolean longDates, double version) {
		return createGson(pretty, longDates, false, version, false);
	}

	public static Gson createGson(boolean pretty, boolean longDates, boolean numericalBooleans, double version, boolean forceNullSerialization) {
		GsonBuilder gb = new GsonBuilder();

		// Each Date class is registered by exact type because registerTypeAdapter doesn't apply to
		// subclasses; longDates writes epoch milliseconds, otherwise UTC text.
		if (longDates) {
			gb.registerTypeAdapter(Date.class, new DateTypeAdapterLong());
			gb.registerTypeAdapter(java.sql.Date.class, new DateTypeAdapterLong());
			gb.registerTypeAdapter(Time.class, new DateTypeAdapterLong());
			gb.registerTypeAdapter(Timestamp.class, new DateTypeAdapterLong());

		} else {
			gb.registerTypeAdapter(Date.class, new DateTypeAdapter());
			gb.registerTypeAdapter(java.sql.Date.class, new DateTypeAdapter());
			gb.registerTypeAdapter(Time.class, new DateTypeAdapter());
			gb.registerTypeAdapter(Timestamp.class, new DateTypeAdapter());
		}

		// The java.time adapters are added whatever the flags; each object also implements
		// JsonSerializer, and Gson registers it for both directions because it checks the object's
		// runtime interfaces.
		gb.registerTypeAdapter(ZonedDateTime.class, ZDT_DESERIALIZER);

		gb.registerTypeAdapter(LocalDate.class, LD_DESERIALIZER);

		// Registered for both boolean and Boolean because Gson treats the primitive and the boxed
		// type as separate keys.
		if (numericalBooleans) {
			BooleanTypeAdapterForOldIphoneApp ta = new BooleanTypeAdapterForOldIphoneApp();
			gb.registerTypeAdapter(boolean.class, ta); // primitive type
			gb.registerTypeAdapter(Boolean.class, ta); // boxed type
		}

		// Gson skips fields marked @Since with a higher version and fields marked @Until at or
		// below this version.
		gb.setVersion(version);
		if (forceNullSerialization) gb.serializeNulls();
		if (pretty) gb.setPrettyPrinting();

		return gb.create();
	}

	/**
	 * Deep copy through a JSON round trip into t's runtime class; fields Gson skips, such as
	 * transient ones, come back at their default values.
	 */
	public static <T> T jsonCopy(T t) {
		if (t == null) return null;
		return (T) JsonUtils.GSON.fromJson(JsonUtils.GSON.toJson(t), t.getClass());
	}

	public static Gson gson() { return GSON; }
	/**
	 * Builds a new pretty-printing instance on every call, with millisecond dates.
	 */
	public static Gson prettyGson() { return createGson(true, true, 1.0); }

	/**
	 * The same settings as the shared GSON, but a separate instance each call.
	 */
	public static Gson createGson() { return createGson(false, true, 1.0); }

	public static <T> T gsonCopy(T t) { return t == null ? null : gsonCopy(t, t.getClass()); }

	/**
	 * Deserializes into c, which may differ from t's class, so fields are carried over by their
	 * JSON names.
	 */
	public static <T> T gsonCopy(T t, Class c) {
		if (t == null) return null;
		return (T) gson().fromJson(gson().toJson(t), c);
	}

	/**
	 * Null hashes to 0; otherwise equal JSON strings give equal hashes, matching equalJsonally.
	 */
	public static int hashCode(Object o) { return o == null ? 0 : gson().toJson(o).hashCode(); }

	/**
	 * Writes dates as UTC text with the zone name at the end, so epoch millisecond 0 becomes
	 * 1970-01-01T00:00:00UTC, and reads the same form back.
	 */
	public static class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
		/**
		 * A fresh formatter on each call, since a SimpleDateFormat carries mutable parse state.
		 */
		private DateFormat getDateFormat() {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return dateFormat;
		}

		@Override
		public synchronized JsonElement serialize(Date date, java.lang.reflect.Type type, JsonSerializationContext jsonSerializationContext) {
			return new JsonPrimitive(getDateFormat().format(date));
		}

		@Override
		public synchronized Date deserialize(JsonElement jsonElement, java.lang.reflect.Type type, JsonDeserializationContext jsonDeserializationContext) {
			try {
				return getDateFormat().parse(jsonElement.getAsString());
			} catch (ParseException e) {
				// Text that doesn't match the pattern surfaces as a JsonParseException wrapping
				// the ParseException.
				throw new JsonParseException(e);
			}
		}
	}

	/**
	 * Writes a date as its epoch milliseconds, so one second after the epoch becomes 1000.
	 */
	public static class DateTypeAdapterLong implements JsonSerializer<Date>, JsonDeserializer<Date> {
		@Override
		public synchronized JsonElement serialize(Date date, java.lang.reflect.Type type, JsonSerializationContext jsonSerializationContext) {
			return date == null ? null : new JsonPrimitive(date.getTime());
		}

		@Override
		public synchronized Date deserialize(JsonElement jsonElement, java.lang.reflect.Type type, JsonDeserializationContext jsonDeserializationContext) {
			// getAsLong also parses a numeric string, so both 1000 and "1000" read back as the
			// same instant.
			return new Date(jsonElement.getAsLong());
		}
	}

	/**
	 * Reads booleans sent as numbers as well as true/false: 1 becomes true, 0 or 2 become false,
	 * and true stays true.
	 */
	public static class BooleanTypeAdapterForOldIphoneApp implements JsonDeserializer<Boolean> {
		@Override
		public Boolean deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			try {
				// Non-numeric text such as "true" makes getAsInt throw, which falls through to
				// getAsBoolean; a string "1" parses as an int and gives true.
				int code = json.getAsInt();
				return code == 1;
			} catch (Exception e) {
				return json.getAsBoolean();
			}
		}
	}

	public static final JsonDeserializer<ZonedDateTime> ZDT_DESERIALIZER = new ZdtSerializer();

	private static class ZdtSerializer implements JsonDeserializer<ZonedDateTime>, JsonSerializer<ZonedDateTime> {
		@Override
		public ZonedDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
			// An object or array throws IllegalStateException here, outside the try, so it isn't
			// wrapped in JsonParseException.
			JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
			try {
				// Text must be ISO zoned form with an offset and an optional bracketed zone id;
				// numbers are read as epoch milliseconds placed in the JVM default zone.
				if (jsonPrimitive.isString()) {
					return ZonedDateTime.parse(jsonPrimitive.getAsString(), DateTimeFormatter.ISO_ZONED_DATE_TIME);

				} else if (jsonPrimitive.isNumber()) {
					// Parse as instant of time, assume system default zone
					return ZonedDateTime.ofInstant(
						Instant.ofEpochMilli(jsonPrimitive.getAsLong()),
						ZoneId.systemDefault());
				}
			} catch (RuntimeException e) {
				throw new JsonParseException("Unable to parse ZonedDateTime " + jsonPrimitive, e);
			}

			// Reached by a boolean primitive, which is neither string nor number.
			throw new JsonParseException("Unable to parse ZonedDateTime" + jsonPrimitive);
		}

		@Override
		public JsonElement serialize(ZonedDateTime src, Type typeOfSrc, JsonSerializationContext context) {
			// Writes the ISO zoned form that the string branch above reads back.
			return (src == null) ? null : new JsonPrimitive(src.format(DateTimeFormatter.ISO_ZONED_DATE_TIME));
		}
	}

	public static final JsonDeserializer<LocalDate> LD_DESERIALIZER = new LocalDateSerializer();

	private static class LocalDateSerializer implements JsonDeserializer<LocalDate>, JsonSerializer<LocalDate> {
		@Override
		public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
			JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
			// The day for a millisecond value depends on the JVM default zone, so a value near
			// midnight UTC can land on a neighbouring day on another server.
			if (jsonPrimitive.isNumber()) {
				// Just the date as epoch time offset in epoch time, using system default zone
				return LocalDate.ofInstant(
					Instant.ofEpochMilli(jsonPrimitive.getAsLong()),
					ZoneId.systemDefault());
			}
			try {
				// ISO_LOCAL_DATE is yyyy-mm-dd date string
				return LocalDate.parse(jsonPrimitive.getAsString(), DateTimeFormatter.ISO_LOCAL_DATE);
			} catch (RuntimeException e) {
				// Text that isn't a four-digit-year date, or an impossible date, is wrapped with
				// the raw value in the message.
				throw new JsonParseException("Unable to parse LocalDate " + jsonPrimitive, e);
			}
		}

		@Override
		public JsonElement serialize(LocalDate src, Type typeOfSrc, JsonSerializationContext context) {
			// Writes yyyy-MM-dd text, so reading back takes the string branch rather than the
			// number branch.
			return (src == null) ? null : new JsonPrimitive(src.format(DateTimeFormatter.ISO_LOCAL_DATE));
		}
	}

	/**
	 * Declared after ZDT_DESERIALIZER and LD_DESERIALIZER because static fields initialize in
	 * order; moved above them, createGson would register null adapters.
	 */
	public static final Gson GSON = createGson();

	/**
	 * Round-trips today's LocalDate through GSON and prints the JSON and the result, with stderr
	 * markers showing how far it got.
	 */
	public static void main(String[] args) {
		System.err.println("1");
		LocalDate ld = LocalDate.now();
		System.out.println(ld);
		System.err.println("2");
		String s = GSON.toJson(ld);
		System.err.println("3");
		ld = GSON.fromJson(s, LocalDate.class);
		System.err.println("4");
		System.out.println(s);
		System.out.println(ld);
	}
}
