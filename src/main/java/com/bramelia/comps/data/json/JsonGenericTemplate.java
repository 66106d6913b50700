/*
 * Gson-mapped template whose display name depends on whether an institution is set. Equality and
 * hashing use only id. Ordering sorts by displayed text with the default-locale Collator, so two
 * templates can compare as 0 yet be unequal.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.util.MedicalUtils;

import java.text.Collator;
import java.util.Objects;

public class JsonGenericTemplate implements Comparable<JsonGenericTemplate>
{
    @SerializedName("id")
    public Long id;
    @SerializedName("ins")
    public Long institution;
    @SerializedName("name")
    public String name;
    @SerializedName("cb")
    public Long changedBy;
    @SerializedName("rb")
    public Long registeredBy;
    @SerializedName("del")
    public boolean isDeleted;
    public JsonGenericTemplate()
    {
    }
    public JsonGenericTemplate(String name)
    {
        this.name = name;
    }
    @Override
    public String toString()
    {
        // Templates without an institution are the general ones, so their names get translated.
        if (institution == null)
        {
            return MedicalUtils.translate(name);
        }
        // A null name shows as the text "null" here.
        return String.valueOf(name);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Two templates with null ids count as equal, since Objects.equals treats two nulls as
        // equal.
        return (obj instanceof JsonGenericTemplate) && Objects.equals(this.id, ((JsonGenericTemplate)obj).id);
    }
    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }

    @Override
    public int compareTo(JsonGenericTemplate o)
    {
        // String.valueOf turns a null argument into the text "null", so comparing with null sorts
        // by that text instead of throwing.
        return Collator.getInstance().compare(String.valueOf(this), String.valueOf(o));
    }
    
    /**
     * Returns the display text, so a general template gives its translated name, not the raw
     * field.
     */
    public String getName()
    {
        return this.toString();
    }
}
