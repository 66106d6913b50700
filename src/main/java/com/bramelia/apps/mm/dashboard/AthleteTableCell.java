/*
 * Renders the athlete column of the dashboard table. Each cell shows the patient's string form as
 * text beside a photo view, and update points that view at the same patient.
 */
package com.bramelia.apps.mm.dashboard;

import com.bramelia.apps.mm.controls.CustomTableViewSkin;
import com.bramelia.apps.mm.controls.PatientPhotoView;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.comps.data.json.JsonPatient;

/**
 * A table cell with default rendering for the athlete column in the dashboard.
 *
 */
public class AthleteTableCell extends CustomTableViewSkin.CustomTableCell<PlayerSummary, JsonPatient> {

    /**
     * One photo view per cell, set as the graphic once and reused on every update.
     */
    private PatientPhotoView photoView = new PatientPhotoView();

    /**
     * Default constructor.
     */
    public AthleteTableCell() {
        getStyleClass().add("athlete-cell");
        setGraphic(photoView);
    }

    @Override
    public void update(PlayerSummary summary, JsonPatient patient) {
        setText(patient.toString());
        photoView.setPatient(patient);
    }
}
