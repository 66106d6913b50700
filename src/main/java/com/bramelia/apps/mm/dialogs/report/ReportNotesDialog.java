/*
 * Shows a dialog with one required text area for writing a note. The dialog is valid only while
 * the text is not empty, and the text area takes focus once it is shown. loadNotes fills the area
 * under the loading flag and places the caret at the end. getText returns what is currently typed.
 */
package com.bramelia.apps.mm.dialogs.report;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.model.Notes;
import com.bramelia.comps.data.json.JsonNotes;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

public class ReportNotesDialog extends ReportDialogBase<JsonNotes>{
    private TextArea noteTextArea;

    public ReportNotesDialog(MainPane mainPane) {
        super(mainPane);
        setTitle(MedicalApp.i18n.translate("Note"));
        getStyleClass().add("report-notes-dialog");

        GridPane grid = getGridPane();

        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setPercentWidth(100);
        columnConstraints.setFillWidth(true);

        getGridPane().getColumnConstraints().setAll(columnConstraints);

        GridPane innerGrid = createGridPane();
        grid.add(innerGrid, 0, 0);

        // Any non-empty text counts: a single space makes the dialog valid, and an empty text does
        // not.
        validProperty().bind(noteTextArea.textProperty().isNotEmpty());

        // Focus waits until the text area is part of a scene, because until then there is nothing
        // to focus.
        noteTextArea.sceneProperty().addListener(it -> {
            if (noteTextArea.getScene() != null) {
                noteTextArea.requestFocus();
            }
        });
    }

    private GridPane createGridPane() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("inner-grid-pane");

        ColumnConstraints col = new ColumnConstraints();
        col.setPercentWidth(100);

        grid.getColumnConstraints().add(col);

        for (int i= 0; i < 2; ++i) {
            RowConstraints row = new RowConstraints();
            row.setFillHeight(true);
            grid.getRowConstraints().add(row);
        }

        Label label = createFieldNameLabel(MedicalApp.i18n.translate("Note").toUpperCase() + " *");
        noteTextArea = createFieldTextArea();
        noteTextArea.setPromptText(MedicalApp.i18n.translate("Add_Description_..."));

        grid.add(label, 0, 2);
        grid.add(noteTextArea, 0, 3);

        return grid;
    }

    /**
     * For the text "abc" the caret goes to position 3, after the last character. The loading flag
     * is cleared even if setting the text fails.
     */
    public void loadNotes(Notes notes) {
        setLoading(true);
        try {
            noteTextArea.setText(notes.getText());
            noteTextArea.positionCaret(notes.getText().length());
        } finally {
            setLoading(false);
        }
    }

    public String getText() {
        return noteTextArea.getText();
    }
}
