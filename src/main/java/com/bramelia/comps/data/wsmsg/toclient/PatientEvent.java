/*
 * Client event naming a patient by numeric id, tagged through the inherited msgType.
 */
package com.bramelia.comps.data.wsmsg.toclient;

import com.google.gson.annotations.SerializedName;

public class PatientEvent extends OutgoingBase {
	public PatientEvent() {
	}


	@SerializedName("patient")
	public long patient;
}
