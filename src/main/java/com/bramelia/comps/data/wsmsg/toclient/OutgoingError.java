/*
 * Error message for the client carrying one text; main prints its JSON, which holds the inherited
 * msgType with this class's full name plus msg.
 */
package com.bramelia.comps.data.wsmsg.toclient;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.util.JsonUtils;

public class OutgoingError extends OutgoingBase {
	@SerializedName("msg")
	public String msg;

	//
	// Constructor
	//
	public OutgoingError(String m) {
		msg = m;
	}

	//
	// Test
	//
	public static void main(String[] args) {
		String s = JsonUtils.toJson(new OutgoingError("problem"));
		System.out.println(s);
	}
}
