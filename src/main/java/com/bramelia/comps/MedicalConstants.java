/*
 * Shared constants and helpers: fixed policy links, millisecond unit sizes, a server flag, a
 * websocket size limit, the problem and preference enums, a cached check for a marker file, and a
 * comparator that orders nulls before other values. A static block runs at class load and checks
 * that PreferencesType keeps its expected ordinals and names. If they differ it prints to standard
 * error and does not stop loading.
 */
package com.bramelia.comps;

import java.io.File;
import java.util.Comparator;

public class MedicalConstants
{
    public static String URL_PP = "https://www.clinicapp.example/privacypolicy";
    public static String URL_TOS = "https://www.clinicapp.example/termsofservice";
    public final static int MS_IN_SEC = 1000;
    public final static int MS_IN_MIN = 60 * MS_IN_SEC;
    public final static int MS_IN_HOUR = 60 * MS_IN_MIN;
    /**
     * The product is computed in int and then widened: 24 × 3,600,000 = 86,400,000, well inside
     * int range, so it does not overflow.
     */
    public final static long MS_IN_DAY = 24 * MS_IN_HOUR;
    /**
     * Non-final and not initialised, so it reads false until other code sets it.
     */
    public static boolean IS_SERVER;
    /**
     * 16 × 1024 = 16,384 bytes.
     */
    public final static int MAXIMUM_BYTES_IN_WEBSOCKET_MESSAGE = 1024 * 16;
    
    
    public static enum ProblemType
    {
        Illness,
        Injury
    }
    
    // Other code relies on the order and names of these values; they are checked in the static block below.
    public static enum PreferencesType
    {
        General,
        IllnessCodeUsage,
        InjuryCodeUsage,
        NotifiedTrainers,
        HiddenTemplates
    }
    static
    {
        // Each check only prints a warning and the class still loads. The ordinals matter because
        // JsonPreferences.calculateId adds them into ids.
        if (PreferencesType.General.ordinal() != 0 || PreferencesType.General.name().equals("General") == false)
        {
            System.err.println("NO, Robin relies on this order and name: PreferencesType.General");
        }
        if (PreferencesType.IllnessCodeUsage.ordinal() != 1 || PreferencesType.IllnessCodeUsage.name().equals("IllnessCodeUsage") == false)
        {
            System.err.println("NO, NO, Robin relies on this order and name: PreferencesType.IllnessCodeUsage");
        }
        if (PreferencesType.InjuryCodeUsage.ordinal() != 2 || PreferencesType.InjuryCodeUsage.name().equals("InjuryCodeUsage") == false)
        {
            System.err.println("NO NO NO, Robin relies on this order and name: PreferencesType.InjuryCodeUsage");
        }
        if (PreferencesType.NotifiedTrainers.ordinal() != 3 || PreferencesType.NotifiedTrainers.name().equals("NotifiedTrainers") == false)
        {
            System.err.println("NO NO NO, Robin relies on this order and name: PreferencesType.NotifiedTrainers");
        }
        if (PreferencesType.HiddenTemplates.ordinal() != 4 || PreferencesType.HiddenTemplates.name().equals("HiddenTemplates") == false)
        {
            System.err.println("NO NO NO, Robin relies on this order and name: PreferencesType.HiddenTemplates");
        }
    }
    
    public static boolean isVladsComputer()
    {
        // The file check runs on the first call only. The Boolean stays cached while the class is
        // loaded, so creating or deleting the file afterwards changes nothing.
        if (VLADS_COMPUTER == null)
        {
            VLADS_COMPUTER = new File("c:\\source\\isdevcomputer.txt").exists();
        }
        return VLADS_COMPUTER;
    }
    private static Boolean VLADS_COMPUTER;
    
    // Sorts null values before all others.
    public final static Comparator<Comparable> NULL_FIRST_COMPARATOR = new Comparator<Comparable>()
    {

        @Override
        @SuppressWarnings("unchecked")
        public int compare(Comparable o1, Comparable o2)
        {
            if (o1 == null && o2 == null)
            {
                return 0;
            }
            else if (o1 == null)
            {
                return -1;
            }
            else if (o2 == null)
            {
                return 1;
            }
            else
            {
                // Both values reach here non-null and are compared with o1's own compareTo,
                // unchecked, so they must be mutually comparable types.
                return o1.compareTo(o2);
            }
        }
    };
}
