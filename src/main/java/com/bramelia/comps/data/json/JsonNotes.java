/*
 * Gson-mapped text note tied to a patient and a problem, storing its event time as a Date. As a
 * HealthCareEvent it converts that Date to a local date in the system time zone and sorts newest
 * first. When both sides are notes, ties are broken by firstSaved. Equality and hashing use only
 * id.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.MedicalConstants;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class JsonNotes implements HealthCareEvent
{
    @SerializedName("id")
    public Long id;
    @SerializedName("theText")
    public String theText;
    @SerializedName("patient")
    public Long patient;
    @SerializedName("problem")
    public Long problem;
    @SerializedName("registeredBy")
    public Long registeredBy;
    @SerializedName("editedBy")
    public Long lastEditedBy;
    @SerializedName("t")
    public Date theTime;
    @SerializedName("fs")
    public Date firstSaved;
    @SerializedName("ls")
    public Date lastSaved;

    @Override
    public LocalDate getTheTime()
    {
        // The day depends on the system time zone, so one Date can fall on different days on
        // different machines. For example, 23:30 UTC is already the next day at UTC+2.
        return theTime == null ? null : Instant.ofEpochMilli(theTime.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Override
    public Date getFirstSaved()
    {
        return firstSaved;
    }

    @Override
    public int compareTo(HealthCareEvent o)
    {
        // Negate it; high goes first, low goes second, and null goes at the end.
        int ret = -MedicalConstants.NULL_FIRST_COMPARATOR.compare(this.getTheTime(), o.getTheTime());
        // The tie-break runs only when o is also a JsonNotes, so a note and a problem on the same
        // day stay at 0. Negating puts the later firstSaved first and a null firstSaved last.
        if (ret == 0 && o instanceof JsonNotes)
        {
            ret = -MedicalConstants.NULL_FIRST_COMPARATOR.compare(this.firstSaved, ((JsonNotes)o).firstSaved);
        }
        return ret;
    }

    @Override
    public String toString()
    {
        return theTime + ": Notes";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        JsonNotes that = (JsonNotes) o;

        // Only id is compared, and two notes with null ids are equal because EqualsBuilder treats
        // two nulls as equal.
        return new EqualsBuilder().append(id, that.id).isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37).append(id).toHashCode();
    }
}
