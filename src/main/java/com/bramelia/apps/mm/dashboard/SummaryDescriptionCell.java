/*
 * A table cell that shows a summary description as an upper-cased title above its subtitle, both
 * in a VBox set as the only content.
 */
package com.bramelia.apps.mm.dashboard;

import com.bramelia.apps.mm.controls.CustomTableViewSkin;
import com.bramelia.apps.mm.model.PlayerSummary;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class SummaryDescriptionCell extends CustomTableViewSkin.CustomTableCell<PlayerSummary,
        PlayerSummary.SummaryDescription> {

    private Label titleLabel = new Label();
    private Label subtitleLabel = new Label();

    public SummaryDescriptionCell() {
        getStyleClass().add("summary-description-cell");
        titleLabel.getStyleClass().add("title-label");
        subtitleLabel.getStyleClass().add("subtitle-label");
        VBox box = new VBox(titleLabel, subtitleLabel);
        box.getStyleClass().add("vbox");
        setGraphic(box);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    /**
     * A null value leaves both labels unchanged. A non-null value needs a non-null title, because
     * the title is upper-cased.
     */
    @Override
    public void update(PlayerSummary playerSummary, PlayerSummary.SummaryDescription value) {
        if (value != null) {
            titleLabel.setText(value.getTitle().toUpperCase());
            subtitleLabel.setText(value.getSubtitle());
        }
    }
}
