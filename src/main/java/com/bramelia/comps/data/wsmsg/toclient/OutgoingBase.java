/*
 * Base for messages sent to the client: the constructor stamps msgType with the concrete
 * subclass's fully qualified name, so every subclass carries its own type tag in its JSON.
 */
package com.bramelia.comps.data.wsmsg.toclient;

import com.google.gson.annotations.SerializedName;

public class OutgoingBase {
	@SerializedName("msgType")
	public final String msgType;


	//
	// Constructor
	//
	protected OutgoingBase() {
		msgType = getClass().getName();
	}
}
