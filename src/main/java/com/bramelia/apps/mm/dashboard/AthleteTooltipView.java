/*
 * Builds the tooltip content that lists a player summary's problem entries. The static factory is
 * the only way to create one, and it returns null when there is nothing to show. The private
 * constructor defers building the labels until the view has a scene. It then adds a title, a
 * problem label and an optional description for each entry, with separators between entries.
 */
package com.bramelia.apps.mm.dashboard;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.model.PlayerSummary;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class AthleteTooltipView extends VBox {

    /**
     * Returns null for a null summary or for one without problem entries, so callers get no
     * tooltip in those cases.
     */
    public static AthleteTooltipView create(PlayerSummary playerSummary) {
        if (playerSummary != null && playerSummary.hasProblemEntries()) {
            return new AthleteTooltipView(playerSummary);
        } else {
            return null;
        }
    }

    private AthleteTooltipView(PlayerSummary playerSummary) {
        // The work runs in a scene listener, so the style class, stylesheet and children are added
        // only when the view is attached to a scene.
        sceneProperty().addListener(it -> {
            if (getScene() != null) {
                getStyleClass().add("athlete-tooltip-view");
                getStylesheets().add(MedicalApp.class.getResource("styles.css").toExternalForm());

                PlayerSummary.ProblemEntry[] problemEntries = playerSummary.getAllProblemEntries();
                for (int i = 0; i < problemEntries.length; i++) {
                    PlayerSummary.ProblemEntry problemEntry = problemEntries[i];
                    // A failing entry is printed and skipped, so the remaining entries still show.
                    try {
                        addProblem(problemEntry, i == problemEntries.length - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void addProblem(PlayerSummary.ProblemEntry problem, boolean last) {
        Label statusLabel = new Label(problem.getTitle());
        // The severity's enum name, lowercased, becomes a second style class, so the stylesheet
        // can style the title per severity.
        statusLabel.getStyleClass().addAll("status-label", problem.getSeverity().name().toLowerCase());
        Label typeLabel = new Label(problem.getProblem());
        typeLabel.getStyleClass().add("type-label");
        Label descriptionLabel = new Label(problem.getDescription());
        descriptionLabel.getStyleClass().add("description-label");
        descriptionLabel.setWrapText(true);
        descriptionLabel.setMaxWidth(530);
        descriptionLabel.setMinHeight(Region.USE_PREF_SIZE);
        getChildren().addAll(statusLabel, typeLabel);
        if (!descriptionLabel.getText().isEmpty()) {
            getChildren().add(descriptionLabel);
        }
        // Separators sit only between entries: three entries give two separators.
        if (!last) {
            Region separator = new Region();
            VBox.setMargin(separator, new Insets(15, 0, 15, 0));
            separator.getStyleClass().add("separator");
            getChildren().add(separator);
        }
    }

}
