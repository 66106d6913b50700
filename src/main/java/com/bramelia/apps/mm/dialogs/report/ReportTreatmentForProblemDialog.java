/*
 * Builds a dialog for reporting a treatment and turns its inputs into a Treatment. The constructor
 * puts a form grid above the inherited footer pane in one full-width column. createGridPane
 * creates the controls and stores them in fields: a patient field bound to the patient property, a
 * date picker set to today, a reporter label, a treatment-type box fed from treatmentTypes, and a
 * description area. loadTreatment copies an existing Treatment into those controls while the
 * loading flag is set, and createTreatment reads them back into a new Treatment. Both rely on the
 * constructor having run createGridPane first.
 */
package com.bramelia.apps.mm.dialogs.report;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.Util;
import com.bramelia.apps.mm.dialogs.PatientField;
import com.bramelia.apps.mm.model.Treatment;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;
import com.bramelia.comps.data.json.JsonTreatment;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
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

public class ReportTreatmentForProblemDialog extends ReportDialogBase<JsonTreatment> {
    /**
     * Assigned in createGridPane rather than at declaration, so these stay null until the
     * constructor has built the form.
     */
    private DatePicker dateOfTreatmentPicker;
    private TextArea descriptionArea;
    private ComboBox<JsonTemplateForTreatmentType> treatmentTypeComboBox;

    public ReportTreatmentForProblemDialog(MainPane mainPane) {
        super(mainPane);

        setTitle(MedicalApp.i18n.translate("Report_Treatment"));

        getStyleClass().add("report-treatment-dialog");

        GridPane grid = getGridPane();
        ColumnConstraints columnConstraints = new ColumnConstraints();
        // A single column at 100% lets the form and the footer both stretch to the dialog width.
        columnConstraints.setPercentWidth(100);
        columnConstraints.setFillWidth(true);
        getGridPane().getColumnConstraints().setAll(columnConstraints);

        GridPane lhs = createGridPane();

        // Only the footer is given vertical growth, so extra dialog height goes to the footer row
        // and not to the form.
        GridPane.setVgrow(footerPane, Priority.ALWAYS);
        GridPane.setFillWidth(footerPane, true);
        GridPane.setFillHeight(footerPane, true);

        grid.add(lhs, 0, 0);
        grid.add(footerPane, 0, 1);

        // requestFocus has no effect on a node outside a scene, so focus is requested once the
        // picker is attached; the listener stays registered and focuses again on any later
        // non-null scene.
        dateOfTreatmentPicker.sceneProperty().addListener(observable -> {
            if (dateOfTreatmentPicker.getScene() != null) {
                dateOfTreatmentPicker.requestFocus();
            }
        });


    }

    private GridPane createGridPane() {
        GridPane grid = new GridPane();

        grid.getStyleClass().add("treatment-grid-pane");

        // Eight equal columns of 12.5% each; spans below add up to 8, e.g. date 3 columns (37.5%)
        // and reported-by 5 columns (62.5%) starting at column 3.
        for (int i = 0; i < 8; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(100.0 / 8.0);
            grid.getColumnConstraints().add(col);
        }
        for (int i = 0; i < 14; i++) {
            RowConstraints row = new RowConstraints();
            row.setFillHeight(true);
            grid.getRowConstraints().add(row);
        }

        Label playerNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("PLAYER"));
        // The trailing asterisk marks the date, type and description labels as required; these
        // same labels are handed to markRequired below.
        Label dateNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("DATE_OF_TREATMENT") + " *");
        Label reportedByNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("REPORTED_BY"));
        Label typeNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("TREATMENT_TYPE") + " *");
        Label descriptionNameLabel = createFieldNameLabel(MedicalApp.i18n.translate("DESCRIPTION") + " *");

        grid.add(playerNameLabel, 0, 0);
        grid.add(dateNameLabel, 0, 2);
        grid.add(reportedByNameLabel, 3, 2);
        grid.add(typeNameLabel, 0, 4);
        grid.add(descriptionNameLabel, 0, 6);

        GridPane.setColumnSpan(playerNameLabel, 8);
        GridPane.setColumnSpan(dateNameLabel, 3);
        GridPane.setColumnSpan(reportedByNameLabel, 5);
        GridPane.setColumnSpan(typeNameLabel, 4);
        GridPane.setColumnSpan(descriptionNameLabel, 8);

        PatientField playerLabel = createPatientField();
        // Bound rather than set, so the field follows later changes to the dialog's patient.
        playerLabel.patientProperty().bind(patientProperty());
        // The reporter text is read once, at construction, from the current user's toString.
        Label reportedByField = createFieldValueLabel(getMainPane().getUser().toString());

        dateOfTreatmentPicker = createFieldDatePicker();
        dateOfTreatmentPicker.setValue(LocalDate.now());

        treatmentTypeComboBox = createFieldBox();
        // treatmentTypes is declared further down, but instance initializers run before the
        // constructor body, so the list already exists here.
        treatmentTypeComboBox.setItems(getTreatmentTypes());
        // Items display through their own toString and a null value shows no text; fromString
        // always returns null, so converting typed text back never yields a type.
        treatmentTypeComboBox.setConverter(new StringConverter<JsonTemplateForTreatmentType>() {
            @Override
            public String toString(JsonTemplateForTreatmentType jsonTemplateForTreatmentType) {
                if (jsonTemplateForTreatmentType != null) {
                    return jsonTemplateForTreatmentType.toString();
                } else {
                    return null;
                }
            }

            @Override
            public JsonTemplateForTreatmentType fromString(String string) {
                return null;
            }
        });

        // The same list instance is passed on, so the helper from ReportTreatmentForPatientDialog
        // sees exactly the items this box displays.
        ReportTreatmentForPatientDialog.connectTreatmentTypeToCreationLogic(getMainPane(), treatmentTypeComboBox, getTreatmentTypes());

        descriptionArea = createFieldTextArea();
        descriptionArea.setPromptText(MedicalApp.i18n.translate("Add_Description_..."));

        markRequired(dateOfTreatmentPicker.valueProperty(), dateNameLabel);
        markRequired(treatmentTypeComboBox.valueProperty(), typeNameLabel);
        markRequired(descriptionArea.textProperty(), descriptionNameLabel);

        grid.add(playerLabel, 0, 1);
        grid.add(dateOfTreatmentPicker, 0, 3);
        grid.add(reportedByField, 3, 3);
        grid.add(treatmentTypeComboBox, 0, 5);
        grid.add(descriptionArea, 0, 7);

        GridPane.setColumnSpan(playerLabel, 8);
        GridPane.setColumnSpan(dateOfTreatmentPicker, 3);
        GridPane.setColumnSpan(reportedByField, 5);
        GridPane.setColumnSpan(treatmentTypeComboBox, 8);
        GridPane.setColumnSpan(descriptionArea, 8);

        return grid;
    }

    /**
     * Backs the combo box items; callers fill it through getTreatmentTypes, and the box shows any
     * change.
     */
    private final ObservableList<JsonTemplateForTreatmentType> treatmentTypes = FXCollections.observableArrayList();

    public ObservableList<JsonTemplateForTreatmentType> getTreatmentTypes() {
        return treatmentTypes;
    }

    /**
     * Holds a JSON treatment independently of the controls; loadTreatment and createTreatment
     * neither read nor write it.
     */
    private final ObjectProperty<JsonTreatment> treatment = new SimpleObjectProperty<>();

    public JsonTreatment getTreatment() {
        return treatment.get();
    }

    public ObjectProperty<JsonTreatment> treatmentProperty() {
        return treatment;
    }

    public void setTreatment(JsonTreatment treatment) {
        this.treatment.set(treatment);
    }


    /**
     * The loading flag is cleared in finally, so it is reset even if a getter on the treatment
     * throws. Attachments are appended to the footer entries without clearing them first, so
     * loading twice lists them twice.
     */
    public void loadTreatment(Treatment treatment) {
        setLoading(true);

        try {
            dateOfTreatmentPicker.setValue(treatment.getTheTreatmentDate());
            descriptionArea.setText(treatment.getText());

            treatmentTypeComboBox.setValue(treatment.getTemplateForTreatmentType());

            treatment.getAttachments().forEach(attachment -> {
                footerPane.getEntries().add(attachment);
            });
        } finally {
            setLoading(false);
        }
    }

    /**
     * Builds a new Treatment from the current control values and does not check the required
     * fields itself. The date goes through Util.toZonedDate and back to a LocalDate, and the user
     * string comes from the current user, the same source as the reporter label.
     */
    public Treatment createTreatment() {

        ZonedDateTime dateOfTreatment = Util.toZonedDate(dateOfTreatmentPicker.getValue());
        String description = descriptionArea.getText();
        JsonTemplateForTreatmentType treatmentType = treatmentTypeComboBox.getValue();

        Treatment treatment = new Treatment();
        treatment.setDate(dateOfTreatment.toLocalDate());
        treatment.setText(description);
        treatment.setTemplateForTreatmentType(treatmentType);
        treatment.setUser(getMainPane().getUser().toString());
        treatment.getAttachments().addAll(footerPane.getAttachments());

        return treatment;
    }


}
