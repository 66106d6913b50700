/*
 * Contract for types that convert to an object of type T for a given time zone, expose a settable
 * id and name a table.
 */
package com.bramelia.comps.data.json;

import java.time.ZoneId;

public interface MedicalJsonMaker<T> {

	T toJsonFriendlyObject(ZoneId zoneId);

	Long getId();

	void setId(Long id);

	String timetravelTable();
}
