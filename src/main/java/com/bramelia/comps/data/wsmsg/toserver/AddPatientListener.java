/*
 * Message class with no fields, so an instance carries no data beyond its type.
 */
package com.bramelia.comps.data.wsmsg.toserver;

public class AddPatientListener {
	//
	// Constructor
	//
	public AddPatientListener() {
	}
}
