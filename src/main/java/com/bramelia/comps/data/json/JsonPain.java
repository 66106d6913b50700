/*
 * Gson-mapped pain level for a problem, with single-letter JSON keys and a ZonedDateTime
 * timestamp. Sorting is oldest first with null times first, the opposite of the newest-first
 * HealthCareEvent types. main is a round-trip check through JsonUtils.jsonCopy.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.util.JsonUtils;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Objects;

public class JsonPain implements Comparable<JsonPain>
{
    @SerializedName("i")
    public Long id;
    @SerializedName("r")
    public Long registeredBy;
    @SerializedName("c")
    public Long lastEditedBy;
    @SerializedName("l")
    public double painLevel;
    @SerializedName("t")
    public ZonedDateTime theTime;
    @SerializedName("p")
    public Long problem;
    @SerializedName("fs")
    public Date firstSaved;
    @SerializedName("ls")
    public Date lastSaved;
    
    @Override
    public int compareTo(JsonPain o)
    {
        // Objects.compare returns 0 at once for the same reference or two nulls. Otherwise
        // ZonedDateTime.compareTo orders by instant first.
        return Objects.compare(theTime, o.theTime, MedicalConstants.NULL_FIRST_COMPARATOR);
    }
    
    @Override
    public String toString()
    {
        return theTime + ": " + painLevel;
    }
    
    public static void main(String[] args) throws Exception
    {
        JsonPain p = new JsonPain();
        p.theTime = ZonedDateTime.now();
        JsonPain p2 = JsonUtils.<JsonPain>jsonCopy(p);
        // ZonedDateTime.equals also requires the same offset and zone, so this passes only if the
        // copy keeps the zone, not just the instant.
        if (p.theTime.equals(p2.theTime) == false)
        {
            throw new Exception();
        }
    }
    public ZonedDateTime getTheTime() {
        return theTime;
    }
}
