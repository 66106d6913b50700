/*
 * Photo view for a patient that shows the patient's photo, or a placeholder label with the name's
 * initials when there is no photo. Setting a patient with a photo clears the name and binds the
 * photo to the ImageCache property for the profile URL. Setting a patient without one sets the
 * name to first and last name, unbinds the photo and clears it. The initials label is bound to the
 * name, so it follows every patient change.
 */
package com.bramelia.apps.mm.controls;

import com.bramelia.apps.mm.Util;
import com.bramelia.comps.data.json.JsonPatient;

import java.util.StringTokenizer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;

import org.apache.commons.lang3.StringUtils;

public class PatientPhotoView extends PhotoView {

    private final Label initialsLabel;

    public PatientPhotoView() {
        initialsLabel = new Label();
        initialsLabel.getStyleClass().add("initials-label");
        initialsLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            return getInitials(getName());
        }, nameProperty()));

        setFocusTraversable(false);
        setPlaceholder(initialsLabel);
        setEditable(false);

        // A null patient changes nothing, so the previous photo or initials stay shown.
        patient.addListener(it -> {
            JsonPatient patient = getPatient();

            if (patient != null) {
                if (Util.hasPhoto(patient)) {
                    setName("");
                    // Binding to the cached property shows the photo once the background load
                    // publishes it, and patients with the same URL share one property.
                    photoProperty().bind(ImageCache.instance.getImage(patient.getProfileImageUrl(true)));
                } else {
                    setName(patient.firstName + " " + patient.lastName);
                    // Unbinding must come first, because setting a bound JavaFX property throws.
                    photoProperty().unbind();
                    setPhoto(null);
                }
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

    private StringProperty name = new SimpleStringProperty(this, "name", "");

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    
    /**
     * Takes the first character of each space-separated token, e.g. "ab cd ef" gives "ace"; a null
     * or blank name gives "".
     */
    private String getInitials(String name) {
        if (StringUtils.isBlank(name)) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        StringTokenizer st = new StringTokenizer(name, " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.length() > 0)
                sb.append(token.charAt(0));
        }
        return sb.toString();
    }
}
