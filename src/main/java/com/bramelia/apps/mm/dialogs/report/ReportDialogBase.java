/*
 * Frame shared by report dialogs: it owns the patient property and an entries list, a FooterPane
 * that mirrors both, and the Cancel and Done buttons. Subclasses add their fields to the grid and
 * bind validProperty. Done is enabled only while an onDone action is set and the dialog is valid,
 * and it runs that action only after the validator passes.
 */
package com.bramelia.apps.mm.dialogs.report;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.dialogs.DialogBase;
import com.bramelia.apps.mm.dialogs.FooterPane;
import com.bramelia.apps.mm.model.Entry;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonPatient;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.layout.Region;

public abstract class ReportDialogBase<T> extends DialogBase {

	protected final FooterPane	footerPane;
	protected final Button		cancelButton;
	protected final Button		doneButton;

	public ReportDialogBase(MainPane mainPane, MedicalConstants.ProblemType problemType) {
		super(mainPane);

		getStyleClass().add("report-dialog");

		footerPane = new FooterPane(mainPane, problemType, true);
		// Because the footer list is content-bound to entries, every change made through
		// getEntries() reaches this listener and marks the dialog dirty.
		footerPane.getEntries().addListener((InvalidationListener) it -> markDirty());
		footerPane.patientProperty().bind(patientProperty());
		Bindings.bindContent(footerPane.getEntries(), getEntries());

		cancelButton = new Button(MedicalApp.i18n.translate("CANCEL"));
		cancelButton.setMinWidth(Region.USE_PREF_SIZE);
		cancelButton.getStyleClass().add("gray");
		cancelButton.disableProperty().bind(onCancelProperty().isNull());
		cancelButton.setOnAction((evt) -> getOnCancel().run());
		cancelButton.setFocusTraversable(false);

		doneButton = new Button(MedicalApp.i18n.translate("DONE"));
		doneButton.setFocusTraversable(false);
		doneButton.setMinWidth(Region.USE_PREF_SIZE);
		doneButton.getStyleClass().add("green");
		// Subclasses control enabling through validProperty, e.g. by binding it to a required
		// field being non-empty.
		doneButton.disableProperty().bind(onDoneProperty().isNull().or(validProperty().not()));
		doneButton.setOnAction((evt) -> {
			// When validation fails with exactly one message, that message is shown; with several
			// or none, a generic prompt to fill in the required fields appears instead.
			if (validator.validate())
				getOnDone().run();
			else if (validator.getValidationResult().getMessages().size() == 1)
				mainPane.showError(validator.getValidationResult().getMessages().get(0).getText());
			else
				mainPane.showError((MedicalApp.i18n.translate("Please_fill_out_all_required_fields.")));
		});

		getButtonPaneChildren().setAll(cancelButton, doneButton);
	}

	public ReportDialogBase(MainPane mainPane) {
		// Without a problem type the footer is created with null.
		this(mainPane, null);
	}

	/**
	 * Owned by the dialog; the footer only mirrors it, so entries are changed here through
	 * getEntries().
	 */
	private final ObservableList<Entry> entries = FXCollections.observableArrayList();

	public ObservableList<Entry> getEntries() {
		return entries;
	}

	private final ObjectProperty<JsonPatient> patient = new SimpleObjectProperty<JsonPatient>(this, "patient");

	public JsonPatient getPatient() {
		return patient.get();
	}

	public ObjectProperty<JsonPatient> patientProperty() {
		return patient;
	}

	public void setPatient(JsonPatient patient) {
		this.patient.set(patient);
	}

}
