/*
 * Builds the filter bar above the event log: an athlete picker backed by the main pane's player
 * summaries, an event type picker over every EventLogType value, and a button that clears both.
 * One shared listener watches both pickers, the player summary list and the selected group, and on
 * any change asks LogView for a fresh first page through refreshView, which adds the currently
 * selected group. The constructor ends by running that same refresh once, so building the header
 * also starts the view's initial load.
 */
package com.bramelia.apps.mm.log;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.controls.MedicalUIFactory;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.comps.data.json.JsonGroup;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.servermsg.SrGetEventLog;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

public class LogHeaderView extends HBox {

    private final LogView logView;
    private final MainPane mainPane;

    public LogHeaderView(LogView logView, MainPane mainPane) {
        this.logView = logView;
        this.mainPane = mainPane;
        getStyleClass().add("log-header-view");

        Label filterLabel = new Label(MedicalApp.i18n.translate("FILTERS"));

        ComboBox<PlayerSummary> athleteComboBox = MedicalUIFactory.newComboBox();
        athleteComboBox.setPromptText(MedicalApp.i18n.translate("ATHLETE"));
        athleteComboBox.setItems(mainPane.getPlayerSummaries());
        athleteComboBox.setButtonCell(createPromptingCell(athleteComboBox));
        athleteComboBox.setConverter(new StringConverter<PlayerSummary>() {
            @Override
            public String toString(PlayerSummary playerSummary) {
                if(playerSummary!=null)
                    return playerSummary.getName();
                else
                    return "ATHLETE";
            }

            @Override
            public PlayerSummary fromString(String s) {
                return null;
            }
        });

        ComboBox<SrGetEventLog.EventLogType> typeComboBox = MedicalUIFactory.newComboBox();
        typeComboBox.getItems().setAll(SrGetEventLog.EventLogType.values());
        typeComboBox.setPromptText(MedicalApp.i18n.translate("EVENT_TYPE"));
        typeComboBox.setButtonCell(createPromptingCell(typeComboBox));
        typeComboBox.setConverter(new StringConverter<SrGetEventLog.EventLogType>() {
            @Override public String toString(SrGetEventLog.EventLogType entryType) {
                return MedicalApp.i18n.translate(entryType);
            }

            @Override public SrGetEventLog.EventLogType fromString(String s) {
                return null; 
            }
        });

        // Reads both pickers when it fires rather than using the event, so whichever source
        // changed, the load uses the current pair; a picked athlete maps to its patient, no
        // athlete to null.
        final InvalidationListener refreshListener = it ->
                refreshView(athleteComboBox.getValue() != null ? athleteComboBox.getValue().getPatient() : null, typeComboBox.getValue());

        athleteComboBox.valueProperty().addListener(refreshListener);
        typeComboBox.valueProperty().addListener(refreshListener);
        // The summary list and the group also trigger a reload, since LogView skips the server
        // call while the list is empty and uses the group as a filter.
        mainPane.getPlayerSummaries().addListener(refreshListener);
        mainPane.selectedGroupProperty().addListener(refreshListener);

        Button clearButton = new Button(MedicalApp.i18n.translate("CLEAR_FILTERS"));
        clearButton.setFocusTraversable(false);
        clearButton.getStyleClass().add("light-button");
        clearButton.getStyleClass().add("light");
        // Each setValue fires refreshListener only when the value really changes, so clearing both
        // filters can start two first-page loads; LogView's load counter then drops the reply of
        // the first.
        clearButton.setOnAction(evt -> {
            athleteComboBox.setValue(null);
            typeComboBox.setValue(null);
            typeComboBox.setPromptText(MedicalApp.i18n.translate("EVENT_TYPE"));
            athleteComboBox.setPromptText(MedicalApp.i18n.translate("ATHLETE"));
        });

        getChildren().setAll(filterLabel, athleteComboBox, typeComboBox, clearButton);

        refreshView(athleteComboBox.getValue() != null ? athleteComboBox.getValue().getPatient() : null, typeComboBox.getValue());
    }

    /**
     * Builds the closed-box cell: a real item is shown through the box's converter, while a null
     * or empty item only gets the "prompting" style class. The class is removed on every update
     * before possibly being added, so it never appears twice and goes away once a value is picked.
     */
    private <T> ListCell<T> createPromptingCell(ComboBox<T> box) {
        return new ListCell<T>() {
            @Override protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().remove("prompting");
                if (item != null && !empty) {
                    setText(box.getConverter().toString(item));
                } else {
                    getStyleClass().add("prompting");
                }
            }
        };
    }

    /**
     * Always asks for a first page (clearTable true); with no athlete and no selected group,
     * LogView returns without a server call.
     */
    private void refreshView(JsonPatient patient, SrGetEventLog.EventLogType type) {
        JsonGroup selectedGroup = mainPane.getSelectedGroup();
        logView.loadLog(selectedGroup, patient, type, true);
    }
}
