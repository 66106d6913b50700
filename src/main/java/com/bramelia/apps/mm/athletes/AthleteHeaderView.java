/*
 * Shows a header for the selected athlete: photo, name, age, training status, estimated return
 * date and important medical information. It also has a register button whose menu passes the
 * current patient to the main pane's report actions. Each time the patient property changes to a
 * non-null value, the name is set at once. The details are then fetched off the UI thread and
 * applied through Platform.runLater. If the details name a worst current problem, a second server
 * call resolves its training status template; otherwise the status shows as available.
 */
package com.bramelia.apps.mm.athletes;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.StatusLabel;
import com.bramelia.apps.mm.Util;
import com.bramelia.apps.mm.controls.PatientPhotoView;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.report.ReportIllnessDialog;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class AthleteHeaderView extends HBox
{
  private PatientPhotoView photoView = new PatientPhotoView();
  private Label nameLabel = new Label();
  private Label ageLabel = new Label();
  private Label importantInfoLabel = new Label();
  private StatusLabel statusLabel = new StatusLabel();
  private Label returnToTrainingLabel = new Label();
  /**
   * Kept as a field so the patient listener can hide the whole important-information box, title
   * included, when the text is empty.
   */
  private Node nodeImportant;

  public AthleteHeaderView(MainPane mainPane)
  {
    getStyleClass().add("athlete-header-view");

    statusLabel.setShowDot(false);

    // The photo follows the same patient as this header through a binding, so it needs no separate
    // update in the listener below.
    photoView.patientProperty().bind(patientProperty());

    nameLabel.getStyleClass().add("name-label");

    // Each box hides its title while its value label is empty, so a missing value takes no space;
    // see createBox.
    Node ageBox = createBox(MedicalApp.i18n.translate("AGE"), ageLabel);
    Node statusBox = createBox(MedicalApp.i18n.translate("STATUS"), statusLabel);
    Node returnToTrainingBox = createBox(ReportIllnessDialog.ESTIMATED_RETURN_DATE_PICKER_PROMPT, returnToTrainingLabel);
    nodeImportant = createBox(MedicalApp.i18n.translate("Important_Medical_Information").toUpperCase(), importantInfoLabel);
    HBox fieldsBox = new HBox(ageBox, statusBox, returnToTrainingBox);
    fieldsBox.getStyleClass().add("fields-box");

    VBox vBox = new VBox(nameLabel, fieldsBox, nodeImportant);
    vBox.getStyleClass().add("vbox");
    HBox.setHgrow(vBox, Priority.ALWAYS);

    ContextMenu menu = new ContextMenu();
    MenuItem reportInjuryItem =  new MenuItem(MedicalApp.i18n.translate("Injury"));
    // Each item reads the patient when it is clicked, not when the menu is built, so it acts on
    // whichever patient is shown at that moment.
    reportInjuryItem.setOnAction(evt -> mainPane.reportInjuryForPatient(getPatient()));
    menu.getItems().add(reportInjuryItem);
    MenuItem reportIllnessItem =  new MenuItem(MedicalApp.i18n.translate("Illness"));
    reportIllnessItem.setOnAction(evt -> mainPane.reportIllnessForPatient(getPatient()));
    menu.getItems().add(reportIllnessItem);
    MenuItem reportTreatmentItem =  new MenuItem(MedicalApp.i18n.translate("Treatment"));
    reportTreatmentItem.setOnAction(evt -> mainPane.reportTreatmentForPatient(getPatient()));
    menu.getItems().add(reportTreatmentItem);
    MenuItem reportNoteItem = new MenuItem(MedicalApp.i18n.translate("Note"));
    reportNoteItem.setOnAction(evt -> mainPane.reportNoteForPatient(getPatient()));
    menu.getItems().add(reportNoteItem);
    MenuItem miImportantMedicalInformation = new MenuItem(MedicalApp.i18n.translate("Important_Medical_Information"));
    miImportantMedicalInformation.setOnAction(evt -> mainPane.registerImportantMedicalInformationForPatient(getPatient()));
    menu.getItems().add(miImportantMedicalInformation);

    Button registerButton = new Button(MedicalApp.i18n.translate("REGISTER"));
    registerButton.setFocusTraversable(false);
    registerButton.getStyleClass().add("blue");


    // With no patient selected, a left click shows an error instead of the menu.
    registerButton.setOnMouseClicked(evt -> {
      if(patient.get() == null)
        mainPane.showError(MedicalApp.i18n.translate("No_athlete_selected"));
      else
        menu.show(registerButton, Side.BOTTOM, 0, 0);
    });

    // A right click opens the menu too, but, like the left click, only for a selected patient.
    registerButton.setOnContextMenuRequested(evt -> {
      if(patient.get() != null)
        menu.show(registerButton, Side.BOTTOM,0,0);
    });

    getChildren().addAll(photoView, vBox, registerButton);

    // This single-argument lambda is an invalidation listener; calling getPatient inside it
    // revalidates the property so that later changes fire it again. A null patient starts no load.
    patientProperty().addListener(it -> {
      JsonPatient patient = getPatient();
      if(patient != null)
      {
        nameLabel.setText(patient.firstName + " " + patient.lastName);

        ServerCall.call(() -> {
          try
          {
            ServerSession session = mainPane.getServerSession();
            // Details are requested from the epoch start up to now, so the whole history is
            // covered.
            ServerSession.PatientPackage details = session.getPatientDetails(patient.id, new Date(0), Date.from(Instant.now()), true, true, true, true, true);

            // The server work runs on a background thread, and label updates must go back to the
            // JavaFX application thread.
            Platform.runLater(() -> {

              // Counts whole years between birthday and now, rounded down: someone 30 years and
              // 364 days old shows 30.
              if(details.summary.patient.birthDay != null)
              ageLabel.setText(Long.toString(ChronoUnit.YEARS.between(details.summary.patient.birthDay, ZonedDateTime.now())));
              else
                ageLabel.setText(MedicalApp.i18n.translate("Missing_Birthdate"));

            if(!details.summary.patient.getImportantInformation().isEmpty())
            {
              importantInfoLabel.setText(details.summary.patient.getImportantInformation());
              // A tooltip is only added for long text: 71 characters get one, 70 do not, and
              // shorter text clears any tooltip left from an earlier patient.
              importantInfoLabel.setTooltip(details.summary.patient.getImportantInformation().length() > 70 ? new Tooltip(details.summary.patient.getImportantInformation()) : null);
            }

            // Runs whether or not the text was set above, so an empty text hides the box even
            // after a previous patient showed one.
            nodeImportant.setVisible(!details.summary.patient.getImportantInformation().isEmpty());



            LocalDate returnToTraining = details.summary.returnToTraining;
            // Setting an empty text when there is no date also hides the return-date title through
            // createBox.
            if(returnToTraining != null)
              returnToTrainingLabel.setText(Util.formatDateShort(returnToTraining));
            else
              returnToTrainingLabel.setText("");
            JsonProblem problem = details.summary.theWorstThingRightNow;
            if(problem != null)
            {
              // The status template for the worst current problem is loaded in a separate call
              ServerCall.call(() -> {
                try
                {
                  // This call is started from the UI thread and runs separately from the outer
                  // one. The template is applied only when one is found, so a null result leaves
                  // the status label unchanged.
                  JsonTemplateForTrainingStatus template = session.findTemplateForTrainingStatus(problem.trainingStatus);
                  if(template != null)
                    Platform.runLater(() -> {
                      statusLabel.setStatus(template);
                    });
                }
                catch(Exception e)
                {
                  // On failure the status is cleared before the error is reported.
                  Platform.runLater(() -> statusLabel.setStatus(null));
                  mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_load_the_training_status_from_the_server."), e);
                  e.printStackTrace();
                }
              });
            }
            else
            {
              // With no current problem the athlete counts as available, shown as a green status
              // built locally without a server call.
              statusLabel.setStatus(new JsonTemplateForTrainingStatus(MedicalApp.i18n.translate("Available"), JsonTemplateForTrainingStatus.Severity.Green));
            }
            });
          }
          catch(Exception e)
          {
            // At this point only the name has been updated for the new patient; the other fields
            // keep their previous values.
            mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_load_patient_data_from_the_server."), e);
            e.printStackTrace();
          }
        });
      }
    });
  }

  /**
   * Holds the displayed athlete; setPatient, or a binding on patientProperty, drives every refresh
   * of this header.
   */
  private final ObjectProperty<JsonPatient> patient = new SimpleObjectProperty<>(this, "patient");

  public JsonPatient getPatient()
  {
    return this.patient.get();
  }

  public ObjectProperty<JsonPatient> patientProperty()
  {
    return this.patient;
  }

  public void setPatient(JsonPatient patient)
  {
    this.patient.set(patient);
  }

  private Node createBox(String text, Label label)
  {
    Label titleLabel = new Label(text);
    titleLabel.getStyleClass().add("field-title-label");
    // Binding both visible and managed to the value text means an empty value hides the title and
    // removes it from layout.
    titleLabel.visibleProperty().bind(label.textProperty().isNotEmpty());
    titleLabel.managedProperty().bind(label.textProperty().isNotEmpty());
    label.getStyleClass().add("field-value-label");
    VBox box = new VBox(titleLabel, label);
    box.getStyleClass().add("box");
    return box;
  }
}
