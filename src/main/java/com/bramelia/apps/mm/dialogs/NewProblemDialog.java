/*
 * A dialog that asks for a problem's name and an optional diagnostic code. Both text fields are
 * bound both ways to the name and code string properties: values set before showing prefill the
 * fields, and the getters return what the user typed. The dialog is valid only while the name is
 * not empty, and done hides it. When the dialog is added to a scene, the name field takes focus
 * and its text is selected.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.dialogs.report.ReportDialogBase;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

public class NewProblemDialog extends ReportDialogBase<Object> {

    /**
     * Both fields are assigned inside createGridPane. The constructor must call that method before
     * it uses nameField to bind validity.
     */
    private TextField nameField;
    private TextField codeField;

    public NewProblemDialog(String title, MainPane mainPane) {
        super(mainPane);
        setTitle(title);
        getStyleClass().add("new-problem-dialog");
        {
            GridPane grid = getGridPane();
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setPercentWidth(100);
            columnConstraints.setFillWidth(true);
            getGridPane().getColumnConstraints().setAll(columnConstraints);
            grid.add(createGridPane(), 0, 0);
        }
        // Only the name is required. An empty code still leaves the dialog valid.
        validProperty().bind(nameField.textProperty().isNotEmpty());
        setOnDone(() -> mainPane.getDialogPane().hideDialog());
        // Focus can only be requested once the node is in a scene, so it waits for the scene to be
        // set rather than asking in the constructor.
        sceneProperty().addListener(observable -> {
            if (getScene() != null) {
                nameField.requestFocus();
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
        nameField = createFieldTextField();
        // Bidirectional binding copies the name property's current value into the field first, so
        // a name set earlier appears in the field.
        nameField.textProperty().bindBidirectional(nameProperty());
        nameField.setPromptText(MedicalApp.i18n.translate("Enter_name"));
        nameField.sceneProperty().addListener(observable -> {
            if (nameField.getScene() != null) {
                nameField.requestFocus();
                // Selecting the text lets typing replace a prefilled name instead of adding to it.
                nameField.selectAll();
            }
        });
        codeField = createFieldTextField();
        codeField.textProperty().bindBidirectional(codeProperty());
        codeField.setPromptText(MedicalApp.i18n.translate("Diagnostic_code"));
        grid.add(nameField, 0, 0);
        grid.add(codeField, 0, 1);
        return grid;
    }

    /**
     * Starts with no value until setName is called or the user types.
     */
    private final StringProperty name = new SimpleStringProperty(this, "name");

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    private final StringProperty code = new SimpleStringProperty(this, "code");

    public String getCode() {
        return code.get();
    }

    public StringProperty codeProperty() {
        return code;
    }

    public void setCode(String code) {
        this.code.set(code);
    }
}
