/*
 * Builds the dialog for reporting a new injury or editing an existing one. The left half holds the
 * patient, the injury date, the reporter, an injury search field, four lookup combos, a
 * description and a pain chart. The right half comes from a public static builder that takes its
 * controls and owning dialog as parameters, and holds the body views, the return date, the
 * training status and its comment. Setting a problem fills the fields, then a ServerCall fetches
 * the injury template, its pains and the reporting user and hands them back through
 * Platform.runLater. Pains added or removed in the chart are kept in two lists until done() saves
 * the injury, then sends and clears them.
 */
package com.bramelia.apps.mm.dialogs.report;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.controls.BodyView;
import com.bramelia.apps.mm.controls.MedicalUIFactory;
import com.bramelia.apps.mm.controls.PainChart;
import com.bramelia.apps.mm.controls.TrainingStatusListCell;
import com.bramelia.apps.mm.controls.spotlight.InjurySpotlightTextField;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.DialogBase;
import com.bramelia.apps.mm.dialogs.PatientField;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonPain;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.json.JsonTemplateForActivity;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForInjuryClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjuryMechanism;
import com.bramelia.comps.data.json.JsonTemplateForInjuryType;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

public class ReportInjuryDialog extends ReportProblemDialogBase<JsonTemplateForInjury> {
    private DatePicker         dateOfInjuryPicker;
    private DatePicker         dateOfReturnPicker;
    private TextArea           descriptionArea;
    private TextArea           trainingStatusComment;
    private InjurySpotlightTextField injurySpotlightSearchField;
    private ComboBox<JsonTemplateForInjuryType>           injuryTypeComboBox;
    private ComboBox<JsonTemplateForInjuryClassification> injuryClassificationComboBox;
    private ComboBox<JsonTemplateForActivity>             activityComboBox;
    private ComboBox<JsonTemplateForInjuryMechanism>      actionComboBox;
    private ComboBox<JsonTemplateForTrainingStatus>       statusComboBox;
    private BodyView           bodyViewFront;
    private BodyView           bodyViewBack;
    private PainChart          painChart;
    /**
     * Pains added in the chart since the last save. done() saves each one against the stored
     * problem and then empties the list.
     */
    private List<JsonPain>     addedPains = new ArrayList<>();
    /**
     * Pains that were already saved and were then removed in the chart. A pain removed before it
     * was ever saved is taken out of addedPains and never lands here.
     */
    private List<JsonPain>     removedPains = new ArrayList<>();
    
    /**
     * newProblem goes to the base class; through isNewProblem() it decides whether the injury
     * search field grabs focus once it is shown.
     */
    public ReportInjuryDialog(MainPane mainPane, boolean newProblem) {
        super(mainPane, MedicalConstants.ProblemType.Injury, newProblem);
        setTitle(MedicalApp.i18n.translate("Report_Injury"));

        getStyleClass().add("report-injury-dialog");

        GridPane grid = getGridPane();

        // Two 50% columns give the left and right halves equal width, whatever their content asks
        // for.
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        col1.setPercentWidth(50);
        col2.setPercentWidth(50);
        col1.setFillWidth(true);
        col2.setFillWidth(true);
        getGridPane().getColumnConstraints().setAll(col1, col2);

        GridPane lhs = createLeftHandSide();
        GridPane rhs = createRightHandSide();
        
        // The footer takes the second row, spans both halves and takes any spare height.
        GridPane.setColumnSpan(footerPane, 2);
        GridPane.setVgrow(footerPane, Priority.ALWAYS);
        GridPane.setFillWidth(footerPane, true);
        GridPane.setFillHeight(footerPane, true);
        grid.add(lhs, 0, 0);
        grid.add(rhs, 1, 0);
        grid.add(footerPane, 0, 1);

        setOnDone(() -> done());

        // The current user is the default reporter. When an existing problem with a registeredBy
        // id is loaded, the user found for that id replaces it.
        setReportedBy(mainPane.getUser());

        // Runs when the problem is replaced. A null problem leaves every field as it is. The
        // loading flag set here is cleared only by the finally block of the server call below, so
        // it stays on while the server work runs.
        problemProperty().addListener(it -> {
            JsonProblem problem = getProblem();
            if (problem != null) {
                setLoading(true);
                dateOfInjuryPicker.setValue(problem.getTheTime());
                dateOfReturnPicker.setValue(problem.returnToTraining);
                descriptionArea.setText(problem.problemDescription);
                trainingStatusComment.setText(problem.dashboardComment);

                JsonSelfReporting.XpsBodyChart bodyChart = problem.bodyChart;
                if (bodyChart != null) {
                    bodyViewFront.load(bodyChart);
                    bodyViewBack.load(bodyChart);
                }

                // Each combo is matched by id against the id stored on the problem. If no entry
                // matches, for example because the list is still empty, that combo keeps its
                // current value.
                getTrainingStatus().stream().filter(status -> status.id.equals(problem.trainingStatus)).findFirst()
                        .ifPresent(status -> statusComboBox.setValue(status));

                getInjuryClassifications().stream().filter(classification -> classification.id.equals(problem.injuryClassification)).findFirst()
                        .ifPresent(classification -> injuryClassificationComboBox.setValue(classification));

                getActivities().stream().filter(activity -> activity.id.equals(problem.injuryActivity)).findFirst()
                        .ifPresent(activity -> activityComboBox.setValue(activity));

                getInjuryMechanisms().stream().filter(mechanism -> mechanism.id.equals(problem.injuryAction)).findFirst()
                        .ifPresent(mechanism -> actionComboBox.setValue(mechanism));

                getInjuryTypes().stream().filter(injuryType -> injuryType.id.equals(problem.injuryType)).findFirst()
                        .ifPresent(injuryType -> injuryTypeComboBox.setValue(injuryType));

                // Busy and loading are reset together in the finally block below, whether the
                // lookups succeed or fail.
                mainPane.setBusy(true);
                // The server lookups run inside ServerCall.call, and every change they make to the
                // UI goes through Platform.runLater.
                ServerCall.call(() -> {
                    try {
                        ServerSession serverSession = mainPane.getServerSession();
                        JsonTemplateForInjury templateForInjury = serverSession.findTemplateForInjury(problem.problemTemplate);
                        JsonPain[] pain = serverSession.getPain(problem);
                        if (templateForInjury != null) {
                            Platform.runLater(() -> {
                                // Setting the selection also updates the search field through the
                                // bidirectional binding. The loading flag is set around these
                                // changes as well.
                                setLoading(true);
                                try {
                                    setSelectedInjury(templateForInjury);
                                    // The field's text comes from its own converter, so it reads
                                    // the same as when the user picks this injury from the search.
                                    injurySpotlightSearchField.setText(injurySpotlightSearchField.getConverter().toString(templateForInjury));
                                    painChart.load(pain);
                                } finally {
                                    setLoading(false);
                                }
                            });
                        }
                        // With no registeredBy id, the reporter stays the one set before, at first
                        // the current user.
                        Long registeredBy = problem.registeredBy;
                        if (registeredBy != null) {
                            JsonRealUser user = serverSession.findUser(registeredBy);
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    setReportedBy(user);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A failure in any of the three lookups shows this one message. Any
                        // runLater already queued before the failure still runs.
                        mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_find_an_injury_specification_on_the_server."), e);
                        e.printStackTrace();
                    } finally {
                        // Queued after the runLater calls above, so busy and loading are cleared
                        // only after the template, the pains and the reporter have been applied.
                        Platform.runLater(() -> {
                            mainPane.setBusy(false);
                            setLoading(false);
                        });
                    }
                });
            }
        });
    }

    /**
     * Eight 12.5% columns let fields share a row by their spans: date 3 + reporter 5, and type 4 +
     * classification 4. Labels sit on even rows 0 to 12, their fields on the odd row below, and
     * the pain chart on row 14.
     */
    private GridPane createLeftHandSide() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("lhs-grid-pane");

        for (int i=0; i<8; ++i) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(12.5);
            grid.getColumnConstraints().add(col);
        }
        
        Label label1 = createFieldNameLabel(MedicalApp.i18n.translate("PLAYER"));
        Label label2 = createFieldNameLabel(MedicalApp.i18n.translate("DATE_OF_INJURY") + " *");
        Label label3 = createFieldNameLabel(MedicalApp.i18n.translate("REPORTED_BY") + " *");
        Label label4 = createFieldNameLabel(MedicalApp.i18n.translate("INJURY_NAME") + " *");
        Label label5 = createFieldNameLabel(MedicalApp.i18n.translate("TYPE") + " *");
        Label label6 = createFieldNameLabel(MedicalApp.i18n.translate("CLASSIFICATION") + " *");
        Label label7 = createFieldNameLabel(MedicalApp.i18n.translate("ACTIVITY") + " *");
        Label label8 = createFieldNameLabel(MedicalApp.i18n.translate("ACTION") + " *");
        Label label9 = createFieldNameLabel(MedicalApp.i18n.translate("DESCRIPTION") + " *");
        grid.add(label1, 0, 0);
        grid.add(label2, 0, 2);
        grid.add(label3, 3, 2);
        grid.add(label4, 0, 4);
        grid.add(label5, 0, 6);
        grid.add(label6, 4, 6);
        grid.add(label7, 0, 8);
        grid.add(label8, 0, 10);
        grid.add(label9, 0, 12);
        GridPane.setColumnSpan(label1, 8);
        GridPane.setColumnSpan(label2, 3);
        GridPane.setColumnSpan(label3, 5);
        GridPane.setColumnSpan(label4, 8);
        GridPane.setColumnSpan(label5, 4);
        GridPane.setColumnSpan(label6, 4);
        GridPane.setColumnSpan(label7, 8);
        GridPane.setColumnSpan(label8, 8);
        GridPane.setColumnSpan(label9, 8);

        PatientField playerLabel = createPatientField();
        playerLabel.patientProperty().bind(patientProperty());

        Label reportedByField = createFieldValueLabel();
        // The text is recomputed whenever reportedByProperty changes, and is empty while no
        // reporter is set.
        reportedByField.textProperty().bind(Bindings.createStringBinding(() -> {
            return getReportedBy() != null ? getReportedBy().toString() : "";
        }, reportedByProperty()));

        dateOfInjuryPicker = createFieldDatePicker();
        // Today is the default. Loading a problem replaces it with the problem's time.
        dateOfInjuryPicker.setValue(LocalDate.now());

        injuryTypeComboBox = createFieldBox();
        injuryClassificationComboBox = createFieldBox();
        activityComboBox = createFieldBox();
        actionComboBox = createFieldBox();

        // Each combo shows the dialog's own observable list, so entries put into those lists later
        // show up in the combo.
        injuryTypeComboBox.setItems(getInjuryTypes());
        injuryClassificationComboBox.setItems(getInjuryClassifications());
        activityComboBox.setItems(getActivities());
        actionComboBox.setItems(getInjuryMechanisms());

        descriptionArea = createFieldTextArea();
        trainingStatusComment = createSixLineTextArea();
        painChart = new PainChart(this);
        // Each pain added in the chart is remembered so the next save can store it.
        painChart.setOnAddPain(pain -> addedPains.add(pain));
        // An unsaved pain just leaves the list; a saved one is deleted when the dialog saves.
        painChart.setOnRemovePain(pain -> {
            if (!addedPains.remove(pain)) {
                removedPains.add(pain);
            }
        });

        descriptionArea.setPromptText(MedicalApp.i18n.translate("Add_Description_..."));
        injurySpotlightSearchField = createInjurySpotlightTextField(getMainPane().getServerSession());
        // Focus is requested only once the field is part of a scene, and only for a new report.
        if (isNewProblem()) {
            injurySpotlightSearchField.sceneProperty().addListener(it -> {
                if (injurySpotlightSearchField.getScene() != null) {
                    injurySpotlightSearchField.requestFocus();
                }
            });
        }
        // Bidirectional: a pick in the search field updates selectedInjury, and setSelectedInjury
        // during loading updates the field's selection.
        selectedInjury.bindBidirectional(injurySpotlightSearchField.selectedItemProperty());

        // Each value listed here is tied to the label of its required field, the ones marked with
        // " *".
        markRequired(dateOfInjuryPicker.valueProperty(), label2);
        markRequired(selectedInjury, label4);
        markRequired(injuryTypeComboBox.valueProperty(), label5);
        markRequired(injuryClassificationComboBox.valueProperty(), label6);
        markRequired(activityComboBox.valueProperty(), label7);
        markRequired(actionComboBox.valueProperty(), label8);
        markRequired(descriptionArea.textProperty(), label9);

        grid.add(playerLabel, 0, 1);
        grid.add(dateOfInjuryPicker, 0, 3);
        grid.add(reportedByField, 3, 3);
        grid.add(injurySpotlightSearchField, 0, 5);
        grid.add(injuryTypeComboBox, 0, 7);
        grid.add(injuryClassificationComboBox, 4, 7);
        grid.add(activityComboBox, 0, 9);
        grid.add(actionComboBox, 0, 11);
        grid.add(descriptionArea, 0, 13);
        grid.add(painChart, 0, 14);
        GridPane.setColumnSpan(playerLabel, 8);
        GridPane.setColumnSpan(dateOfInjuryPicker, 3);
        GridPane.setColumnSpan(reportedByField, 5);
        GridPane.setColumnSpan(injurySpotlightSearchField, 8);
        GridPane.setColumnSpan(injuryTypeComboBox, 4);
        GridPane.setColumnSpan(injuryClassificationComboBox, 4);
        GridPane.setColumnSpan(activityComboBox, 8);
        GridPane.setColumnSpan(actionComboBox, 8);
        GridPane.setColumnSpan(descriptionArea, 8);
        GridPane.setColumnSpan(painChart, 8);


        return grid;
    }

    /**
     * Creates the right-hand controls and keeps them in fields, because the problem listener and
     * done() read and write them later.
     */
    private GridPane createRightHandSide() {
        dateOfReturnPicker = createFieldDatePicker(true);
        statusComboBox = createFieldBox();
        statusComboBox.setItems(getTrainingStatus());
        bodyViewFront = new BodyView();
        bodyViewBack = new BodyView();
        return createRightHandSide(this, dateOfReturnPicker, statusComboBox, trainingStatusComment, bodyViewFront, bodyViewBack);
    }

    /**
     * Lays out controls that the caller created and owns. The invoker is marked dirty when a body
     * view changes, and it receives the required-field rule for the training status. Nothing else
     * of the invoker is used.
     */
    public static GridPane createRightHandSide(DialogBase invoker, DatePicker dateOfReturnPicker,
                                               ComboBox<JsonTemplateForTrainingStatus> statusComboBox, Node trainingStatusComment,
                                               BodyView bodyViewFront, BodyView bodyViewBack) {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("rhs-grid-pane");

        // The length limit applies only when the comment node is a text input. Any other node is
        // placed without it.
        if (trainingStatusComment instanceof TextInputControl) {
            MedicalUIFactory.limitStringLength((TextInputControl) trainingStatusComment, JsonProblem.DASHBOARD_COMMENT_MAX_LENGTH);
        }

        for (int i=0; i<5; ++i) {
            ColumnConstraints col = new ColumnConstraints();
            col.setFillWidth(true);
            // Columns 1 and 3 are fixed at 150 px, and columns 0, 2 and 4 share the rest. The
            // return date spans columns 0 to 1, and the status spans columns 2 to 4.
            if (i == 1 || i == 3) {
                col.setMaxWidth(150.0);
                col.setMinWidth(150.0);
                col.setPrefWidth(150.0);
            } else {
                col.setHgrow(Priority.ALWAYS);
            }
            grid.getColumnConstraints().add(col);
        }

        // Only the back view has its mode set here; the front view keeps whatever mode BodyView
        // starts with.
        bodyViewBack.setMode(BodyView.Mode.BACK);

        // A change while a view is loading does not mark the dialog dirty, so calling load() from
        // the problem listener leaves the dialog clean.
        bodyViewFront.addListener(it -> {
            if (!bodyViewFront.loading) {
                invoker.markDirty();
            }
        });
        bodyViewBack.addListener(it -> {
            if (!bodyViewBack.loading) {
                invoker.markDirty();
            }
        });

        // Each view sits in a Group, which lays out its children at their preferred size instead
        // of stretching them to fill the HBox.
        Group group1 = new Group();
        Group group2 = new Group();

        group1.getChildren().add(bodyViewFront);
        group2.getChildren().add(bodyViewBack);

        HBox bodyBox = new HBox(group1, group2);
        bodyBox.setAlignment(Pos.TOP_CENTER);
        bodyBox.getStyleClass().add("body-box");
        GridPane.setMargin(bodyBox, new Insets(0, 0, 30, 0));
        grid.add(bodyBox, 0, 0);
        GridPane.setColumnSpan(bodyBox, 5);

        Label title = new Label(MedicalApp.i18n.translate("For_Coaching_Staff"));
        title.getStyleClass().add("inner-header");
        GridPane.setMargin(title, new Insets(0, 0, 25, 0));
        grid.add(title, 0, 1);
        GridPane.setColumnSpan(title, 5);

        Label label1 = createFieldNameLabel(ReportIllnessDialog.ESTIMATED_RETURN_DATE_PICKER_PROMPT);
        Label label2 = createFieldNameLabel(MedicalApp.i18n.translate("TRAINING_STATUS") + " *");
        Label label3 = createFieldNameLabel(MedicalApp.i18n.translate("Training_Status_Comment").toUpperCase());
        grid.add(label1, 0, 2);
        grid.add(label2, 2, 2);
        grid.add(label3, 0, 4);
        GridPane.setColumnSpan(label3, 5);
        GridPane.setColumnSpan(label1, 2);
        GridPane.setColumnSpan(label2, 3);

        dateOfReturnPicker.setMaxWidth(Double.MAX_VALUE);

        statusComboBox.setButtonCell(new TrainingStatusListCell());
        statusComboBox.setCellFactory(view -> new TrainingStatusListCell());

        statusComboBox.setMaxWidth(Double.MAX_VALUE);
        // fromString always returns null, so typed text can never pick a status. A null value
        // shows as an empty string.
        statusComboBox.setConverter(new StringConverter<JsonTemplateForTrainingStatus>() {
            @Override
            public String toString(JsonTemplateForTrainingStatus status) {
                return status == null ? "" : status.toString();
            }

            @Override
            public JsonTemplateForTrainingStatus fromString(String s) {
                return null;
            }
        });

        invoker.markRequired(statusComboBox.valueProperty(), label2);

        grid.add(dateOfReturnPicker, 0, 3);
        grid.add(statusComboBox, 2, 3);
        grid.add(trainingStatusComment, 0, 5);

        GridPane.setColumnSpan(dateOfReturnPicker, 2);
        GridPane.setColumnSpan(statusComboBox, 3);
        GridPane.setColumnSpan(trainingStatusComment, 5);

        return grid;
    }

    /**
     * These lists start empty. The combos and the problem listener use whatever entries they hold
     * at the time.
     */
    private final ObservableList<JsonTemplateForInjuryType> injuryTypes = FXCollections.observableArrayList();
    private final ObservableList<JsonTemplateForInjuryClassification> injuryClassifications = FXCollections.observableArrayList();
    private final ObservableList<JsonTemplateForActivity> activities = FXCollections.observableArrayList();
    private final ObservableList<JsonTemplateForInjuryMechanism> injuryMechanisms = FXCollections.observableArrayList();
    private final ObservableList<JsonTemplateForTrainingStatus> trainingStatuses = FXCollections.observableArrayList();

    public ObservableList<JsonTemplateForTrainingStatus> getTrainingStatus() {
        return trainingStatuses;
    }

    public ObservableList<JsonTemplateForInjuryType> getInjuryTypes() {
        return injuryTypes;
    }

    public ObservableList<JsonTemplateForInjuryClassification> getInjuryClassifications() {
        return injuryClassifications;
    }

    public ObservableList<JsonTemplateForActivity> getActivities() {
        return activities;
    }

    public ObservableList<JsonTemplateForInjuryMechanism> getInjuryMechanisms() {
        return injuryMechanisms;
    }

    /**
     * The chosen injury template. It is bound to the search field, marked as required, set while
     * loading and read by done().
     */
    private ObjectProperty<JsonTemplateForInjury> selectedInjury = new SimpleObjectProperty<>();

    private JsonTemplateForInjury getSelectedInjury() {
        return selectedInjury.get();
    }

    private void setSelectedInjury(JsonTemplateForInjury selectedInjury) {
        this.selectedInjury.set(selectedInjury);
    }

    /**
     * If nothing changed, no server call is made: the problem is highlighted and all dialogs are
     * hidden. Otherwise the save runs, and the dialog stays open.
     */
    private void done() {
        MainPane mainPane = getMainPane();
        if (!isDirty()) {
            mainPane.highlight(getProblem());
            mainPane.getDialogPane().hideAllDialogs();
        } else {
            ServerSession serverSession = mainPane.getServerSession();

            // The control values are read here, before the call starts, so the save uses what the
            // fields held when done() was invoked.
            LocalDate dateOfInjury = dateOfInjuryPicker.getValue();
            LocalDate dateOfReturn = dateOfReturnPicker.getValue();
            String description = descriptionArea.getText();
            JsonTemplateForInjury jsonTemplateForInjury = getSelectedInjury();
            JsonTemplateForInjuryType injuryType = injuryTypeComboBox.getValue();
            JsonTemplateForInjuryClassification injuryClassification = injuryClassificationComboBox.getValue();
            JsonTemplateForActivity activity = activityComboBox.getValue();
            JsonTemplateForInjuryMechanism action = actionComboBox.getValue();
            JsonTemplateForTrainingStatus status = statusComboBox.getValue();

            ServerCall.call(() -> {
                try {
                    JsonTemplateForInjury templateForInjury = jsonTemplateForInjury;
                    // injuries without an id are new and get stored as institution templates first
                    if (templateForInjury.id == null) {
                        // The template the server returns, not the local one, is passed to
                        // saveInjury below.
                        templateForInjury = (JsonTemplateForInjury) serverSession.saveTemplateForMyInstitution(jsonTemplateForInjury);
                    }

                    JsonPatient patient = getPatient();
                    // One body chart is built from both views together.
                    JsonSelfReporting.XpsBodyChart bodyChart = BodyView.getBodyChart(bodyViewBack, bodyViewFront);
                    JsonProblem problem = serverSession.saveInjury(patient, getProblem(), dateOfInjury, description, dateOfReturn, status, templateForInjury, injuryType, injuryClassification, activity, action, bodyChart, trainingStatusComment.getText());
                    // Setting the saved problem fires the problemProperty listener in the
                    // constructor, which refills the fields from it, so it is set on the FX thread.
                    Platform.runLater(() -> setProblem(problem));

                    // Pains are saved one by one after the injury, because each pain needs the
                    // stored problem. Each list is emptied once it is done, so a later save of the
                    // still open dialog sends them no second time.
                    if (!addedPains.isEmpty()) {
                        for (JsonPain pain : addedPains) {
                            // Each new pain is stored against the saved problem with its own time
                            // and level, with null as the second argument.
                            serverSession.savePain(problem, null, pain.theTime, pain.painLevel);
                        }
                        addedPains.clear();
                    }
                    for (JsonPain pain : removedPains) {
                        serverSession.deletePainEntry(pain);
                    }
                    removedPains.clear();

                    // The footer's changes are saved against the same stored problem, after the
                    // pains.
                    footerPane.saveChanges(problem);

                    mainPane.refreshPatient(patient);

                    // Notifying the trainers runs on the FX thread, after the save, with an empty
                    // completion callback.
                    Platform.runLater(() -> notifyTrainers(problem, patient, () -> {
                    }));
                } catch (Exception e) {
                    // An exception ends the save at that step, so the steps after it do not run.
                    mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_save_an_injury_on_the_server."), e);
                    e.printStackTrace();
                }
            });
        }
    }

	/**
	 * The notification text is built from the patient and the current return date, status and
	 * comment. It reflects edits that have not been saved yet.
	 */
	@Override
	protected String createDefaultMessage() {
		return getMainPane().createDefaultNotificationMessage(MedicalConstants.ProblemType.Injury, getPatient(), dateOfReturnPicker.getValue(), statusComboBox.getValue(), trainingStatusComment.getText());
	}
}
