/*
 * A label that shows a patient's photo as its graphic and the full name as its text. Setting the
 * patient property updates both through one listener, so callers only need to set the property.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.controls.PatientPhotoView;
import com.bramelia.comps.data.json.JsonPatient;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;

public class PatientField extends Label {

    private final PatientPhotoView patientPhotoView = new PatientPhotoView();

    public PatientField() {
        getStyleClass().add("patient-field");
        setGraphic(patientPhotoView);
        // An invalidation listener fires again only after its value has been read. getPatient()
        // inside the listener reads it each time, so every change is seen.
        patient.addListener(observable -> {
            JsonPatient patient = getPatient();
            patientPhotoView.setPatient(patient);
            // A null patient clears the photo and the text.
            if (patient != null) {
                // The first and last names are joined with one space.
                setText(patient.firstName + " " + patient.lastName);
            } else {
                setText(null);
            }
        });
    }

    private final ObjectProperty<JsonPatient> patient = new SimpleObjectProperty<>(this, "patient");

    public JsonPatient getPatient() {
        return patient.get();
    }

    public ObjectProperty<JsonPatient> patientProperty() {
        return patient;
    }

    public void setPatient(JsonPatient patient) {
        this.patient.set(patient);
    }
}
