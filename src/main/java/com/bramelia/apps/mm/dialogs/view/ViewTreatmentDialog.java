/*
 * Read-only dialog for one treatment, with a footer whose entries are saved when the dialog
 * closes. Setting the treatment fills the date and description at once. It then looks up the
 * treatment type, the registering user and the linked problem inside ServerCall.call, and posts
 * each name to the FX thread. The footer is created inside createGridPane, so that call must come
 * before the footer layout settings in the constructor.
 */
package com.bramelia.apps.mm.dialogs.view;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.Util;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.FooterPane;
import com.bramelia.apps.mm.model.Entry;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;
import com.bramelia.comps.data.json.JsonTreatment;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;

public class ViewTreatmentDialog extends ViewDialogBase<JsonTemplateForInjury> {
	private Label dateOfTreatmentLabel;
	private Text descriptionLabel;
	private Label treatmentTypeLabel;
	private Label problemLabel;
	private Label patientLabel;
	private Label reportedByField;
	private FooterPane footerPane;

	public ViewTreatmentDialog(MainPane mainPane) {
		super(mainPane);

		setTitle(MedicalApp.i18n.translate("Treatment"));
		getStyleClass().addAll("report-treatment-dialog", "view-treatment-dialog");

		GridPane grid = getGridPane();
		ColumnConstraints columnConstraints = new ColumnConstraints();
		columnConstraints.setPercentWidth(100.0);
		columnConstraints.setFillWidth(true);
		getGridPane().getColumnConstraints().setAll(columnConstraints);

		GridPane gridPane = createGridPane();
		// footerPane is non-null here only because createGridPane has just created it.
		GridPane.setVgrow(footerPane, Priority.ALWAYS);
		GridPane.setFillWidth(footerPane, true);
		GridPane.setFillHeight(footerPane, true);
		grid.add(gridPane, 0, 0);
		grid.add(footerPane, 0, 1);

		// A null patient leaves the previous text in place.
		patientProperty().addListener(it -> {
			JsonPatient patient = getPatient();
			if (patient != null) {
				patientLabel.setText(patient.toString());
			}
		});

		treatment.addListener(it -> {
			JsonTreatment treatment = getTreatment();

			if (treatment != null) {
				footerPane.setTreatment(treatment);
				dateOfTreatmentLabel.setText(Util.formatDateShort(treatment.theTime));
				descriptionLabel.setText(treatment.treatmentDescription);

				// The lookups run off the FX thread; only the label updates go through
				// Platform.runLater.
				Long treatmentType = treatment.treatmentType;
				ServerCall.call(()->{
					ServerSession serverSession = mainPane.getServerSession();
					try {
						JsonTemplateForTreatmentType templateForTreatmentType = serverSession.findTemplateForTreatmentType(treatmentType);
						Platform.runLater(()->
						treatmentTypeLabel.setText(templateForTreatmentType.toString()));
						// The registering user and the problem are optional: a null id skips the
						// lookup, and a user that is not found leaves the field unchanged.
						if (treatment.registeredBy != null) {
							JsonRealUser u = serverSession.findUser(treatment.registeredBy);
							if (u != null) {
								Platform.runLater(()->reportedByField.setText(u.toString()));
							}
						}
						if (treatment.problem != null) {
							JsonProblem problem = serverSession.findProblem(treatment.problem);
							// problemLabel starts empty, which keeps the PROBLEM caption and value
							// hidden until a name is set here.
							Platform.runLater(()->problemLabel.setText(problem.cachedName));
						}
					} catch (Exception e) {
						// A failure in any lookup skips the lookups after it for this treatment.
						mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_find_the_treatment_type_on_the_server."), e);
						e.printStackTrace();
					}
				});
			}
		});

		Button closeButton = new Button(MedicalApp.i18n.translate("DONE"));
		closeButton.setFocusTraversable(false);
		closeButton.setMinWidth(Button.USE_PREF_SIZE);
		closeButton.getStyleClass().add("done-button");
		// The dialog is hidden and the treatment highlighted before the footer is saved on the FX
		// thread with no problem attached. A failed save is therefore reported after the dialog
		// has already gone.
		closeButton.setOnAction(evt -> {
			mainPane.getDialogPane().hideDialog();
			mainPane.highlight(getTreatment());
			try {
				footerPane.saveChanges(null);
			} catch (Exception e) {
				mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_save_the_treatment_on_the_server."), e);
				e.printStackTrace();
			}
		});

		getButtonPaneChildren().add(closeButton);
	}

	private final ObservableList<Entry> entries = FXCollections.observableArrayList();

	public ObservableList<Entry> getEntries() {
		return entries;
	}

	private GridPane createGridPane() {
		GridPane grid = new GridPane();
		grid.getStyleClass().add("treatment-grid-pane");
		// Eight equal columns of 12.5% add up to the full width, so spans of 3 and 5 split a row
		// into 37.5% and 62.5%.
		for (int i = 0; i < 8; i++) {
			ColumnConstraints col = new ColumnConstraints();
			col.setPercentWidth(12.5);
			grid.getColumnConstraints().add(col);
		}

		Label label1 = createFieldNameLabel(MedicalApp.i18n.translate("PLAYER"));
		Label label2 = createFieldNameLabel(MedicalApp.i18n.translate("DATE_OF_TREATMENT"));
		Label label3 = createFieldNameLabel(MedicalApp.i18n.translate("REPORTED_BY"));
		Label label4 = createFieldNameLabel(MedicalApp.i18n.translate("PROBLEM"));
		Label label5 = createFieldNameLabel(MedicalApp.i18n.translate("TREATMENT_TYPE"));
		Label label6 = createFieldNameLabel(MedicalApp.i18n.translate("DESCRIPTION"));

		// Captions sit on even rows 0 to 8, each with its value on the odd row beneath. Date and
		// reported-by share rows 2 and 3, starting at columns 0 and 3.
		grid.add(label1, 0, 0);
		grid.add(label2, 0, 2);
		grid.add(label3, 3, 2);
		grid.add(label4, 0, 4);
		grid.add(label5, 0, 6);
		grid.add(label6, 0, 8);

		GridPane.setColumnSpan(label1, 8);
		GridPane.setColumnSpan(label2, 3);
		GridPane.setColumnSpan(label3, 5);
		GridPane.setColumnSpan(label4, 8);
		GridPane.setColumnSpan(label5, 4);
		GridPane.setColumnSpan(label6, 8);

		footerPane = new FooterPane(getMainPane(), null, false);
		footerPane.getEntries().addListener((InvalidationListener) it -> markDirty());

		// Mirrors this dialog's entries into the footer, whose change listener above marks the
		// dialog dirty.
		Bindings.bindContent(footerPane.getEntries(), getEntries());

		patientLabel = createFieldValueLabel();
		problemLabel = createFieldValueLabel();
		// Caption label4 and this value share the same bindings, so the whole PROBLEM block leaves
		// the layout while the text is empty.
		problemLabel.visibleProperty().bind(problemLabel.textProperty().isNotEmpty());
		problemLabel.managedProperty().bind(problemLabel.textProperty().isNotEmpty());
		problemLabel.setWrapText(true);
		problemLabel.setMinHeight(Button.USE_PREF_SIZE);
		// Long problem names wrap within 650 pixels, the same width at which the description
		// wraps.
		problemLabel.setMaxWidth(650);
		label4.visibleProperty().bind(problemLabel.textProperty().isNotEmpty());
		label4.managedProperty().bind(problemLabel.textProperty().isNotEmpty());
		reportedByField = createFieldValueLabel();
		dateOfTreatmentLabel = createFieldValueLabel();
		treatmentTypeLabel = createFieldValueLabel();
		descriptionLabel = createFieldValueText();
		descriptionLabel.setWrappingWidth(650);
		descriptionLabel.getStyleClass().add("description");

		grid.add(patientLabel, 0, 1);
		grid.add(dateOfTreatmentLabel, 0, 3);
		grid.add(reportedByField, 3, 3);
		grid.add(problemLabel, 0, 5);
		grid.add(treatmentTypeLabel, 0, 7);
		grid.add(descriptionLabel, 0, 9);

		GridPane.setColumnSpan(patientLabel, 8);
		GridPane.setColumnSpan(dateOfTreatmentLabel, 3);
		GridPane.setColumnSpan(reportedByField, 5);
		GridPane.setColumnSpan(problemLabel, 8);
		GridPane.setColumnSpan(treatmentTypeLabel, 8);
		GridPane.setColumnSpan(descriptionLabel, 8);

		return grid;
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

	/**
	 * Unlike patient, this property is created with no bean or name; the constructor's listener
	 * reacts to each change.
	 */
	private final ObjectProperty<JsonTreatment> treatment = new SimpleObjectProperty<JsonTreatment>();

	public JsonTreatment getTreatment() {
		return treatment.get();
	}

	public ObjectProperty<JsonTreatment> treatmentProperty() {
		return treatment;
	}

	public void setTreatment(JsonTreatment treatment) {
		this.treatment.set(treatment);
	}
}
