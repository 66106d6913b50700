/*
 * Shows the text of one note in a single-column dialog with a DONE button. Setting the notes
 * property updates the wrapping label through a listener, and DONE highlights that note in the
 * main pane before it hides the dialog.
 */
package com.bramelia.apps.mm.dialogs.view;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.comps.data.json.JsonNotes;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

public class ViewNotesDialog extends ViewDialogBase<JsonNotes> {
    private Label noteTextLabel;

    public ViewNotesDialog(MainPane mainPane) {
        super(mainPane);

        setTitle(MedicalApp.i18n.translate("Note"));

        getStyleClass().add("view-notes-dialog");

        GridPane grid = getGridPane();

        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setPercentWidth(100.0);
        columnConstraints.setFillWidth(true);

        getGridPane().getColumnConstraints().setAll(
                columnConstraints
        );

        RowConstraints rowConstraints = new RowConstraints();
        // A row minimum height of its preferred height keeps the row from shrinking below the
        // wrapped text.
        rowConstraints.setMinHeight(Region.USE_PREF_SIZE);

        getGridPane().getRowConstraints().setAll(
                rowConstraints
        );

        VBox box = new VBox();
        box.getStyleClass().add("view-notes-box");

        noteTextLabel = createFieldValueLabel();
        // Wrapping at a preferred width of 500, with the minimum height tied to the preferred
        // height, lets a long note grow downward instead of being cut off.
        noteTextLabel.setWrapText(true);
        noteTextLabel.setMinHeight(Region.USE_PREF_SIZE);
        noteTextLabel.getStyleClass().add("description");
        noteTextLabel.setPrefWidth(500);

        box.getChildren().add(noteTextLabel);

        grid.add(box, 0, 0);

        // A null note leaves the previous text in place, so getText then still returns it.
        notes.addListener(it -> {
            JsonNotes notes = getNotes();
            if (notes != null) {
                noteTextLabel.setText(notes.theText);
            }
        });

        Button closeButton = new Button(MedicalApp.i18n.translate("DONE"));
        closeButton.setFocusTraversable(false);
        closeButton.setMinWidth(Region.USE_PREF_SIZE);
        closeButton.getStyleClass().add("done-button");
        closeButton.setOnAction(evt -> {
            // Passes the note shown at closing, or null if none was ever set.
            mainPane.highlight(getNotes());
            mainPane.getDialogPane().hideDialog();
        });

        getButtonPaneChildren().add(closeButton);
    }

    public String getText() {
        return noteTextLabel.getText();
    }

    /**
     * Declared after the constructor, but field initializers run before the constructor body, so
     * the listener added there attaches to an existing property.
     */
    private final ObjectProperty<JsonNotes> notes = new SimpleObjectProperty<>(this, "notes");

    public JsonNotes getNotes() {
        return notes.get();
    }

    public ObjectProperty<JsonNotes> notesProperty() {
        return notes;
    }

    public void setNotes(JsonNotes notes) {
        this.notes.set(notes);
    }
}
