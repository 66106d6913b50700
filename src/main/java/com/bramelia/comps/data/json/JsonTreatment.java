/*
 * Records one treatment for a patient, linked to a problem and a treatment type by id, with editor
 * ids and save times. As a HealthCareEvent it sorts by theTime in reverse of the shared null-first
 * comparator. Equality and hashing use only id.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.MedicalConstants;

import java.time.LocalDate;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class JsonTreatment implements HealthCareEvent {

	@SerializedName("id")
	public Long id;

	@SerializedName("patient")
	public Long patient;

	@SerializedName("problem")
	public Long problem;

	@SerializedName("lastEditedBy")
	public Long lastEditedBy;

	@SerializedName("registeredBy")
	public Long registeredBy;

	@SerializedName("tt")
	public Long treatmentType;

	@SerializedName("tw")
	public String treatmentDescription;

	@SerializedName("theTime")
	public LocalDate theTime;

	@SerializedName("fs")
	public Date firstSaved;

	@SerializedName("ls")
	public Date lastSaved;

	@Override
	public LocalDate getTheTime() {
		return theTime;
	}

	@Override
	public Date getFirstSaved() {
		return firstSaved;
	}

	@Override
	public int compareTo(HealthCareEvent o) {
		// The negation reverses the comparator, so a later theTime sorts ahead of an earlier one.
		return -MedicalConstants.NULL_FIRST_COMPARATOR.compare(theTime, o.getTheTime());
    }

	@Override
	public String toString() {
		// A null theTime prints as "null: Treatment".
		return theTime + ": Treatment";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Exact-class matching means a subclass instance is never equal. Two treatments with the
		// same id are equal whatever their other fields.
		if (o == null || getClass() != o.getClass()) return false;
		JsonTreatment that = (JsonTreatment) o;
		return new EqualsBuilder()
				.append(id, that.id)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Hashing only id keeps this consistent with equals. Two treatments with null ids collide.
		return new HashCodeBuilder(17, 37)
				.append(id)
				.toHashCode();
	}
}
