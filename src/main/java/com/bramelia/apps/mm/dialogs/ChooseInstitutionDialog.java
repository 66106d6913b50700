/*
 * Lets the user pick one institution from a combo box that shows the dialog's own observable list,
 * which callers fill after construction. Continue, or Space in the combo box, runs the done
 * callback and then hides the dialog, and the caller reads the choice through
 * getSelectedInstitution. Each change to the list selects its first item again.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.comps.data.json.JsonInstitution;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class ChooseInstitutionDialog extends DialogBase {
    private ComboBox<JsonInstitution> institutionComboBox = new ComboBox<>();

    public ChooseInstitutionDialog(MainPane mainPane) {
        super(mainPane);
        this.getStyleClass().add("choose-institution-dialog");

        setTitle(MedicalApp.i18n.translate("Choose_Institution"));
        final Button button = new Button(MedicalApp.i18n.translate("Continue"));
        button.setFocusTraversable(false);
        // Done runs before the dialog hides, while the selection is still in place; an on-done
        // callback must be set before Continue is pressed.
        button.setOnAction(evt -> {
            getOnDone().run();
            mainPane.getDialogPane().hideDialog();
        });
        getButtonPaneChildren().add(button);



        // Field initialisers run before this body, so the list already exists even though it is
        // declared below. The box shows that same list, so items added later appear in it.
        institutionComboBox.setItems(getInstitutions());
        institutionComboBox.setMaxWidth(Double.MAX_VALUE);


        // Space works as Continue from the keyboard, since the button itself never takes focus.
        institutionComboBox.addEventHandler(KeyEvent.KEY_PRESSED, evt -> {
            if (evt.getCode().equals(KeyCode.SPACE)) button.fire();
        });
        institutionComboBox.sceneProperty().addListener(it -> {
            if (institutionComboBox.getScene() != null) institutionComboBox.requestFocus();
        });

        GridPane.setHgrow(institutionComboBox, Priority.ALWAYS);
        GridPane.setFillWidth(institutionComboBox, true);

        // Every change to the list selects index 0, so a freshly filled list starts with its first
        // institution chosen.
        getInstitutions().addListener((InvalidationListener) it -> institutionComboBox.getSelectionModel().select(0));

        getGridPane().add( institutionComboBox, 0, 0);
    }

    private final ObservableList<JsonInstitution> institutions = FXCollections.observableArrayList();

    public ObservableList<JsonInstitution> getInstitutions() {
        return institutions;
    }

    /**
     * Null while nothing is selected.
     */
    public JsonInstitution getSelectedInstitution() {
        return institutionComboBox.getSelectionModel().getSelectedItem();
    }

}
