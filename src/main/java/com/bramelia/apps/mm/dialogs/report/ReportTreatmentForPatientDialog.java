/*
 * Dialog that creates or edits a treatment for a patient, with a form for date, treatment type,
 * description and one of the patient's unresolved injuries or illnesses. When the patient changes,
 * a ServerCall loads the patient's details, maps each unresolved problem's template to its problem
 * in problemMap, and fills the combo box on the FX thread through Platform.runLater. Choosing a
 * mapped template calls problemSelected, which adds a right-hand training status panel filled from
 * that problem. saveTreatment sends the form to the server and then saves footer changes or
 * uploads attachments. If the panel's values were edited, it also updates the problem in the
 * background. loadTreatment switches the dialog to edit mode and fetches the treatment type, the
 * linked problem and its template, then applies them on the FX thread.
 */
package com.bramelia.apps.mm.dialogs.report;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.datasource.DataUtils;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.PatientField;
import com.bramelia.apps.mm.dialogs.TextInputDialog;
import com.bramelia.apps.mm.model.Attachment;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;
import com.bramelia.comps.data.json.JsonTreatment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.util.StringConverter;

/**
 * Creates or edits a treatment for a player.
 */
public class ReportTreatmentForPatientDialog
    extends ReportDialogBase<JsonTreatment>
{
    private DatePicker dateOfTreatmentPicker;
    private TextArea descriptionArea;
    private ComboBox<JsonTemplateForInjuryOrIllness> injuryOrIllnessComboBox;
    private ComboBox<JsonTemplateForTreatmentType> treatmentTypeComboBox;
    /**
     * Filled by the patient listener and read by the combo box listener and saveTreatment. If two
     * problems have equal templates, they share one key, and the problem put later replaces the
     * earlier one.
     */
    private Map<JsonTemplateForInjuryOrIllness, JsonProblem> problemMap = new HashMap<>();
    private ComboBox<JsonTemplateForTrainingStatus> statusComboBox;
    private TextArea trainingStatusComment;
    private DatePicker dateOfReturnPicker;
    /**
     * Created lazily by getRightHandSide and placed in the grid the first time a non-null problem
     * is selected; while null, no training status panel exists and saveTreatment skips the status
     * update.
     */
    private GridPane rightHandSide;
    /**
     * Problem whose training status the right-hand panel shows; saveTreatment compares the panel's
     * values against it and writes edited values back into this same object.
     */
    private JsonProblem _selectedProblem;
    /**
     * The problem a loaded treatment is linked to. saveTreatment keeps this link while the box
     * shows its template, which problemMap lacks when the problem is resolved or not loaded yet.
     */
    private JsonProblem linkedProblem;

    /**
     * Create an instance.
     *
     * @param mainPane Main pane
     */
    public ReportTreatmentForPatientDialog(MainPane mainPane)
    {
        super(mainPane);

        setTitle(MedicalApp.i18n.translate("Report_Treatment"));
        getStyleClass().add("report-treatment-dialog");

        // Starts with one full-width column; problemSelected replaces it with two 50% columns when
        // the right-hand panel first appears.
        GridPane grid = getGridPane();
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setPercentWidth(100);
        columnConstraints.setFillWidth(true);
        getGridPane().getColumnConstraints().setAll(columnConstraints);

        // createLeftHandSide also creates the form controls stored in fields, such as the
        // treatment date picker and the injury or illness box, so it must run before the listeners
        // below use them.
        GridPane lhs = createLeftHandSide();
        GridPane.setVgrow(footerPane, Priority.ALWAYS);
        GridPane.setFillWidth(footerPane, true);
        GridPane.setFillHeight(footerPane, true);

        grid.add(lhs, 0, 0);
        // The footer spans two columns so that it stays full width once the right-hand panel takes
        // column 1.
        grid.add(footerPane, 0, 1, 2, 1);

        // ----------------------------------------------------------------------
        // Determine injuries / illnesses for patient when patient is found

        patientProperty().addListener(observable ->
        {
            // Loading and busy are turned on here and turned off in the finally block below via
            // runLater, so they end whether the lookup succeeds or throws.
            setLoading(true);
            mainPane.setBusy(true);

            ServerSession serverSession = mainPane.getServerSession();

            ServerCall.call(() ->
            {
                try
                {
                    // Requests the patient's details over the whole span from the epoch, new
                    // Date(0), up to the current moment.
                    ServerSession.PatientPackage patientDetails =
                        serverSession.getPatientDetails(getPatient().id,
                                                        new Date(0),
                                                        new Date(),
                                                        true,
                                                        true,
                                                        false,
                                                        false,
                                                        false);

                    // Injury templates are added first and illness templates after them, each
                    // group in the order the server returns its problems.
                    List<JsonTemplateForInjuryOrIllness> templates = new ArrayList<>();

                    // Look up the templates of all unresolved injuries
                    for (JsonProblem problem : patientDetails.injuries)
                    {
                        // Resolved problems are skipped, so they can neither be chosen in the box
                        // nor found in problemMap.
                        if (!problem.isResolved())
                        {
                            JsonTemplateForInjury templateForInjury =
                                serverSession.findTemplateForInjury(problem.problemTemplate);
                            templates.add(templateForInjury);
                            problemMap.put(templateForInjury, problem);
                        }
                    }

                    // Look up the templates of all unresolved illnesses
                    for (JsonProblem problem : patientDetails.illnesses)
                    {
                        if (!problem.isResolved())
                        {
                            JsonTemplateForIllness templateForIllness =
                                serverSession.findTemplateForIllness(problem.problemTemplate);
                            templates.add(templateForIllness);
                            problemMap.put(templateForIllness, problem);
                        }
                    }

                    // The combo box is changed only on the FX thread; the lookups above happen
                    // inside the ServerCall.
                    Platform.runLater(() ->
                                      {
                                          injuryOrIllnessComboBox.getItems().setAll(templates);
                                          // Bound to the list being empty, so the box stays
                                          // disabled while the patient has no unresolved injury or
                                          // illness.
                                          injuryOrIllnessComboBox.disableProperty()
                                                                 .bind(Bindings.isEmpty(injuryOrIllnessComboBox.getItems()));
                                          injuryOrIllnessComboBox.valueProperty()
                                                                 .addListener(new ChangeListener<JsonTemplateForInjuryOrIllness>()
                                                                 {
                                                                     @Override
                                                                     public void changed(
                                                                         ObservableValue<? extends JsonTemplateForInjuryOrIllness> observable,
                                                                         JsonTemplateForInjuryOrIllness oldValue,
                                                                         JsonTemplateForInjuryOrIllness newValue)
                                                                     {
                                                                         // A null value, or a template missing from
                                                                         // problemMap, leaves _selectedProblem and the
                                                                         // right-hand panel unchanged.
                                                                         if ((newValue != null) &&
                                                                             problemMap.containsKey(newValue))
                                                                             problemSelected(problemMap.get(newValue));
                                                                     }
                                                                 });
                                      });
                }
                catch (Exception e)
                {
                    mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_data_from_the_server."), e);
                    e.printStackTrace();
                }
                finally
                {
                    // Queued on the FX thread in both the success and the failure case, after any
                    // earlier runLater from the try block.
                    Platform.runLater(() ->
                                      {
                                          mainPane.setBusy(false);
                                          setLoading(false);
                                      });
                }
            });
        });

        // ----------------------------------------------------------------------
        // Focus

        dateOfTreatmentPicker.sceneProperty()
                             .addListener(observable ->
                                          {
                                              // The scene listener also fires when the picker
                                              // leaves a scene, so the null check limits the focus
                                              // request to the moment it is placed in one.
                                              if (dateOfTreatmentPicker.getScene() != null)
                                                  dateOfTreatmentPicker.requestFocus();
                                          });

    }

    /**
     * Builds the training status controls and their panel on the first call and returns the same
     * panel after that; the controls are kept in fields so problemSelected and saveTreatment can
     * read and set them.
     */
    private GridPane getRightHandSide()
    {
        if (rightHandSide == null)
        {
            trainingStatusComment = createFieldTextArea();
            dateOfReturnPicker = createFieldDatePicker(true);
            statusComboBox = createFieldBox();
            // If the templates cannot be fetched, the error is only printed, setItems is skipped,
            // and the panel is still built.
            try
            {
                statusComboBox.setItems(FXCollections.observableArrayList(getMainPane().getServerSession()
                                                                                       .getTrainingStatusTemplates(false)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The layout comes from the same helper ReportIllnessDialog uses, passing in the
            // controls created here.
            rightHandSide = ReportIllnessDialog.createRightHandSide(this,
                                                                    dateOfReturnPicker,
                                                                    statusComboBox,
                                                                    trainingStatusComment);
        }
        return rightHandSide;
    }

    /**
     * Shows problem's training status on the right, building and inserting the panel on the first
     * non-null problem. For example, a problem whose dashboardComment and returnToTraining are
     * null gets an empty comment and a cleared return date. A null problem only clears
     * _selectedProblem, so saveTreatment skips the status update.
     */
    private void problemSelected(JsonProblem problem)
    {
        _selectedProblem = problem;
        if (problem != null)
        {
            // Read before getRightHandSide builds the panel, so the grid insertion below happens
            // only on the first selection.
            boolean add = this.rightHandSide == null;
            getRightHandSide();
            trainingStatusComment.setText(((problem != null) && (problem.dashboardComment != null))
                                         ? problem.dashboardComment
                                         : "");
            dateOfReturnPicker.setValue(((problem != null) && (problem.returnToTraining != null))
                                        ? problem.returnToTraining
                                        : null);

            JsonTemplateForTrainingStatus tts = null;
            if ((problem != null) && (problem.trainingStatus != null))
            {
                try
                {
                    // A lookup failure leaves tts null, which clears the status combo box, and is
                    // shown to the user.
                    tts = getMainPane().getServerSession().findTemplateForTrainingStatus(problem.trainingStatus);
                }
                catch (Exception e)
                {
                    getMainPane().showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_data_from_the_server."), e);
                    e.printStackTrace();
                }
            }
            // Set even when tts is null, so a status left over from a previously selected problem
            // is cleared.
            statusComboBox.setValue(tts);

            if (add)
            {
                // Two equal columns put the panel beside the form in column 1; the footer already
                // spans both columns.
                ColumnConstraints col1 = new ColumnConstraints();
                ColumnConstraints col2 = new ColumnConstraints();
                col1.setPercentWidth(50);
                col2.setPercentWidth(50);
                col1.setFillWidth(true);
                col2.setFillWidth(true);
                getGridPane().getColumnConstraints().setAll(col1, col2);
                getGridPane().add(rightHandSide, 1, 0);
                getGridPane().requestLayout();
            }
        }
    }

    /**
     * Builds the left form on an 8-column by 14-row grid, with each label in the row above its
     * field. Column spans set the widths. For example, the treatment date takes 3 of 8 columns
     * (37.5%), and reported-by takes the other 5 beside it. The controls are also stored in fields
     * for saving and loading.
     */
    private GridPane createLeftHandSide()
    {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("treatment-grid-pane");
        for (int i = 0; i < 8; ++i)
        {
            ColumnConstraints col = new ColumnConstraints();
            // 100 / 8.0 gives each column 12.5% of the width; floating-point division keeps the
            // fraction.
            col.setPercentWidth(100 / 8.0);
            grid.getColumnConstraints().add(col);
        }
        for (int i = 0; i < 14; ++i)
        {
            RowConstraints row = new RowConstraints();
            row.setFillHeight(true);
            grid.getRowConstraints().add(row);
        }
        Label label1 = createFieldNameLabel(MedicalApp.i18n.translate("PLAYER"));
        // The trailing " *" marks the three required fields, the same ones passed to markRequired
        // below.
        Label label2 = createFieldNameLabel(MedicalApp.i18n.translate("DATE_OF_TREATMENT") + " *");
        Label label3 = createFieldNameLabel(MedicalApp.i18n.translate("REPORTED_BY"));
        Label label4 = createFieldNameLabel(MedicalApp.i18n.translate("TREATMENT_FOR_REPORTED_INJURY_/_ILLNESS"));
        Label label5 = createFieldNameLabel(MedicalApp.i18n.translate("TREATMENT_TYPE") + " *");
        Label label6 = createFieldNameLabel(MedicalApp.i18n.translate("DESCRIPTION") + " *");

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
        PatientField playerLabel = createPatientField();
        playerLabel.patientProperty()
                   .bind(patientProperty());
        // Text is fixed when the dialog is built from the main pane's user, and loadTreatment does
        // not change it.
        Label reportedByField = createFieldValueLabel(getMainPane().getUser().toString());
        dateOfTreatmentPicker = createFieldDatePicker();
        // A new treatment defaults to today; loadTreatment overwrites this with the stored date.
        dateOfTreatmentPicker.setValue(LocalDate.now());
        injuryOrIllnessComboBox = createFieldBox();
        injuryOrIllnessComboBox.setPromptText("Add injury or illness ...");
        // Text is only shown: a null template displays as an empty string, and fromString always
        // returns null, so typed text never becomes a template.
        injuryOrIllnessComboBox.setConverter(new StringConverter<JsonTemplateForInjuryOrIllness>()
        {
            @Override
            public String toString(JsonTemplateForInjuryOrIllness injuryOrIllness)
            {
                if (injuryOrIllness != null)
                {
                    return injuryOrIllness.getNameThatMightBeShortened();
                }
                else
                {
                    return "";
                }
            }

            @Override
            public JsonTemplateForInjuryOrIllness fromString(String s)
            {
                return null;
            }
        });
        treatmentTypeComboBox = createFieldBox();
        // The box shares the dialog's treatmentTypes list, which starts empty, so filling the list
        // through getTreatmentTypes fills the box.
        treatmentTypeComboBox.setItems(getTreatmentTypes());
        treatmentTypeComboBox.setConverter(new StringConverter<JsonTemplateForTreatmentType>()
        {
            @Override
            public String toString(JsonTemplateForTreatmentType jsonTemplateForTreatmentType)
            {
                if (jsonTemplateForTreatmentType != null)
                {
                    return jsonTemplateForTreatmentType.toString();
                }
                else
                {
                    return null;
                }
            }

            @Override
            public JsonTemplateForTreatmentType fromString(String s)
            {
                return null;
            }
        });
        // The same list is passed in, so a treatment type created through the box's add entry
        // appears in the box itself.
        connectTreatmentTypeToCreationLogic(getMainPane(), treatmentTypeComboBox, getTreatmentTypes());
        descriptionArea = createFieldTextArea();
        descriptionArea.setPromptText(MedicalApp.i18n.translate("Add_Description_..."));
        markRequired(dateOfTreatmentPicker.valueProperty(), label2);
        markRequired(treatmentTypeComboBox.valueProperty(), label5);
        markRequired(descriptionArea.textProperty(), label6);
        grid.add(playerLabel, 0, 1);
        grid.add(dateOfTreatmentPicker, 0, 3);
        grid.add(reportedByField, 3, 3);
        grid.add(injuryOrIllnessComboBox, 0, 5);
        grid.add(treatmentTypeComboBox, 0, 7);
        grid.add(descriptionArea, 0, 9);
        GridPane.setColumnSpan(playerLabel, 8);
        GridPane.setColumnSpan(dateOfTreatmentPicker, 3);
        GridPane.setColumnSpan(reportedByField, 5);
        GridPane.setColumnSpan(injuryOrIllnessComboBox, 8);
        GridPane.setColumnSpan(treatmentTypeComboBox, 8);
        GridPane.setColumnSpan(descriptionArea, 8);
        return grid;
    }

    /**
     * Lets the user create a new treatment type by choosing the "add" entry of a treatment type combobox.
     *
     * @param mainPane Main pane
     * @param treatmentTypeComboBox ComboBox
     * @param dataModel Items of the combobox; a created type is inserted before the last entry
     */
    public static void connectTreatmentTypeToCreationLogic(MainPane mainPane,
                                                           ComboBox<JsonTemplateForTreatmentType> treatmentTypeComboBox,
                                                           ObservableList<JsonTemplateForTreatmentType> dataModel)
    {
        // Each selection change is checked; only the special add entry starts creation, and any
        // other item is left as selected.
        treatmentTypeComboBox.getSelectionModel()
                             .selectedItemProperty()
                             .addListener(new ChangeListener<JsonTemplateForTreatmentType>()
                             {
                                 @Override
                                 public void changed(ObservableValue<? extends JsonTemplateForTreatmentType> observableValue,
                                                     JsonTemplateForTreatmentType old,
                                                     JsonTemplateForTreatmentType neu)
                                 {
                                     // FAKE_ADD is compared by identity, so only that exact
                                     // instance opens the input dialog.
                                     if (neu == JsonTemplateForTreatmentType.FAKE_ADD)
                                     {
                                         // Restore the previous value; the new type is selected once it is created.
                                         treatmentTypeComboBox.valueProperty().set(old);

                                         TextInputDialog dialog = new TextInputDialog(MedicalApp.i18n.translate(
                                             "Add_Treatment_Type"),
                                                                                      mainPane);
                                         mainPane.showDialog(dialog);
                                         dialog.setOnDone(() ->
                                                          {
                                                              // Save the new treatment type on the server
                                                              try
                                                              {
                                                                  JsonTemplateForTreatmentType item =
                                                                      new JsonTemplateForTreatmentType(dialog.getText());
                                                                  // The object returned by the server replaces the
                                                                  // local one, so the entry inserted and selected is
                                                                  // the saved copy.
                                                                  item = (JsonTemplateForTreatmentType) mainPane.getServerSession()
                                                                                                                .saveTemplateForMyInstitution(
                                                                                                                    item);
                                                                  // Inserting at size() - 1 keeps the last entry last;
                                                                  // with items [A, B, X] of size 3, the new C goes to
                                                                  // index 2, giving [A, B, C, X].
                                                                  dataModel.add(dataModel.size() - 1, item);
                                                                  // .. and then set it
                                                                  treatmentTypeComboBox.valueProperty().set(item);
                                                                  // The dialog is hidden only after a successful save;
                                                                  // if the save or insert throws, the error is only
                                                                  // printed and the input dialog stays open.
                                                                  mainPane.getDialogPane().hideDialog();
                                                              }
                                                              catch (Exception e)
                                                              {
                                                                  e.printStackTrace();
                                                              }
                                                          });
                                     }
                                 }
                             });
    }


    // ------------------------------------------------------------------------
    // Treatment Type

    private final ObservableList<JsonTemplateForTreatmentType> treatmentTypes = FXCollections.observableArrayList();

    /**
     * The list is shared with treatmentTypeComboBox; changes to it show up in the box at once.
     */
    public ObservableList<JsonTemplateForTreatmentType> getTreatmentTypes()
    {
        return treatmentTypes;
    }

    // ------------------------------------------------------------------------
    // treatment property

    private final ObjectProperty<JsonTreatment> treatment = new SimpleObjectProperty<>();

    /**
     * Null for a new treatment until a save stores the server's result; loadTreatment sets it to
     * the treatment being edited.
     */
    public JsonTreatment getTreatment()
    {
        return treatment.get();
    }

    public ObjectProperty<JsonTreatment> treatmentProperty()
    {
        return treatment;
    }

    public void setTreatment(JsonTreatment treatment)
    {
        this.treatment.set(treatment);
    }

    // -------------------------------------------------------------------------------------
    // Saving

    public JsonTreatment saveTreatment()
        throws Exception
    {
        // Sends the form values and current treatment to the server and throws any failure from
        // that save to the caller. It then saves footer changes or uploads attachments, and
        // highlights the saved treatment. Last, if a problem is selected and its panel shows
        // edited training status values, it updates that problem on a background executor.
        JsonTreatment treatment = getTreatment();
        MainPane mainPane = getMainPane();
        ServerSession serverSession = mainPane.getServerSession();
        LocalDate dateOfTreatment = dateOfTreatmentPicker.getValue();
        String description = descriptionArea.getText();
        JsonTemplateForTreatmentType treatmentType = treatmentTypeComboBox.getValue();
        JsonTemplateForInjuryOrIllness injuryOrIllness = injuryOrIllnessComboBox.getValue();
        // HashMap accepts a null key here. A template the map lacks keeps the loaded treatment's
        // link. With no injury or illness selected and no link, problem is null and the treatment
        // is saved without a link.
        JsonProblem problem = problemMap.getOrDefault(injuryOrIllness, linkedProblem);

        JsonTreatment jsonTreatment =
            serverSession.saveTreatment(getPatient(),
                                        treatment,
                                        dateOfTreatment,
                                        problem,
                                        treatmentType,
                                        description);
        // Storing the server's result means a later save passes this saved treatment instead of
        // the earlier value.
        setTreatment(jsonTreatment);

        // In edit mode, the footer saves its own changes and no attachments are uploaded. For a
        // new treatment, each footer attachment is uploaded with its text against the saved
        // treatment.
        if (_changing)
        {
            footerPane.saveChanges(null);
        }
        else
        {
            for (Attachment attachment : footerPane.getAttachments())
            {
                serverSession.attachFileToTreatment(jsonTreatment,
                                                    attachment.getFile(),
                                                    attachment.getText());
            }
        }

        // Make sure that we highlight this treatment.
        mainPane.highlight(jsonTreatment);

        // ------------------------------------------------------------------------------------------------------------

        if ((_selectedProblem != null) && (rightHandSide != null))
        {
            // Reached only when a problem was selected and its panel exists, so statusComboBox,
            // trainingStatusComment and dateOfReturnPicker are not null.
            JsonTemplateForTrainingStatus status = statusComboBox.getValue();
            // Trimmed before comparing, so a comment of only spaces counts as empty and matches a
            // stored null comment.
            String comment = trainingStatusComment.getText().trim();
            LocalDate date = dateOfReturnPicker.getValue();

            // Has the training status data been edited?
            boolean changed = false;
            // Status is compared by template id against the problem's stored id; no status
            // selected compares as a null id.
            changed |= !Objects.equals((status == null) ? null : status.id, _selectedProblem.trainingStatus);
            // A stored null comment is compared as "", so an empty box with a null stored comment
            // is not a change.
            changed |= !Objects.equals(comment, (_selectedProblem.dashboardComment == null)
                                                ? ""
                                                : _selectedProblem.dashboardComment);
            changed |= !Objects.equals(date, _selectedProblem.returnToTraining);

            // Any one of the three differences is enough; for example, only moving the return date
            // from the stored value marks the problem changed.
            if (changed)
            {
                // Written into the same problem object held in problemMap, so selecting it again
                // shows the new values. An empty comment is stored as "" rather than null.
                _selectedProblem.trainingStatus = (status == null) ? null : status.id;
                _selectedProblem.dashboardComment = comment;
                _selectedProblem.returnToTraining = date;

                // Set only when something changed; otherwise the field keeps any value from an
                // earlier save.
                _extraDashboardMessage = getMainPane().createDefaultNotificationMessage(_selectedProblem.problemType,
                                                                                        getPatient(),
                                                                                        date,
                                                                                        status,
                                                                                        comment,
                                                                                        false);

                // Runs on DataUtils' executor, so saveTreatment returns before the server update
                // finishes, and a failure reaches the user only through showError.
                DataUtils.getExe().submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Update it on the server.
                        try
                        {
                            getMainPane().getServerSession()
                                         .updateProblem(_selectedProblem);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            getMainPane().showError(e + "");
                        }
                    }
                });
            }
        }

        return jsonTreatment;
    }

    /**
     * Null until a save changes a problem's training status; it then holds the notification
     * message built from the new values.
     */
    public String _extraDashboardMessage;
    /**
     * Set by loadTreatment; when true, saveTreatment saves footer changes instead of uploading
     * attachments.
     */
    public boolean _changing;

    /**
     * Switches the dialog to edit mode and fills date and description at once. It then looks up
     * the treatment type, the linked problem and that problem's template through a ServerCall, and
     * applies each on the FX thread.
     */
    public void loadTreatment(JsonTreatment treatment)
    {
        setTreatment(treatment);
        setTitle(MedicalApp.i18n.translate("Edit_Treatment"));

        // Changing so we don't save the attachments.
        _changing = true;

        dateOfTreatmentPicker.setValue(treatment.theTime);
        descriptionArea.setText(treatment.treatmentDescription);

        // Read before the ServerCall so the lambda uses the loaded treatment's type.
        Long treatmentType = treatment.treatmentType;
        ServerCall.call(() ->
                        {
                            ServerSession serverSession = getMainPane().getServerSession();
                            try
                            {
                                JsonTemplateForTreatmentType templateForTreatmentType =
                                    serverSession.findTemplateForTreatmentType(treatmentType);
                                // Only the combo box change is queued for the FX thread; the
                                // lookups continue in the ServerCall.
                                Platform.runLater(() -> treatmentTypeComboBox.setValue(templateForTreatmentType));
                                if (treatment.problem != null)
                                {
                                    JsonProblem problem = serverSession.findProblem(treatment.problem);
                                    linkedProblem = problem;
                                    // Uses the injury lookup when problemType is Injury and the
                                    // illness lookup for any other type.
                                    JsonTemplateForInjuryOrIllness template =
                                        problem.problemType == MedicalConstants.ProblemType.Injury
                                        ? serverSession.findTemplateForInjury(problem.problemTemplate.longValue())
                                        : serverSession.findTemplateForIllness(problem.problemTemplate.longValue());
                                    // The value listener added after the patient load opens the
                                    // training status panel only if problemMap already holds this
                                    // template.
                                    Platform.runLater(() -> injuryOrIllnessComboBox.setValue(template));
                                }
                                // The footer gets the treatment and its linked entries after the
                                // type and problem updates queued above.
                                Platform.runLater(() ->
                                                  {
                                                      footerPane.setTreatment(treatment);
                                                      footerPane.getEntries()
                                                                .addAll(getMainPane().loadLinkedEntries(treatment));
                                                  });
                            }
                            catch (Exception e)
                            {
                                // Any failed lookup skips the remaining steps, so the footer is
                                // not given the treatment or its entries.
                                getMainPane().showError(MedicalApp.i18n.translate(
                                    "An_error_occurred_when_trying_to_find_the_treatment_type_on_the_server."),
                                                        e);
                                e.printStackTrace();
                            }
                        });
    }

}
