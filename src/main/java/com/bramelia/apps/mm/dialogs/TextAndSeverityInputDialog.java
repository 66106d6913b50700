/*
 * A dialog that asks for a text and a severity picked from all values of the severity enum. The
 * combo box starts on the first constant, so only the text decides validity: the dialog is valid
 * while the text is not empty. The text field takes focus once the dialog is in a scene. Callers
 * read the results from getText and getSeverity after the done action has hidden the dialog.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.controls.SeverityListCell;
import com.bramelia.apps.mm.dialogs.report.ReportDialogBase;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

public class TextAndSeverityInputDialog extends ReportDialogBase<Object> {

    private TextField textField;
    private ComboBox<JsonTemplateForTrainingStatus.Severity> severityComboBox;

    public TextAndSeverityInputDialog(String title, MainPane mainPane) {
        super(mainPane);
        setTitle(title);
        getStyleClass().add("text-input-dialog");
        {
            GridPane grid = getGridPane();
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setPercentWidth(100);
            columnConstraints.setFillWidth(true);
            getGridPane().getColumnConstraints().setAll(columnConstraints);
            grid.add(createGridPane(), 0, 0);
        }
        // The severity never blocks validity, because a value is selected from the start.
        validProperty().bind(textField.textProperty().isNotEmpty());
        setOnDone(() -> mainPane.getDialogPane().hideDialog());
        sceneProperty().addListener(observable -> {
            if (getScene() != null) {
                textField.requestFocus();
            }
        });
    }

    private GridPane createGridPane() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("grid-pane");
        ColumnConstraints col = new ColumnConstraints();
        col.setPercentWidth(100);
        grid.getColumnConstraints().add(col);
        for (int i = 0; i < 2; i++) {
            RowConstraints row = new RowConstraints();
            row.setFillHeight(true);
            grid.getRowConstraints().add(row);
        }
        textField = createFieldTextField();
        textField.setPromptText(MedicalApp.i18n.translate("Enter_name"));
        // The choices are the enum's values in declaration order.
        severityComboBox = createFieldBox(JsonTemplateForTrainingStatus.Severity.values());
        // Preselecting index 0 keeps getSeverity from returning null before the user touches the
        // box.
        severityComboBox.getSelectionModel().select(0);
        // Using the same cell type for the button cell and the dropdown cells makes the closed box
        // show a severity the same way as the list.
        severityComboBox.setButtonCell(new SeverityListCell());
        severityComboBox.setCellFactory(view -> new SeverityListCell());
        grid.add(textField, 0, 0);
        grid.add(severityComboBox, 0, 1);
        return grid;
    }

    /**
     * Reads straight from the field. createGridPane must have run, which the constructor
     * guarantees.
     */
    public String getText() {
        return textField.getText();
    }

    public JsonTemplateForTrainingStatus.Severity getSeverity() {
        return severityComboBox.getValue();
    }
}
