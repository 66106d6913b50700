/*
 * Chat receiver for a trainer group, identified by id. It sorts after trainers and patients, and
 * by locale-aware name among other receivers.
 */
package com.bramelia.comps.data.json;

import com.bramelia.comps.data.XpsChatReceiver;

import java.text.Collator;

public class JsonXpsGroupForTrainerChat implements XpsChatReceiver {

	public long id;
	public String name;

	@Override
	public String toString() {
		return name;
	}

	@Override
	public long getXpsId() {
		return id;
	}

	@Override
	public int compareTo(XpsChatReceiver o) {
		// Trainers and patients always sort before a group. Other receivers are ordered by the
		// default-locale Collator on their display text.
		if (o instanceof JsonXpsTrainer || o instanceof JsonPatient) {
			return 1;
		}
		return Collator.getInstance().compare(toString(), o.toString());
	}
}
