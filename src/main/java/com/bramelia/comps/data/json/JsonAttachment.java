/*
 * Gson-mapped attachment metadata: id, name, MIME type, save time and saver, plus problem and
 * treatment references. Each JSON key matches its field name.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class JsonAttachment
{
    @SerializedName("id")
    public Long id;
    @SerializedName("name")
    public String name;
    @SerializedName("mime")
    public String mime;
    @SerializedName("saved")
    public Date saved;
    @SerializedName("savedBy")
    public Long savedBy;
    @SerializedName("problem")
    public Long problem;
    @SerializedName("treatment")
    public Long treatment;
}
