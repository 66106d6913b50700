/*
 * Displays one stored injury in two columns: a left side of fixed facts (player, date, reporter,
 * injury templates, description, pain chart, attachments) and a right side, laid out by
 * ReportInjuryDialog.createRightHandSide, holding the return date, training status, comment and
 * two non-editable body views. The constructor builds both sides before it registers the problem
 * listener, so every control that listener fills already exists. Each new problem is resolved
 * field by field through the ServerSession. Pain additions and removals in the chart are only
 * collected, and reach the server when saveAdditionalData runs.
 */
package com.bramelia.apps.mm.dialogs.view;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.Util;
import com.bramelia.apps.mm.controls.BodyView;
import com.bramelia.apps.mm.controls.PainChart;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.report.ReportInjuryDialog;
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

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ViewInjuryDialog extends ViewProblemDialogBase<JsonTemplateForInjury> {
    private Label playerLabel;
    private Label dateOfInjuryLabel;
    private Label reportedByLabel;

    /**
     * A Text rather than a Label, so its lines wrap at the 400 wrapping width set in
     * createLeftHandSide.
     */
    private Text descriptionLabel;

    private Label injuryTypeLabel;
    private Label injuryClassificationLabel;
    private Label activityLabel;
    private Label actionLabel;

    /**
     * Both views are loaded with the same body chart object each time a problem is shown.
     */
    private BodyView bodyViewFront;
    private BodyView bodyViewBack;

    private PainChart painChart;

    // pain entries edited in the chart, persisted in saveAdditionalData
    private List<JsonPain> addedPains = new ArrayList<>();
    /**
     * Holds only pains that were not in addedPains when removed, since a pain still in addedPains
     * is just taken out of that list instead.
     */
    private List<JsonPain> removedPains = new ArrayList<>();

    public ViewInjuryDialog(MainPane mainPane) {
        // The Injury problem type given to the base class is also the one createDefaultMessage
        // passes to the main pane.
        super(mainPane, MedicalConstants.ProblemType.Injury);

        setSubtitle(MedicalApp.i18n.translate("Injury"));

        getStyleClass().addAll("report-injury-dialog", "view-injury-dialog");

        GridPane grid = getGridPane();

        // Two 50% columns: the left side goes in column 0, the right side in column 1, and the
        // footer in row 1 spanning both.
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        col1.setPercentWidth(50);
        col2.setPercentWidth(50);
        col1.setFillWidth(true);
        col2.setFillWidth(true);

        getGridPane().getColumnConstraints().setAll(
                col1,
                col2
        );

        // Both builders assign the labels, chart and inherited editor fields that the listener
        // below and createDefaultMessage use. The left side must be built first because it creates
        // trainingStatusComment, which createRightHandSide passes on.
        VBox lhs = createLeftHandSide();
        GridPane rhs = createRightHandSide();

        GridPane.setColumnSpan(footerPane, 2);
        // Extra vertical space goes to the footer row rather than to the two sides.
        GridPane.setVgrow(footerPane, Priority.ALWAYS);
        GridPane.setFillWidth(footerPane, true);
        GridPane.setFillHeight(footerPane, true);

        grid.add(lhs, 0, 0);
        grid.add(rhs, 1, 0);
        grid.add(footerPane, 0, 1);

        // Every change of the problem refills all fields and drops the pain edits made for the
        // previous one. A null problem leaves the fields showing the previous problem. The finally
        // block clears the loading state even when a lookup throws.
        problemProperty().addListener(it -> {
            setLoading(true);
            try {
                JsonProblem problem = getProblem();
                if (problem != null) {
                    // Cleared before any lookup, so a load that fails part way still discards
                    // edits that belonged to the previous problem.
                    addedPains.clear();
                    removedPains.clear();
                    Long patientID = problem.patient;
                    ServerSession serverSession = mainPane.getServerSession();
                    JsonPatient patient;
                    // Fields are filled in order, and the first failing lookup stops the rest.
                    // Fields already set show the new problem, later ones keep old values, and the
                    // user is shown the error.
                    try {
                        patient = serverSession.findPatient(patientID);
                        playerLabel.setText(patient.toString());
                        dateOfInjuryLabel.setText(Util.formatDateShort(problem.getTheTime()));
                        JsonRealUser user = serverSession.findUser(problem.registeredBy);
                        reportedByLabel.setText(user.toString());

                        Long problemTemplateId = problem.problemTemplate;
                        JsonTemplateForInjury templateForInjury = serverSession.findTemplateForInjury(problemTemplateId);
                        // The title shows the injury template name, while the subtitle set in the
                        // constructor stays the translated word for Injury.
                        setTitle(templateForInjury.getNameThatMightBeShortened());

                        Long injuryTypeId = problem.injuryType;
                        JsonTemplateForInjuryType templateForInjuryType = serverSession.findTemplateForInjuryType(injuryTypeId);
                        injuryTypeLabel.setText(templateForInjuryType.toString());

                        Long injuryClassificationId = problem.injuryClassification;
                        JsonTemplateForInjuryClassification templateForInjuryClassification = serverSession.findTemplateForInjuryClassification(injuryClassificationId);
                        injuryClassificationLabel.setText(templateForInjuryClassification.toString());

                        Long activityId = problem.injuryActivity;
                        JsonTemplateForActivity templateForActivity = serverSession.findTemplateForActivity(activityId);
                        activityLabel.setText(templateForActivity.toString());

                        Long actionId = problem.injuryAction;
                        JsonTemplateForInjuryMechanism templateForInjuryMechanism = serverSession.findTemplateForInjuryMechanism(actionId);
                        actionLabel.setText(templateForInjuryMechanism.toString());

                        descriptionLabel.setText(problem.problemDescription);

                        // The return date, status and comment are the editable part of the dialog.
                        // They start from the stored problem, and createDefaultMessage later reads
                        // whatever they hold by then.
                        dateOfReturnPicker.setValue(problem.returnToTraining);

                        Long statusId = problem.trainingStatus;
                        JsonTemplateForTrainingStatus templateForTrainingStatus = serverSession.findTemplateForTrainingStatus(statusId);
                        statusComboBox.setValue(templateForTrainingStatus);

                        trainingStatusComment.setText(problem.dashboardComment);

                        // The body chart is optional. When it is null, both body views load an
                        // empty chart, so no earlier problem's locations stay on show.
                        JsonSelfReporting.XpsBodyChart bodyChart = problem.bodyChart != null ? problem.bodyChart : new JsonSelfReporting.XpsBodyChart();
                        bodyViewFront.load(bodyChart);
                        bodyViewBack.load(bodyChart);

                        // The chart gets the server's pain entries for this problem. Any later add
                        // or remove in it goes through the callbacks registered in
                        // createLeftHandSide.
                        painChart.load(serverSession.getPain(problem));

                    } catch (Exception e) {
                        // Posted, so the error opens above this dialog, which MainPane shows only
                        // after setting its problem.
                        Platform.runLater(() -> mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_the_injury_details."), e));
                        e.printStackTrace();
                    }
                }
            } finally {
                setLoading(false);
            }
        });
    }

    /**
     * Added entries are saved before removed ones are deleted, and each list is emptied once it is
     * done, so a later save of the still open dialog sends them no second time. The first exception
     * stops the rest: calls already made stay on the server, and the user sees the error.
     */
    @Override
    protected void saveAdditionalData(JsonProblem problem) {
        ServerSession serverSession = getMainPane().getServerSession();

        try {
            if (!addedPains.isEmpty()) {
                for (JsonPain pain: addedPains) {
                    // Only each entry's time and level are passed, with null as the second
                    // argument; the JsonPain object itself is not sent.
                    serverSession.savePain(problem, null, pain.theTime, pain.painLevel);
                }
                addedPains.clear();
            }

            if (!removedPains.isEmpty()) {
                for (JsonPain pain: removedPains) {
                    // Removed entries are deleted by passing the JsonPain object as the chart
                    // reported it.
                    serverSession.deletePainEntry(pain);
                }
                removedPains.clear();
            }
        } catch (Exception e) {
            getMainPane().showError(MedicalApp.i18n.translate("Error_while_trying_to_save_pain_information"), e);
            e.printStackTrace();
        }
    }

    private VBox createLeftHandSide() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("lhs-grid-pane");

        // Eight equal columns of 100/8 = 12.5% each. A field spanning 4 columns, as type and
        // classification do, takes half the width, and one spanning 8 takes the full width.
        for (int i = 0; i < 8; i++) {
            ColumnConstraints col = new ColumnConstraints();
            grid.getColumnConstraints().add(col);
            col.setPercentWidth(100.0 / 8.0);
        }

        // Ten rows: field names sit in the even rows 0, 2, 4, 6 and 8, and each value sits in the
        // odd row just below, at the same column and span.
        for (int i = 0; i < 10; i++) {
            RowConstraints row = new RowConstraints();
            grid.getRowConstraints().add(row);
        }

        Label label1 = createFieldNameLabel(MedicalApp.i18n.translate("PLAYER"));
        Label label2 = createFieldNameLabel(MedicalApp.i18n.translate("DATE_OF_INJURY"));
        Label label3 = createFieldNameLabel(MedicalApp.i18n.translate("REPORTED_BY"));
        Label label5 = createFieldNameLabel(MedicalApp.i18n.translate("TYPE"));
        Label label6 = createFieldNameLabel(MedicalApp.i18n.translate("CLASSIFICATION"));
        Label label7 = createFieldNameLabel(MedicalApp.i18n.translate("ACTIVITY"));
        Label label8 = createFieldNameLabel(MedicalApp.i18n.translate("ACTION"));
        // The description and attachments headers are not placed in the grid but stacked in the
        // VBox below it.
        Label label9 = createFieldNameLabel(MedicalApp.i18n.translate("DESCRIPTION"));
        Label label10 = createFieldNameLabel(MedicalApp.i18n.translate("ATTACHMENTS"));

        grid.add(label1, 0, 0);
        grid.add(label2, 0, 2);
        grid.add(label3, 4, 2);
        grid.add(label5, 0, 4);
        grid.add(label6, 4, 4);
        grid.add(label7, 0, 6);
        grid.add(label8, 0, 8);


        GridPane.setColumnSpan(label1, 8);
        GridPane.setColumnSpan(label2, 3);
        GridPane.setColumnSpan(label3, 5);
        GridPane.setColumnSpan(label5, 4);
        GridPane.setColumnSpan(label6, 4);
        GridPane.setColumnSpan(label7, 8);
        GridPane.setColumnSpan(label8, 8);

        playerLabel = createFieldValueLabel();
        reportedByLabel = createFieldValueLabel();
        dateOfInjuryLabel = createFieldValueLabel();

        injuryTypeLabel = createFieldValueLabel();
        injuryClassificationLabel = createFieldValueLabel();
        activityLabel = createFieldValueLabel();
        actionLabel = createFieldValueLabel();

        descriptionLabel = createFieldValueText();
        descriptionLabel.getStyleClass().add("description");
        descriptionLabel.setWrappingWidth(400.0);

        // Created here although it is shown on the right side, because createRightHandSide, which
        // runs after this method, hands it to ReportInjuryDialog.createRightHandSide.
        trainingStatusComment = createSixLineTextArea();

        painChart = new PainChart(this);
        // The chart reports each add or remove; edits are only collected here until saved. An
        // unsaved pain just leaves the list; a saved one is deleted when the dialog saves.
        painChart.setOnAddPain(pain -> addedPains.add(pain));
        painChart.setOnRemovePain(pain -> {
            if (!addedPains.remove(pain)) {
                removedPains.add(pain);
            }
        });

        // The attachments header is hidden and takes no layout space while the attachments list is
        // empty.
        label10.visibleProperty().bind(Bindings.isNotEmpty(attachmentsPane.getAttachments()));
        label10.managedProperty().bind(Bindings.isNotEmpty(attachmentsPane.getAttachments()));

        // The cast selects the InvalidationListener overload of addListener for the lambda. Any
        // change to the footer's entries reruns updateAttachmentsPane, and the direct call covers
        // the entries already present.
        footerPane.getEntries().addListener((InvalidationListener) it -> updateAttachmentsPane(attachmentsPane));
        updateAttachmentsPane(attachmentsPane);

        grid.add(playerLabel, 0, 1);
        grid.add(dateOfInjuryLabel, 0, 3);
        grid.add(reportedByLabel, 4, 3);

        grid.add(injuryTypeLabel, 0, 5);
        grid.add(injuryClassificationLabel, 4, 5);
        grid.add(activityLabel, 0, 7);
        grid.add(actionLabel, 0, 9);

        GridPane.setColumnSpan(playerLabel, 8);
        GridPane.setColumnSpan(dateOfInjuryLabel, 3);
        GridPane.setColumnSpan(reportedByLabel, 5);

        GridPane.setColumnSpan(injuryTypeLabel, 4);
        GridPane.setColumnSpan(injuryClassificationLabel, 4);
        GridPane.setColumnSpan(activityLabel, 8);
        GridPane.setColumnSpan(actionLabel, 8);

        VBox.setMargin(label9, new Insets(0, 0, 5, 0));
        VBox.setMargin(label10, new Insets(0, 0, 5, 0));
        VBox.setMargin(painChart, new Insets(40, 0, 40, 0));
        VBox vBox = new VBox(
                grid,
                label9, descriptionLabel,
                painChart,
                label10, attachmentsPane
        );

        vBox.getStyleClass().add("wrapper-box");

        return vBox;
    }

    private GridPane createRightHandSide() {
        // dateOfReturnPicker and statusComboBox are inherited fields assigned here, and the status
        // choices come from getTrainingStatus().
        dateOfReturnPicker = createFieldDatePicker(true);

        statusComboBox = createFieldBox();
        statusComboBox.setItems(getTrainingStatus());

        bodyViewFront = new BodyView();
        // Set non-editable; their contents change through load in the problem listener.
        bodyViewFront.setEditable(false);

        bodyViewBack = new BodyView();
        bodyViewBack.setEditable(false);

        // The arrangement of this side comes from ReportInjuryDialog's static builder, not from
        // this class.
        return ReportInjuryDialog.createRightHandSide(
                this, dateOfReturnPicker,
                statusComboBox, trainingStatusComment,
                bodyViewFront, bodyViewBack
        );
    }

    /**
     * Returns the live list, not a copy, so entries a caller adds here are saved by
     * saveAdditionalData like the chart's additions.
     */
    public List<JsonPain> getAddedPains() {
        return addedPains;
    }

    @Override
    protected String createDefaultMessage() {
        // Built from the current control values, unsaved edits included, and from the base class's
        // patient rather than the one looked up for the labels.
        return getMainPane().createDefaultNotificationMessage(MedicalConstants.ProblemType.Injury, getPatient(), dateOfReturnPicker.getValue(), statusComboBox.getValue(), trainingStatusComment.getText());
    }
}
