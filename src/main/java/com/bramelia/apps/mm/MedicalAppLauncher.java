/*
 * Forwards its arguments unchanged to MedicalApp.main; this class itself does not extend
 * Application.
 */
package com.bramelia.apps.mm;

public class MedicalAppLauncher {
    
    public static void main(String[] args) {
        MedicalApp.main(args);
    }
    
}
