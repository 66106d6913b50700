/*
 * Holds one patient's self-reported record as Gson-mapped fields and nested payload classes, and
 * sorts as a HealthCareEvent by its date. The data payload carries body charts and observations.
 * XpsData.addFrom merges an incoming payload into this one, matching charts by template and
 * observations by template id. fixKnownIssues walks from each chart down to its registrations and
 * clears placeholder colors. Equality and hashing use only id.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.util.MedicalUtils;

import java.awt.Color;
import java.time.LocalDate;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class JsonSelfReporting implements HealthCareEvent {

	@SerializedName("id")
	public Long id;

	@SerializedName("patient")
	public Long patient;

	@SerializedName("xpsTime")
	public LocalDate theTime;

	@SerializedName("lastSaved")
	public Date lastSaved;

	@SerializedName("firstSaved")
	public Date firstSaved;

	@SerializedName("readTime")
	public Date readTime;

	@SerializedName("data")
	public XpsData json;

	@SerializedName("readBy")
	public Long readBy;


	@Override
	public LocalDate getTheTime() {
		return theTime;
	}

	@Override
	public Date getFirstSaved() {
		return firstSaved;
	}

	@Override
	public int compareTo(HealthCareEvent other) {

		// Negating the shared comparator on theTime reverses its order, so a later date sorts
		// before an earlier one.
		return -MedicalConstants.NULL_FIRST_COMPARATOR.compare(theTime, other.getTheTime());
	}

	public boolean isRead() {
		// readBy and readTime are expected to be set together. A mismatch is only logged, and the
		// return below then reports the record as unread.
		if ((readBy == null) != (readTime == null)) {
			System.err.println("Very weird to have readBy=" + readBy + " and readTime=" + readTime + " in " + id);
		}
		return (readTime != null && readBy != null);
	}


	public static class XpsData {
		@SerializedName("bc")
		public XpsBodyChart[] bodyCharts = new XpsBodyChart[0];

		@SerializedName("obs")
		public XpsObservation[] info = new XpsObservation[0];

		public void addFrom(XpsData incoming) {
			if (incoming == null) {
				return;
			}
			if (incoming.bodyCharts != null) {
				for (XpsBodyChart theirs : incoming.bodyCharts) {
					boolean found = false;
					// A null bodyCharts array is walked as empty, so each incoming chart goes to
					// addToArray.
					for (XpsBodyChart mine : bodyCharts == null ? new XpsBodyChart[0] : bodyCharts) {
						// template is a primitive long, so == compares values. The loop does not
						// stop on a match, so every local chart with that template absorbs the
						// incoming one.
						if (mine.template == theirs.template) {
							mine.addFrom(theirs);
							found = true;
						}
					}
					if (!found) {
						bodyCharts = MedicalUtils.addToArray(bodyCharts, theirs);
					}
				}
			}
			if (incoming.info != null) {
				for (XpsObservation theirs : incoming.info) {
					int found = -1;
					// The found == -1 condition ends the search at the first observation with the
					// same template id.
					for (int i = 0; i < info.length && found == -1; i++) {
						if (info[i].xpsTemplateId == theirs.xpsTemplateId) {
							found = i;
						}
					}
					if (found == -1) {
						info = MedicalUtils.addToArray(info, theirs);
					} else {
						// The incoming observation replaces the match outright at the same index.
						// For example, an existing tid 5 with value "a" becomes the incoming tid 5
						// with value "b".
						info[found] = theirs;
					}
				}
			}
		}

		public void fixKnownIssues() {
			if (bodyCharts != null) {
				for (XpsBodyChart bc : bodyCharts) {
					if (bc != null) {
						bc.fixColor();
					}
				}
			}
		}
	}

	public static class XpsBodyChart {
		@SerializedName("t")
		public long template;

		@SerializedName("p")
		public XpsBodyPartRegistration[] registrations = new XpsBodyPartRegistration[0];

		/**
		 * Registrations are replaced by the incoming array reference rather than merged. A null
		 * incoming array keeps the current registrations.
		 */
		private void addFrom(XpsBodyChart theirs) {
			if (theirs.registrations == null) {
				return;
			}
			this.registrations = theirs.registrations;
		}

		/**
		 * Sample chart with one registration holding fixed text. template stays at its default of
		 * 0.
		 */
		public static XpsBodyChart createTest() {
			XpsBodyChart bc = new XpsBodyChart();
			bc.registrations = new XpsBodyPartRegistration[]{
					new XpsBodyPartRegistration()
			};
			bc.registrations[0].comment = "comment";
			bc.registrations[0]. description = "what";
			bc.registrations[0].partId = "pi1";
			return bc;
		}

		public void fixColor() {
			if (registrations != null) {
				for (XpsBodyPartRegistration next : registrations) {
					next.fixColor();
				}
			}
		}
	}

	public static class XpsBodyPartRegistration {
		@SerializedName("p")
		public String partId;

		@SerializedName("c")
		public Integer rgb;

		@SerializedName("d")
		public String description;

		@SerializedName("t")
		public String comment;

		/**
		 * getRGB includes a full alpha byte, so a stored rgb matches only when it carries that
		 * same opaque alpha.
		 */
		private static final int STUPID_OLD_EVIL_COLOR = Color.decode("#F5F6F8").getRGB();

		// Treats 0 and the legacy background color as "no color set"
		public void fixColor() {
			// rgb is an Integer, and comparing it with int values unboxes it, so this is a value
			// comparison.
			if (rgb != null && (rgb == 0 || rgb == STUPID_OLD_EVIL_COLOR)) {
				rgb = null;
			}
		}
	}

	public static class XpsObservation {
		@SerializedName("id")
		public long xpsId;

		@SerializedName("t")
		public String xpsTemplateName;

		@SerializedName("tid")
		public long xpsTemplateId;

		@SerializedName("v")
		public String xpsValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The exact-class check means an instance of a subclass never equals this class.
		if (o == null || getClass() != o.getClass()) return false;
		JsonSelfReporting that = (JsonSelfReporting) o;
		return new EqualsBuilder()
				.append(id, that.id)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Only id is hashed, which keeps this consistent with equals. Two records whose ids are
		// both null are equal and hash alike.
		return new HashCodeBuilder(17, 37)
				.append(id)
				.toHashCode();
	}
}
