/*
 * Gson-mapped named group of patient ids with a hidden flag. containsAthlete builds a lookup set
 * lazily from the patients array. deephash sums per-group hashes to fingerprint an array of
 * groups.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class JsonGroup
{
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("patients")
    public Long[] patients;
    @SerializedName("hidden")
    public boolean hidden;
    
    /**
     * transient keeps this set out of Gson output. It is built on the first lookup and not rebuilt
     * if patients is replaced later.
     */
    private transient HashSet<Long> pats;
    
    @Override
    public String toString()
    {
        return name == null ? "?" : name;
    }
    /**
     * Summing makes the result independent of element order, so a reordered array hashes the same;
     * a null array gives 0, and elements must be non-null.
     */
    public static int deephash(JsonGroup[] groups)
    {
        if (groups == null)
        {
            return 0;
        }
        int ret = 0;
        for (JsonGroup g : groups)
        {
            ret += g.deephash();
        }
        return ret;
    }

    public int deephash()
    {
        // Example: id 5, null name and null patients give 5 + 0 + 0 = 5, since Arrays.hashCode of
        // null is 0.
        return Long.hashCode(id) + (name == null ? 0 : name.hashCode()) + Arrays.hashCode(patients);
    }

    public boolean containsAthlete(Long patient)
    {
        if (pats == null)
        {
            // A null patients array becomes an empty set. Lookups match boxed Longs by value.
            pats = new HashSet<>(patients == null ? Collections.EMPTY_LIST : Arrays.asList(patients));
        }
        return pats.contains(patient);
    }
}
