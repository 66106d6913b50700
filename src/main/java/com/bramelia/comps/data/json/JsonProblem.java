/*
 * Gson-mapped illness or injury record for a patient. It holds classification ids,
 * return-to-training and resolution dates, an optional body chart and save timestamps. As a
 * HealthCareEvent it sorts newest first by its LocalDate, with nulls last and no tie-break.
 * toString prefers a non-empty cachedName, and equality and hashing use only id.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.MedicalConstants;

import java.time.LocalDate;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class JsonProblem implements HealthCareEvent
{
    @SerializedName("id")
    public Long id;
    @SerializedName("type")
    public MedicalConstants.ProblemType problemType;
    @SerializedName("patient")
    public Long patient;
    @SerializedName("editedBy")
    public Long lastEditedBy;
    @SerializedName("regBy")
    public Long registeredBy;
    @SerializedName("t")
    public LocalDate theTime;
    @SerializedName("pt")
    public Long problemTemplate;
    @SerializedName("ic")
    public Long illnessClassification;
    @SerializedName("inc")
    public Long injuryClassification;
    @SerializedName("it")
    public Long injuryType;
    @SerializedName("ia")
    public Long injuryActivity;
    @SerializedName("iac")
    public Long injuryAction;
    
    
    @SerializedName("pd")
    public String problemDescription;
    @SerializedName("rtt")
    public LocalDate returnToTraining;
    @SerializedName("ro")
    public Date resolvedOn;
    @SerializedName("ts")
    public Long trainingStatus;
    @SerializedName("cn")
    public String cachedName;
    
    @SerializedName("dc")
    public String dashboardComment;
    /**
     * Upper bound for dashboardComment length, kept as a non-final static field.
     */
    public static int DASHBOARD_COMMENT_MAX_LENGTH = 300;

    @SerializedName("bc")
    public JsonSelfReporting.XpsBodyChart bodyChart;
    
    @SerializedName("fs")
    public Date firstSaved;
    @SerializedName("ls")
    public Date lastSaved;
    
    /**
     * A problem counts as resolved exactly when resolvedOn is set; returnToTraining plays no part.
     */
    public boolean isResolved()
    {
        return resolvedOn != null;
    }
    
    @Override
    public LocalDate getTheTime()
    {
        return theTime;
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
        return -MedicalConstants.NULL_FIRST_COMPARATOR.compare(this.getTheTime(), o.getTheTime());
    }

    @Override
    public String toString()
    {
       // An empty cachedName is treated like null and falls back to theTime and problemType. For
       // example, an injury with no date gives "null: Injury".
       if (cachedName != null && cachedName.isEmpty() == false)
       {
           return cachedName;
       }
       else
       {
           return theTime + ": " + problemType;
       }
    }
    /**
     * Delegates to the body chart's fixColor when a chart is present; a problem without one is
     * left unchanged.
     */
    public void fixKnownIssues()
    {
        if (bodyChart != null)
        {
            bodyChart.fixColor();
        }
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

        JsonProblem problem = (JsonProblem) o;

        // Only id is compared, and two problems with null ids are equal.
        return new EqualsBuilder().append(id, problem.id).isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37).append(id).toHashCode();
    }
}
