/*
 * Renders the athlete column of the event log table: a small dot that is visible only while the
 * row's entry is unread, followed by the patient's text and photo, all placed once in an HBox that
 * stays as the cell's graphic.
 */
package com.bramelia.apps.mm.log;

import com.bramelia.apps.mm.controls.CustomTableViewSkin;
import com.bramelia.apps.mm.controls.PatientPhotoView;
import com.bramelia.apps.mm.model.LogEntry;
import com.bramelia.comps.data.json.JsonPatient;

import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;

public class AthleteLogEntryTableCell extends CustomTableViewSkin.CustomTableCell<LogEntry, JsonPatient> {
    private final Circle dot;
    private PatientPhotoView photoView = new PatientPhotoView();

    public AthleteLogEntryTableCell() {
        getStyleClass().add("athlete-cell");
        dot = new Circle();
        dot.setRadius(3.5);
        dot.getStyleClass().add("dot");
        HBox box = new HBox(dot, photoView);
        box.getStyleClass().add("box");
        setGraphic(box);
    }

    @Override
    public void update(LogEntry entry, JsonPatient patient) {
        // LogView's getPatient yields null when no player summary has the event's patient id, so
        // such rows skip this update.
        if (patient != null) {
            dot.setVisible(entry.isUnread());
            setText(patient.toString());
            photoView.setPatient(patient);
        }
    }
}
