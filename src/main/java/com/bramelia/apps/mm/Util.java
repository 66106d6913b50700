package com.bramelia.apps.mm;

import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;

public class Util { // NO_UCD

   // |
   // | Private
   // |

   private static Boolean HasDeveloperFile = null;

   // |
   // | Public
   // |

   public static String getName(JsonTemplateForTrainingStatus.Severity severity) {
      // A null severity throws NullPointerException at the switch.
      switch (severity) {
         case Green:
            return MedicalApp.i18n.translate("AVAILABLE");
         case Orange:
            return MedicalApp.i18n.translate("MODIFIED");
         case Red:
            return MedicalApp.i18n.translate("UNAVAILABLE");
         default:
            return MedicalApp.i18n.translate("(Unknown_Severity)");
      }
   }

   public static String formatDateShort(LocalDate date) {
      // Null gives an empty string rather than an exception.
      if (date == null) return "";
      return getFormatterForShortDate().format(date);
   }

   /**
    * Returns the short date formatter; the system property 'short_df' may define its pattern.
    */
   public static DateTimeFormatter getFormatterForShortDate() {
      // The property is read on every call, so a change applies at once. An invalid pattern throws
      // IllegalArgumentException.
      String p = System.getProperty("short_df");
      if (p != null) return DateTimeFormatter.ofPattern(p);
      return DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
   }

   public static void tryToBrowse(String url) {
      try {
         // Any failure, including an unsupported desktop or a malformed URI, is only printed, and
         // the caller gets no signal.
         Desktop.getDesktop().browse(new URI(url));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns true if this is developer
    */
   public static Boolean isDeveloper() {
      // The file is checked once and the result is kept for the process lifetime. Adding or
      // removing the file later has no effect.
      if (HasDeveloperFile == null) {
         HasDeveloperFile = new File(System.getProperty("user.home"), "iamdeveloper.png").exists();
      }
      return HasDeveloperFile;
   }

   /**
    * Returns a date from a local date
    */
   public static Date fromLocalDate(LocalDate localDate) {
      // LocalTime.MIN is 00:00, so this is the start of the day in the system zone. If midnight
      // falls in a daylight-saving gap, the time moves forward by the gap.
      return Date.from(ZonedDateTime.of(localDate, LocalTime.MIN, ZoneId.systemDefault()).toInstant());
   }

   /**
    * Returns the zoned date from a local date
    */
   public static ZonedDateTime toZonedDate(LocalDate localDate) {
      // Gives the same start-of-day instant as fromLocalDate, kept as a ZonedDateTime.
      return ZonedDateTime.of(localDate.atTime(0, 0), ZoneId.systemDefault());
   }

   /**
    * Returns wether the passed patient has an avatar image.
    */
   public static boolean hasPhoto(JsonPatient patient) {
      return getPhotoURL(patient) != null;
   }

   /**
    * Returns the photo URL or null if has not.
    */
   public static String getPhotoURL(JsonPatient patient) {
      // A null patient throws here.
      String profileImageUrl = patient.getProfileImageUrl(false);
      if (profileImageUrl != null) {
         return profileImageUrl;
      }
      return null;
   }

}
