package com.bramelia.apps.mm.controls;

/**
 * The round photo control with a placeholder that PatientPhotoView builds on.
 */
public class PhotoView extends com.dlsc.gemsfx.PhotoView {
}
