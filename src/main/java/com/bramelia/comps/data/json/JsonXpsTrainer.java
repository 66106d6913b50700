/*
 * Chat receiver for a trainer. It displays the first and last name, sorts ahead of groups and
 * patients, and among other receivers sorts by locale-aware name.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.XpsChatReceiver;

import java.text.Collator;

public class JsonXpsTrainer implements XpsChatReceiver {

	@SerializedName("xpsId")
	public long xpsId;

	@SerializedName("mmId")
	public Long mmEmploymentId;

	@SerializedName("firstName")
	public String firstName;

	@SerializedName("lastName")
	public String lastName;

	@Override
	public String toString() {
		// Each null name part appears as the text "null", for example "null Smith".
		return firstName + " " + lastName;
	}

	@Override
	public long getXpsId() {
		return xpsId;
	}

	@Override
	public int compareTo(XpsChatReceiver o) {
		// Groups and patients always sort after a trainer. Any other receiver, including another
		// trainer, is ordered by the default-locale Collator on the display name.
		if (o instanceof JsonXpsGroupForTrainerChat) {
			return -1;
		}
		if (o instanceof JsonPatient) {
			return -1;
		}
		return Collator.getInstance().compare(toString(), o.toString());
	}
}
