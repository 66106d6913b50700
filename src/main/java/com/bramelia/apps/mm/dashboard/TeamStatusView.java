/*
 * Shows a row of three equal-width boxes (available, modified, unavailable), each with a
 * translated caption and a count of the player summaries whose status severity is Green, Orange or
 * Red. Callers fill the observable list returned by getPlayerSummaries. Any change to that list
 * recounts all three counters from the whole list, so the labels show "0" until the list first
 * changes.
 */
package com.bramelia.apps.mm.dashboard;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus.Severity;

import java.util.Locale;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TeamStatusView extends HBox {

    /**
     * Each counter label starts at "0", and only updateCounter rewrites it.
     */
    private Label greenCounter = new Label("0");
    private Label orangeCounter = new Label("0");
    private Label yellowCounter = new Label("0");
    private Label redCounter = new Label("0");

    public TeamStatusView() {
        getStyleClass().add("status-view");
        setFillHeight(true);

        // Individual blocks
        Label greenLabel = new Label(MedicalApp.i18n.translate("Available"));
        Label orangeLabel = new Label(MedicalApp.i18n.translate("Modified"));
        Label redLabel = new Label(MedicalApp.i18n.translate("Unavailable"));

        // The style class is the lowercased severity enum name, so Green gives "green", letting
        // the stylesheet colour captions and boxes by severity.
        greenLabel.getStyleClass().add(Severity.Green.name().toLowerCase());
        orangeLabel.getStyleClass().add(Severity.Orange.name().toLowerCase());
        redLabel.getStyleClass().add(Severity.Red.name().toLowerCase());

        greenCounter.getStyleClass().add("counter");
        orangeCounter.getStyleClass().add("counter");
        redCounter.getStyleClass().add("counter");
        yellowCounter.getStyleClass().add("counter");

        VBox availableBox = new VBox(greenLabel, greenCounter);
        VBox modifiedBox = new VBox(orangeLabel, orangeCounter);
        VBox unavailableBox = new VBox(redLabel, redCounter);

        // A preferred width of 1 together with Priority.ALWAYS below makes the three boxes share
        // the row's width equally instead of sizing to their text.
        availableBox.setPrefWidth(1);
        modifiedBox.setPrefWidth(1);
        unavailableBox.setPrefWidth(1);

        availableBox.getStyleClass().addAll("box", Severity.Green.name().toLowerCase(Locale.ROOT));
        modifiedBox.getStyleClass().addAll("box", Severity.Orange.name().toLowerCase(Locale.ROOT));
        unavailableBox.getStyleClass().addAll("box", Severity.Red.name().toLowerCase(Locale.ROOT));

        HBox.setHgrow(availableBox, Priority.ALWAYS);
        HBox.setHgrow(modifiedBox, Priority.ALWAYS);
        HBox.setHgrow(unavailableBox, Priority.ALWAYS);

        getChildren().setAll(availableBox, modifiedBox,
                unavailableBox);

        // An InvalidationListener fires on any add, remove or replace. The cast picks that
        // overload of addListener over the ListChangeListener one.
        getPlayerSummaries().addListener((InvalidationListener) it -> {
            updateCounter(greenCounter, Severity.Green);
            updateCounter(orangeCounter, Severity.Orange);
            updateCounter(redCounter, Severity.Red);
        });
    }

    /**
     * Counts, by a full scan, the summaries whose severity equals the given one: for statuses
     * Green, Red, Green the Green label becomes "2". Every summary needs a non-null status and
     * severity for the filter to run.
     */
    private void updateCounter(Label label, Severity severity) {
        label.setText(Long.toString(getPlayerSummaries().stream()
                .filter(playerSummary -> playerSummary.getStatus().severity.equals(severity))
                .count()));
    }

    /**
     * Declared after the constructor but, like every field initialiser, assigned before the
     * constructor body runs, so the listener added there attaches to this list.
     */
    private final ObservableList<PlayerSummary> playerSummaries = FXCollections.observableArrayList();

    public ObservableList<PlayerSummary> getPlayerSummaries() {
        return playerSummaries;
    }
}
