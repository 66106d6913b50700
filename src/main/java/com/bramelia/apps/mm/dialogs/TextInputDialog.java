/*
 * A one-field dialog that asks for a text. It is valid only while the field is not empty, focuses
 * the field once it is in a scene, and hides itself when done. The caller reads the result with
 * getText.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.dialogs.report.ReportDialogBase;

import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

public class TextInputDialog extends ReportDialogBase<Object> {

    private TextField textField;

    public TextInputDialog(String title, MainPane mainPane) {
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
        // textField exists here only because createGridPane ran in the block above.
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
        // One row, for the single text field.
        for (int i = 0; i < 1; i++) {
            RowConstraints row = new RowConstraints();
            row.setFillHeight(true);
            grid.getRowConstraints().add(row);
        }
        textField = createFieldTextField();
        textField.setPromptText(MedicalApp.i18n.translate("Enter_name"));
        grid.add(textField, 0, 0);
        return grid;
    }

    /**
     * Returns the field's current text. It is never empty once the dialog has been confirmed as
     * valid.
     */
    public String getText() {
        return textField.getText();
    }
}
