/*
 * Gson-mapped preference record holding a JSON string of one PreferencesType for an institution, a
 * real user, or both. calculateId derives the id from these fields, which is why PreferencesType
 * ordinals must stay fixed.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.MedicalConstants;

import java.util.Date;

public class JsonPreferences
{
    @SerializedName("id")
    public Long id;
    @SerializedName("theJson")
    public String theJson;
    @SerializedName("theType")
    public MedicalConstants.PreferencesType theType;
    @SerializedName("saved")
    public Date saved;
    @SerializedName("institution")
    public Long institution;
    @SerializedName("realUser")
    public Long realUser;
    @SerializedName("savedBy")
    public Long savedBy;
    
    /**
     * theType must be set before calling. Example: IllnessCodeUsage (ordinal 1) with institution
     * 100 and no realUser gives 1 + 1 + 100 = 102.
     */
    public void calculateId()
    {
        if (institution == null && realUser == null)
        {
            // At least one owner is required for an id.
            throw new RuntimeException("institution == null && realUser == null");
        }
        long i = 1 + theType.ordinal();// Offset the ordinal by one so the type part is never 0
        if (institution != null)
        {
            i += institution;
        }
        if (realUser != null)
        {
            i += realUser;
        }
        this.id = i;
    }

}
