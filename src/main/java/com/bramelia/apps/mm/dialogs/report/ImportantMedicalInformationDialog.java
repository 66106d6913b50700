/*
 * Shows one prompt-labelled text area inside the report frame of ReportDialogBase, loads it from
 * the patient's stored important information when setPatient is called, and hands the edited text
 * back through getText. The dialog's validity is bound to the area holding text, and the base
 * class uses that validity to enable its Done button.
 */
package com.bramelia.apps.mm.dialogs.report;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPatient;

import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

/**
 * Dialog for a patient's important medical information: one text area, filled with the stored
 * note; Done stays disabled while the area is empty.
 */
public class ImportantMedicalInformationDialog extends ReportDialogBase<JsonNotes> {

	private TextArea noteTextArea;

	public ImportantMedicalInformationDialog(MainPane mainPane) {
		super(mainPane);
		setTitle(MedicalApp.i18n.translate("Med_Info"));
		getStyleClass().add("report-notes-dialog");

		GridPane grid = getGridPane();
		ColumnConstraints columnConstraints = new ColumnConstraints();
		columnConstraints.setPercentWidth(100);
		columnConstraints.setFillWidth(true);
		getGridPane().getColumnConstraints().setAll(columnConstraints);

		grid.add(createGridPane(), 0, 0);
		// Bound here and not in createGridPane because noteTextArea only exists once
		// createGridPane has returned.
		validProperty().bind(noteTextArea.textProperty().isNotEmpty());
		// Waits until the area is attached to a scene, so the focus request lands when the dialog
		// is actually shown.
		noteTextArea.sceneProperty().addListener(it -> {
			if (noteTextArea.getScene() != null)
				noteTextArea.requestFocus();
		});
	}

	private GridPane createGridPane() {
		GridPane grid = new GridPane();
		grid.getStyleClass().add("inner-grid-pane");

		ColumnConstraints col = new ColumnConstraints();
		col.setPercentWidth(100);
		grid.getColumnConstraints().add(col);

		for (int i = 0; i < 2; i++) {
			RowConstraints row = new RowConstraints();
			row.setFillHeight(true);
			grid.getRowConstraints().add(row);
		}

		noteTextArea = createFieldTextArea();
		noteTextArea.setPromptText(MedicalApp.i18n.translate("Important_Medical_Information"));
		grid.add(noteTextArea, 0, 3);
		return grid;
	}

	@Override
	public void setPatient(JsonPatient patient) {
		super.setPatient(patient);
		// A missing note becomes an empty string and surrounding whitespace is trimmed, so a note
		// of only spaces loads as empty and leaves the dialog invalid.
		noteTextArea.setText(patient.importantInformation == null ? "" : patient.importantInformation.trim());
		// The caret goes after the last character so that typing appends to the existing note.
		noteTextArea.positionCaret(noteTextArea.getText().length());
	}

	public String getText() {
		return noteTextArea.getText();
	}

}
