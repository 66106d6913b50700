/*
 * Gson-mapped patient record that also serves as an XpsChatReceiver. Image URLs go through
 * makeNiceForJavaFx, which percent-encodes the last path segment. For avatar URLs it also appends
 * a session id read from a system property. Equality and hashing use only id. Chat ordering puts
 * trainers before patients and patients before groups, and otherwise compares display names.
 */
package com.bramelia.comps.data.json;

import com.google.gson.annotations.SerializedName;
import com.bramelia.comps.data.XpsChatReceiver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class JsonPatient implements XpsChatReceiver
{
    @SerializedName("id")
    public Long id;
    @SerializedName("fn")
    public String firstName;
    @SerializedName("ln")
    public String lastName;
    @SerializedName("del")
    public boolean isDeleted;
    @SerializedName("xpsId")
    public Long xpsId;
    @SerializedName("institution")
    public Long institution;
    @SerializedName("thumb")
    public String profileImageThumbUrl;
    @SerializedName("img")
    public String profileImageUrl;
    @SerializedName("birthDay")
    public LocalDate birthDay;
    @SerializedName("ii")
    public String importantInformation;

    @Override
    public String toString()
    {
        return (firstName == null ? "?" : firstName) + " " + (lastName == null ? "?" : lastName);
    }
    
    public String getImportantInformation()
    {
        if (importantInformation == null)
        {
            return "";
        }
        // Flattens the text to one line: it trims, turns each LF into a space and drops CR, so "
        // a\r\nb " becomes "a\r b" and then "a b".
        return importantInformation.trim().replace("\n", " ").replace("\r", "");
    }
    public String getProfileImageUrl(boolean thumb)
    {
        try
        {
            return makeNiceForJavaFx(thumb ? profileImageThumbUrl : profileImageUrl);
        }
        catch (Exception e)
        {
            // Any failure while rewriting is printed and turned into null. A missing URL also
            // comes back as null.
            e.printStackTrace();
            return null;
        }
    }
    private static String makeNiceForJavaFx(String url)
    {
        if (url == null || url.isEmpty())
        {
            return url;
        }
        else
        {
            // Only the text after the last slash is encoded, so scheme, host and directories stay
            // as they are. A URL without a slash is returned unchanged.
            int index = url.lastIndexOf("/");
            if  (index == -1)
            {
                return url;
            }
            else
            {
                // URLEncoder turns spaces into +, and the three replaces restore +, = and ?, so a
                // query in the last segment survives. For example, "photo 1.png?v=2" becomes
                // "photo+1.png?v=2".
                url = url.substring(0, index) + 
                      "/" + 
                      URLEncoder.encode(url.substring(index + 1), StandardCharsets.UTF_8).replace("%2B", "+")
                                                                                         .replace("%3D", "=")
                                                                                         .replace("%3F", "?");
                // Avatar urls get the session id from the system properties appended.
                if (url.contains("teamsite.example/avatars/"))
                {
                    String sid = System.getProperty("xpssessionid");
                    if (sid != null)
                    {
                        // Uses & when the URL already has a query part, including one restored
                        // from %3F above. Otherwise it starts a query with ?.
                        if (url.contains("?"))
                        {
                            url = url + "&";
                        }
                        else
                        {
                            url = url + "?";
                        }
                        url = url + "sessionId=" + sid;
                    }
                }
                return url;
            }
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

        JsonPatient patient = (JsonPatient) o;

        // Only id is compared, and two patients with null ids are equal.
        return new EqualsBuilder().append(id, patient.id).isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37).append(id).toHashCode();
    }

    @Override
    public long getXpsId()
    {
        // Unboxes the Long field, so a null xpsId ends in a NullPointerException.
        return xpsId;
    }

    @Override
    public int compareTo(XpsChatReceiver o)
    {
        if (o instanceof JsonXpsGroupForTrainerChat)
        {
            return -1; // Patients come before groups
        }
        if (o instanceof JsonXpsTrainer)
        {
            return 1; // Trainers come before patients
        }
        // Any other receiver, including another patient, is ordered by toString with
        // String.compareTo. That comparison is case-sensitive, so "ann ?" sorts after "Bob ?".
        return this.toString().compareTo(o.toString());
    }
}
