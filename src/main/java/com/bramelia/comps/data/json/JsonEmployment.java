/*
 * Gson-mapped employment record with short JSON keys (del, inst, ru, img) linking an xpsId, an
 * institution and a real user. The nested Extra object carries the admin flag under the key admin.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;

public class JsonEmployment
{
    @SerializedName("id")
    public Long id;
    @SerializedName("del")
    public boolean isDeleted;
    @SerializedName("xpsId")
    public Long xpsId;
    @SerializedName("inst")
    public Long institution;
    @SerializedName("ru")
    public Long realUser;
    @SerializedName("extra")
    public Extra extra;
    @SerializedName("img")
    public String profileImageUrl;
    
    public static class Extra
    {
        @SerializedName("admin")
        public boolean isAdmin;
    }
}
