/*
 * Gson-mapped institution with an xpsServer string, an xpsId, a name and a deleted flag. toString
 * shows "?" when the name is missing.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;

public class JsonInstitution
{
    @SerializedName("id")
    public Long id;
    @SerializedName("xpsServer")
    public String xpsServer;
    @SerializedName("xpsId")
    public Long xpsId;
    
    @SerializedName("name")
    public String name;
    @SerializedName("isDeleted")
    public boolean isDeleted;
    
    @Override
    public String toString()
    {
        return name == null ? "?" : name;
    }
}
