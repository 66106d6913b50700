/*
 * Shared base for dialogs that display one injury or illness problem and let the user resolve,
 * edit or close it. The patient and problem properties and the entries list are mirrored into a
 * FooterPane, whose entry changes mark the dialog dirty. Each of the three buttons first pushes
 * dirty edits to the server through saveUpdatedProblemOnServer inside ServerCall.call, then uses
 * Platform.runLater to hide dialogs and refresh or highlight. The subclass must assign
 * dateOfReturnPicker, statusComboBox and trainingStatusComment before a save runs, because the
 * save reads all three without null checks.
 */
package com.bramelia.apps.mm.dialogs.view;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.FooterPane;
import com.bramelia.apps.mm.dialogs.report.ReportIllnessDialog;
import com.bramelia.apps.mm.model.Entry;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import java.text.MessageFormat;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;

public abstract class ViewProblemDialogBase<T> extends ViewDialogBase<T> {

	protected TextArea trainingStatusComment;
	protected FooterPane footerPane;
	protected DatePicker dateOfReturnPicker;
	protected ComboBox<JsonTemplateForTrainingStatus> statusComboBox;
	protected AttachmentsPane attachmentsPane;

	public ViewProblemDialogBase(MainPane mainPane, MedicalConstants.ProblemType problemType) {
		super(mainPane);

		// FooterPane
		footerPane = new FooterPane(mainPane, problemType, false);
		// Any change to the footer's entries flags unsaved edits, including changes copied in by
		// the content binding below.
		footerPane.getEntries().addListener((InvalidationListener) it -> markDirty());

		// AttachmentsPane
		attachmentsPane = new AttachmentsPane(mainPane);

		getStyleClass().add("view-problem-dialog");

		// Makes the footer's entry list a copy of this dialog's entries: each change to
		// getEntries() is replayed into the footer list, and that fires the dirty listener above.
		Bindings.bindContent(footerPane.getEntries(), getEntries());
		footerPane.patientProperty().bind(this.patientProperty());
		footerPane.problemProperty().bind(this.problemProperty());

		// Resolve button
		Button resolveButton = new Button();
		resolveButton.setFocusTraversable(false);
		resolveButton.setMinWidth(Button.USE_PREF_SIZE);
		resolveButton.getStyleClass().add("green");
		// The label follows the problem type and its resolved state, so an unresolved injury shows
		// RESOLVE_INJURY and a resolved illness shows UNRESOLVE_ILLNESS. It is empty while no
		// problem is set, and it is recomputed only when problemProperty changes.
		resolveButton.textProperty().bind(Bindings.createStringBinding(() -> {
			JsonProblem problem = getProblem();
			if (problem != null) {
				if (problem.problemType.equals(MedicalConstants.ProblemType.Injury)) {
					return problem.isResolved() ? MedicalApp.i18n.translate("UNRESOLVE_INJURY") : MedicalApp.i18n.translate("RESOLVE_INJURY");
				} else {
					return problem.isResolved() ? MedicalApp.i18n.translate("UNRESOLVE_ILLNESS") : MedicalApp.i18n.translate("RESOLVE_ILLNESS");
				}
			} else {
				return "";
			}
		}, problemProperty()));
		resolveButton.setOnAction(evt -> {
			Callback<Boolean, Boolean> confirmationCallback = new Callback<Boolean, Boolean>() {
				@Override
				public Boolean call(Boolean confirmed) {
					if (confirmed) {
						ServerCall.call(() -> {
							try {
								ServerSession serverSession = mainPane.getServerSession();
								ServerCall.call(() -> {
									try {
										// Dirty state is read before saving, so the trainer
										// notification below depends on whether edits existed when
										// resolving began.
										boolean dirty = isDirty();
										if (dirty) {
											saveUpdatedProblemOnServer();
										}
										// Flips the stored state, resolving an open problem or
										// reopening a resolved one, only after pending edits have
										// been saved.
										serverSession.setResolved(getProblem(), !getProblem().isResolved());
										if (dirty) {
											// With edits, the dialogs close and the patient
											// refreshes only once notifyTrainers runs its
											// completion callback on the FX thread.
											Platform.runLater(() -> {
												notifyTrainers(getProblem(), getPatient(), () -> {
													mainPane.getDialogPane().hideAllDialogs();
													mainPane.refreshPatient(getPatient());
												});
											});
										} else {
											Platform.runLater(() -> {
												mainPane.getDialogPane().hideAllDialogs();
												mainPane.refreshPatient(getPatient());
											});
										}
									} catch (Exception e) {
										// Failures in the save, the toggle or the scheduling all
										// end up here, on the thread that runs the server call.
										mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_update_the_data_on_the_server."), e);
										e.printStackTrace();
									}
								});
							} catch (Exception ex) {
								mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_update_the_data_on_the_server."), ex);
								ex.printStackTrace();
							}
						});
					}

					return true;
				}
			};

			goOnWithResolution(getProblem(), dateOfReturnPicker, mainPane, confirmationCallback);
		});

		// More button
		Button moreButton = new Button();
		moreButton.setFocusTraversable(false);
		moreButton.getStyleClass().addAll("icon-button", "more");
		moreButton.setMinWidth(Button.USE_PREF_SIZE);
		moreButton.setOnAction(evt -> {
			ContextMenu menu = new ContextMenu();
			MenuItem editProblem = new MenuItem(MedicalApp.i18n.translate("Edit"));
			editProblem.setOnAction(e -> {
				// The view dialog is hidden first, so the edit dialog opens in its place once any
				// save has finished.
				mainPane.getDialogPane().hideDialog();
				if (isDirty()) {
					ServerCall.call(() -> {
						try {
							saveUpdatedProblemOnServer();
							Platform.runLater(() -> {
								mainPane.editProblem(getPatient(), getProblem());
							});
						} catch (Exception ex) {
							mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_update_the_data_on_the_server."), ex);
							ex.printStackTrace();
						}
					});
				} else {
					mainPane.editProblem(getPatient(), getProblem());
				}
			});
			menu.getItems().add(editProblem);

			menu.show(moreButton, Side.BOTTOM, 0, 0);
		});
		// Close button
		Button closeButton = new Button();
		closeButton.setFocusTraversable(false);
		closeButton.setMinWidth(Button.USE_PREF_SIZE);
		closeButton.getStyleClass().addAll("close");
		closeButton.setOnAction(evt -> {
			// Unsaved edits are sent to the server and trainers are notified before all dialogs
			// close and the patient reloads. Without edits the dialogs just close and the problem
			// is highlighted.
			if (isDirty()) {
				ServerCall.call(() -> {
					try {
						saveUpdatedProblemOnServer();
						Platform.runLater(() -> {
							notifyTrainers(getProblem(), getPatient(), () -> {
								getMainPane().getDialogPane().hideAllDialogs();
								mainPane.refreshPatient(getPatient());
							});
						});
					} catch (Exception e) {
						mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_update_the_data_on_the_server."), e);
						e.printStackTrace();
					}
				});
			} else {
				getMainPane().getDialogPane().hideAllDialogs();
				getMainPane().highlight(getProblem());
			}
		});

		getButtonPaneChildren().setAll(resolveButton, moreButton, closeButton);

	}

	/**
	 * Confirmation is needed only for an unresolved problem whose return date is after today. For
	 * example, resolving with tomorrow's date shows a yes/no prompt, and that prompt is handed the
	 * same callback. Today's date, no date, or unresolving calls the callback with true at once.
	 */
	public static void goOnWithResolution(JsonProblem problem, DatePicker dateOfReturnPicker,
	                                      MainPane dialogShower, Callback<Boolean, Boolean> falseIfReconsidering) {
		if (!problem.isResolved()) {
			// ask for confirmation if 'estimated return to training' is in the future
			if (dateOfReturnPicker.getValue() != null) {
				if (dateOfReturnPicker.getValue().isAfter(LocalDate.now())) {
					String msg = MedicalApp.i18n
							.translate("Are_you_sure_you_want_to_mark_this_resolved_with_{0}_in_the_future?");
					// Placeholders 0 to 2 of the message pattern receive a double quote, the
					// return-date prompt text and another double quote.
					msg = MessageFormat.format(msg,
							"\"",
							ReportIllnessDialog.ESTIMATED_RETURN_DATE_PICKER_PROMPT, "\"");


					dialogShower.showYesNo(MedicalApp.i18n.translate("Resolve"), msg, falseIfReconsidering);
				} else {
					falseIfReconsidering.call(true);
				}
			} else {
				falseIfReconsidering.call(true);
			}
		} else {
			falseIfReconsidering.call(true);
		}
	}

	protected void updateAttachmentsPane(AttachmentsPane attachmentsPane) {
		attachmentsPane.getAttachments().setAll(footerPane.getAttachments());
	}

	private final ObservableList<Entry> entries = FXCollections.observableArrayList();

	public ObservableList<Entry> getEntries() {
		return entries;
	}

	/**
	 * Copies the form fields into the current problem, sends it to the server, and then lets the
	 * footer and subclasses save their parts. Exceptions propagate, so each caller shows the
	 * error.
	 */
	protected void saveUpdatedProblemOnServer() throws Exception {
		JsonProblem problem = getProblem();

		// The picker value is kept only when the editor text is non-blank. Clearing the text
		// stores null even if the picker still holds a date.
		if (StringUtils.isNotBlank(dateOfReturnPicker.getEditor().getText())) {
			problem.returnToTraining = dateOfReturnPicker.getValue();
		} else {
			problem.returnToTraining = null;
		}

		if (statusComboBox.getValue() != null) {
			problem.trainingStatus = statusComboBox.getValue().id;
		} else {
			problem.trainingStatus = null;
		}

		problem.dashboardComment = trainingStatusComment.getText();

		ServerSession serverSession = getMainPane().getServerSession();
		JsonProblem updatedProblem = serverSession.updateProblem(problem);
		// The footer saves against the problem returned by the server, while saveAdditionalData
		// receives the locally edited instance.
		footerPane.saveChanges(updatedProblem);

		saveAdditionalData(problem);
	}

	/**
	 * Hook called last in a save, after the problem and the footer changes are stored.
	 */
	protected void saveAdditionalData(JsonProblem problem) { /* Child classes may override */ }

	private final ObservableList<JsonTemplateForTrainingStatus> trainingStatuses = FXCollections.observableArrayList();

	public ObservableList<JsonTemplateForTrainingStatus> getTrainingStatus() {
		return trainingStatuses;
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
	 * Besides being bound into the footer, this property drives the resolve button label.
	 */
	private final ObjectProperty<JsonProblem> problem = new SimpleObjectProperty<JsonProblem>(this, "problem");

	public JsonProblem getProblem() {
		return problem.get();
	}

	public ObjectProperty<JsonProblem> problemProperty() {
		return problem;
	}

	public void setProblem(JsonProblem problem) {
		this.problem.set(problem);
	}
}
