/*
 * Shows an illness problem for viewing. The layout has two 50% columns, with the footer across
 * both below them. On the left are labels plus the description and attachments; on the right,
 * ReportIllnessDialog.createRightHandSide builds the return date, training status and comment
 * controls. Each change of the problem property runs server lookups in sequence that fill the
 * labels, set the title and preset the right-hand controls, all under the loading flag.
 * createDefaultMessage builds notification text from the patient and the right-hand values.
 */
package com.bramelia.apps.mm.dialogs.view;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.Util;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.report.ReportIllnessDialog;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForIllnessClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ViewIllnessDialog extends ViewProblemDialogBase<JsonTemplateForInjury> {

    private Label dateOfIllnessLabel;
    /**
     * A Text rather than a Label, so the description can wrap at a fixed width set in
     * createLeftHandSide.
     */
    private Text descriptionLabel;
    private Label illnessClassificationLabel;
    private Label reportedByLabel;
    private Label playerLabel;

    public ViewIllnessDialog(MainPane mainPane) {
        super(mainPane, MedicalConstants.ProblemType.Illness);

        setSubtitle(MedicalApp.i18n.translate("Illness"));
        getStyleClass().addAll("report-illness-dialog", "view-illness-dialog");

        GridPane grid = getGridPane();
        ColumnConstraints leftColumn = new ColumnConstraints();
        ColumnConstraints rightColumn = new ColumnConstraints();
        leftColumn.setPercentWidth(50);
        rightColumn.setPercentWidth(50);
        leftColumn.setFillWidth(true);
        rightColumn.setFillWidth(true);
        // Two equal columns, so the left and right sides each take half the dialog width.
        getGridPane().getColumnConstraints().setAll(leftColumn, rightColumn);

        // Build the left-hand and right-hand sides
        VBox lhs = createLeftHandSide();
        // Must run after createLeftHandSide, which creates trainingStatusComment; this side passes
        // that area on, and reversing the calls would pass null.
        GridPane rhs = createRightHandSide();

        // The footer spans both columns of row 1, so it sits under both sides.
        GridPane.setColumnSpan(footerPane, 2);
        GridPane.setVgrow(footerPane, Priority.ALWAYS);
        GridPane.setFillWidth(footerPane, true);
        GridPane.setFillHeight(footerPane, true);

        grid.add(lhs, 0, 0);
        grid.add(rhs, 1, 0);
        grid.add(footerPane, 0, 1);

        problemProperty().addListener(observable -> {
            setLoading(true);
            try {
                JsonProblem problem = getProblem();
                // A null problem leaves every field as it was; only the loading flag is toggled.
                if (problem != null) {
                    Long patientID = problem.patient;
                    ServerSession serverSession = mainPane.getServerSession();
                    // The lookups run in sequence. If one throws, the user is shown the error and
                    // the remaining fields keep their old values, while earlier fields are already
                    // updated.
                    try {
                        JsonPatient patient = serverSession.findPatient(patientID);
                        playerLabel.setText(patient.toString());
                        // The date comes from the problem's own time, formatted short, not from a
                        // lookup.
                        dateOfIllnessLabel.setText(Util.formatDateShort(problem.getTheTime()));

                        JsonRealUser user = serverSession.findUser(problem.registeredBy);
                        reportedByLabel.setText(user.toString());

                        Long problemTemplateId = problem.problemTemplate;
                        JsonTemplateForIllness templateForIllness = serverSession.findTemplateForIllness(problemTemplateId);
                        // The title becomes the illness template's name, possibly shortened, while
                        // the subtitle set in the constructor stays on the generic illness text.
                        setTitle(templateForIllness.getNameThatMightBeShortened());

                        Long illnessClassificationId = problem.illnessClassification;
                        JsonTemplateForIllnessClassification templateForIllnessClassification = serverSession.findTemplateForIllnessClassification(illnessClassificationId);
                        illnessClassificationLabel.setText(templateForIllnessClassification.toString());

                        descriptionLabel.setText(problem.problemDescription);

                        // The return date is taken directly from the problem, so the picker shows
                        // the stored value.
                        dateOfReturnPicker.setValue(problem.returnToTraining);

                        Long statusId = problem.trainingStatus;
                        JsonTemplateForTrainingStatus templateForTrainingStatus = serverSession.findTemplateForTrainingStatus(statusId);
                        statusComboBox.setValue(templateForTrainingStatus);
                        trainingStatusComment.setText(problem.dashboardComment);
                    } catch (Exception e) {
                        // Posted, so the error opens above this dialog, which MainPane shows only
                        // after setting its problem.
                        Platform.runLater(() -> mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_the_illness_details."), e));
                        e.printStackTrace();
                    }
                }
            } finally {
                // Runs even when a lookup fails, so the dialog never stays in the loading state.
                setLoading(false);
            }
        });
    }

    private VBox createLeftHandSide() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("lhs-grid-pane");

        // Eight equal columns of 12.5%: the date takes columns 0 to 2 and the reporter columns 3
        // to 7, matching the report dialog's layout.
        for (int i = 0; i < 8; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(100.0 / 8.0);
            grid.getColumnConstraints().add(col);
        }
        // Six rows hold three label-over-value pairs: player, date with reporter, and
        // classification.
        for (int i = 0; i < 6; i++) {
            RowConstraints row = new RowConstraints();
            row.setFillHeight(true);
            grid.getRowConstraints().add(row);
        }

        Label playerNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("PLAYER"));
        Label dateNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("DATE_OF_ILLNESS"));
        Label reportedByNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("REPORTED_BY"));
        Label classificationNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("CLASSIFICATION"));
        Label descriptionNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("DESCRIPTION"));
        // The description and attachments labels stay out of the grid; they go into the VBox below
        // it.
        Label attachmentsNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("ATTACHMENTS"));

        grid.add(playerNameLabel, 0, 0);
        grid.add(dateNameLabel, 0, 2);
        grid.add(reportedByNameLabel, 3, 2);
        grid.add(classificationNameLabel, 0, 4);

        GridPane.setColumnSpan(playerNameLabel, 8);
        GridPane.setColumnSpan(dateNameLabel, 3);
        GridPane.setColumnSpan(reportedByNameLabel, 5);
        GridPane.setColumnSpan(classificationNameLabel, 8);

        // Visibility and managed state are both bound, so with no attachments the label is hidden
        // and takes no layout space.
        attachmentsNameLabel.visibleProperty().bind(Bindings.isNotEmpty(attachmentsPane.getAttachments()));
        attachmentsNameLabel.managedProperty().bind(Bindings.isNotEmpty(attachmentsPane.getAttachments()));

        // Re-syncs the attachments pane whenever the footer entries change, and once right away
        // for entries already present.
        footerPane.getEntries().addListener((InvalidationListener) observable -> {
            updateAttachmentsPane(attachmentsPane);
        });
        updateAttachmentsPane(attachmentsPane);

        playerLabel = createFieldValueLabel();
        reportedByLabel = createFieldValueLabel();
        dateOfIllnessLabel = createFieldValueLabel();
        illnessClassificationLabel = createFieldValueLabel();
        descriptionLabel = createFieldValueText();
        descriptionLabel.getStyleClass().add("description");
        // A fixed 400-pixel wrapping width makes long descriptions break onto new lines instead of
        // widening the column.
        descriptionLabel.setWrappingWidth(400);
        // Created on the left side but shown on the right, via createRightHandSide.
        trainingStatusComment = createSixLineTextArea();

        grid.add(playerLabel, 0, 1);
        grid.add(dateOfIllnessLabel, 0, 3);
        grid.add(reportedByLabel, 3, 3);
        grid.add(illnessClassificationLabel, 0, 5);

        GridPane.setColumnSpan(playerLabel, 8);
        GridPane.setColumnSpan(dateOfIllnessLabel, 3);
        GridPane.setColumnSpan(reportedByLabel, 5);
        GridPane.setColumnSpan(illnessClassificationLabel, 8);

        VBox.setMargin(descriptionNameLabel, new Insets(0, 0, 5, 0));
        VBox.setMargin(attachmentsNameLabel, new Insets(0, 0, 10, 0));
        VBox.setMargin(descriptionLabel, new Insets(0, 0, 15, 0));

        // The order here is the top-to-bottom display order: grid, description heading and text,
        // then attachments heading and buttons.
        VBox vBox = new VBox(grid, descriptionNameLabel, descriptionLabel, attachmentsNameLabel, attachmentsPane);
        vBox.getStyleClass().add("wrapper-box");

        return vBox;
    }

    private GridPane createRightHandSide() {
        dateOfReturnPicker = createFieldDatePicker(true);
        statusComboBox = createFieldBox();
        // The items come from this class's own list, through the override below.
        statusComboBox.setItems(getTrainingStatus());

        return ReportIllnessDialog.createRightHandSide(this, dateOfReturnPicker, statusComboBox, trainingStatusComment);
    }

    /**
     * Initialized before the constructor body runs, so the list already exists when
     * createRightHandSide reads it.
     */
    private final ObservableList<JsonTemplateForTrainingStatus> trainingStatuses = FXCollections.observableArrayList();

    @Override
    public ObservableList<JsonTemplateForTrainingStatus> getTrainingStatus() {
        return trainingStatuses;
    }

    /**
     * Passes the illness problem type with the current patient, return date, status and comment
     * text, so the message reflects any edits made in the view.
     */
    @Override
    protected String createDefaultMessage() {
        return getMainPane().createDefaultNotificationMessage(
                MedicalConstants.ProblemType.Illness,
                getPatient(),
                dateOfReturnPicker.getValue(),
                statusComboBox.getValue(),
                trainingStatusComment.getText());
    }
}
