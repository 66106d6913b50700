/*
 * List cell that shows a training status as a status dot on the left, followed by the status's
 * toString text.
 */
package com.bramelia.apps.mm.controls;

import com.bramelia.apps.mm.StatusDotView;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;

public class TrainingStatusListCell extends ListCell<JsonTemplateForTrainingStatus> {

    private final StatusDotView dotView = new StatusDotView();

    public TrainingStatusListCell() {
        super();
        getStyleClass().add("training-status-list-cell");
        setContentDisplay(ContentDisplay.LEFT);

    }

    @Override protected void updateItem(JsonTemplateForTrainingStatus status, boolean empty) {
        super.updateItem(status, empty);

        if (!empty && status != null) {

            // One dot view per cell is reused and only has its status swapped. Empty rows drop
            // both the graphic and the text, so a reused cell shows nothing left over from an
            // earlier item.
            setGraphic(dotView);
            dotView.setStatus(status);
            setText(status.toString());

        } else {
            setGraphic(null);
            setText(null);
        }
    }
}
