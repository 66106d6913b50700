/*
 * Shows a positive count as a "+n" label, so 3 displays "+3". Zero, negative and null values hide
 * the label.
 */
package com.bramelia.apps.mm.dashboard;

import com.bramelia.apps.mm.controls.CustomTableViewSkin;
import com.bramelia.apps.mm.model.PlayerSummary;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;

/**
 * Cell implementation for the “counter” column in the {@link DashboardView}.
 * 
 */
public class CounterColumnCell extends CustomTableViewSkin.CustomTableCell<PlayerSummary, Integer> {

    private Label label = new Label();

    public CounterColumnCell() {
        getStyleClass().add("counter-column-cell");
        // The minimum width follows the preferred width, so the label is never squeezed into an
        // ellipsis.
        label.setMinWidth(Region.USE_PREF_SIZE);
        setGraphic(label);
        // Only the label graphic is displayed, never the cell's own text.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    public void update(PlayerSummary rowValue, Integer value) {
        if (value != null) {
            if (value.intValue() > 0) {
                label.setText("+" + value);
                label.setVisible(true);
            } else {
                label.setText("");
                label.setVisible(false);
            }
        } else {
            // A null value only hides the label; its text is left as it was.
            label.setVisible(false);
        }
    }
}
