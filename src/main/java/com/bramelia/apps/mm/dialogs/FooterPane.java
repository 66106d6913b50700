/*
 * Footer for a problem or treatment editor that collects entries (attachments, notes, treatments)
 * in a local list and writes them to the server only when saveChanges is called. Buttons add
 * entries: attachments always, and notes and treatments only when a problem type is given. The
 * entries list is bound in both directions to the combined table's items, so rows added or removed
 * in either place show up in the other. The table reports the items it removed, and saveChanges
 * deletes those on the server before uploading entries that are not yet persisted. An "empty"
 * property and CSS pseudo-class track whether both tables are empty.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.report.ReportNotesDialog;
import com.bramelia.apps.mm.dialogs.report.ReportTreatmentForProblemDialog;
import com.bramelia.apps.mm.model.Attachment;
import com.bramelia.apps.mm.model.Entry;
import com.bramelia.apps.mm.model.Notes;
import com.bramelia.apps.mm.model.Treatment;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;
import com.bramelia.comps.data.json.JsonTreatment;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;

public class FooterPane extends VBox {

    private final MainPane mainPane;
    private final boolean newProblem;
    private final MedicalConstants.ProblemType problemType;

    private CustomButtonPane buttonPane = new CustomButtonPane(true, true, true);
    protected final CombinedTableViewPane combinedTableViewPane;
    protected final ModificationsTableViewPane modificationsTableViewPane = new ModificationsTableViewPane();

    public FooterPane(MainPane mainPane, MedicalConstants.ProblemType problemType, boolean newProblem) {
        this.mainPane = mainPane;
        this.problemType = problemType;
        this.newProblem = newProblem;
        getStyleClass().add("footer-pane");

        // The table is created here rather than at its field declaration because it needs the main
        // pane.
        combinedTableViewPane = new CombinedTableViewPane(mainPane);
        // After this binding, entries added through the buttons appear as table rows, and rows the
        // table removes leave entries as well.
        Bindings.bindContentBidirectional(combinedTableViewPane.getItems(), getEntries());

        buttonPane.setOnAddAttachment(() -> onAddAttachment());
        // With no problem type, the notes and treatment actions get no handler, so only
        // attachments can be added.
        if (problemType != null) {
            buttonPane.setOnAddNotes(() -> onAddNotes());
            buttonPane.setOnAddTreatment(() -> onAddTreatment());
        }

        // Each table is hidden and takes no layout space while its item list is empty.
        combinedTableViewPane.visibleProperty().bind(Bindings.isNotEmpty(combinedTableViewPane.getItems()));
        combinedTableViewPane.managedProperty().bind(Bindings.isNotEmpty(combinedTableViewPane.getItems()));

        modificationsTableViewPane.visibleProperty().bind(Bindings.isNotEmpty(modificationsTableViewPane.getItems()));
        modificationsTableViewPane.managedProperty().bind(Bindings.isNotEmpty(modificationsTableViewPane.getItems()));

        getChildren().setAll(buttonPane, combinedTableViewPane, modificationsTableViewPane);

        // Either table changing recomputes the empty flag from both lists.
        combinedTableViewPane.getItems().addListener((InvalidationListener) it -> updatePseudoClass());
        modificationsTableViewPane.getItems().addListener((InvalidationListener) it -> updatePseudoClass());
        emptyProperty().addListener(it -> pseudoClassStateChanged(PseudoClass.getPseudoClass("empty"), isEmpty()));
        // Sets the pseudo-class once to match the property's initial true value, because the
        // listener above only fires on later changes.
        pseudoClassStateChanged(PseudoClass.getPseudoClass("empty"), true);
    }

    private void updatePseudoClass() {
        // The flag is true only when both tables have no items; one row in either makes it false.
        setEmpty(combinedTableViewPane.getItems().isEmpty() && modificationsTableViewPane.getItems().isEmpty());
    }

    /**
     * Starts true, matching the tables, which hold no items when the pane is built.
     */
    private final BooleanProperty empty = new SimpleBooleanProperty(this, "empty", true);

    public boolean isEmpty() {
        return empty.get();
    }

    public BooleanProperty emptyProperty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty.set(empty);
    }

    /**
     * Working set of entries shown in the combined table, including ones already stored on the
     * server; persisted state is checked per entry when saving.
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
    private final ObjectProperty<JsonTreatment> treatment = new SimpleObjectProperty<JsonTreatment>(this, "treatment");

    public JsonTreatment getTreatment() {
        return treatment.get();
    }

    public ObjectProperty<JsonTreatment> treatmentProperty() {
        return treatment;
    }

    public void setTreatment(JsonTreatment treatment) {
        this.treatment.set(treatment);
    }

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

    private FileChooser fileChooser;

    private void onAddAttachment() {
        // The chooser is created on first use and reused after that.
        if (fileChooser == null) {
            fileChooser = new FileChooser();
            fileChooser.setTitle(MedicalApp.i18n.translate("Add_Attachment"));
        }
        // Returns null when the user cancels, in which case nothing is added.
        List<File> files = fileChooser.showOpenMultipleDialog(getScene().getWindow());
        if (files != null) {
            // Each chosen file becomes a local attachment dated today, with the current user and
            // the file name as its text. Nothing is uploaded until saveChanges.
            for (File file : files) {
                Attachment attachment = new Attachment();
                attachment.setFile(file);
                attachment.setUser(mainPane.getUser().toString());
                attachment.setText(file.getName());
                attachment.setDate(LocalDate.now());
                getEntries().add(attachment);
            }
        }
    }

    private void onAddNotes() {
        ReportNotesDialog dialog = new ReportNotesDialog(mainPane);
        dialog.setPatient(getPatient());
        // The done callback hides the dialog first and then adds a note only for non-blank text,
        // so an empty or whitespace-only entry such as "   " is dropped.
        dialog.setOnDone(() -> {
            mainPane.getDialogPane().hideDialog();
            String text = dialog.getText();
            if (StringUtils.isNotBlank(text)) {
                Notes notes = new Notes();
                notes.setDate(LocalDate.now());
                notes.setText(text);
                notes.setUser(mainPane.getUser().toString());
                getEntries().add(notes);
            }
        });
        mainPane.showDialog(dialog);
    }

    private void onAddTreatment() {
        ServerSession serverSession = mainPane.getServerSession();
        // The treatment types are loaded inside ServerCall.call; if loading fails, the error is
        // shown and no dialog opens.
        ServerCall.call(() -> {
            try {
                JsonTemplateForTreatmentType[] treatmentTypes = serverSession.getTreatmentTypes(false);
                // Dialog construction is posted to the JavaFX application thread, where scene
                // graph work must happen.
                Platform.runLater(() -> {
                    ReportTreatmentForProblemDialog dialog = new ReportTreatmentForProblemDialog(mainPane);
                    dialog.getTreatmentTypes().setAll(treatmentTypes);
                    // Administrators get one extra entry, FAKE_ADD, appended after the types
                    // loaded from the server.
                    if (serverSession.isAdministrator()) {
                        dialog.getTreatmentTypes().add(JsonTemplateForTreatmentType.FAKE_ADD);
                    }
                    dialog.setPatient(getPatient());
                    dialog.setOnDone(() -> {
                        mainPane.getDialogPane().hideDialog();
                        // The treatment is only added to the local entries here and is saved on
                        // the server later by saveChanges.
                        Treatment treatment = dialog.createTreatment();
                        getEntries().add(treatment);
                    });
                    mainPane.showDialog(dialog);
                });
            }
            catch (Exception e) {
                mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_load_the_available_treatment_types_from_the_server."), e);
                e.printStackTrace();
            }
        });
    }

    /**
     * Removals are handled before additions. Each deletion is submitted through ServerCall.call,
     * while the additions call the server session directly; the first addition that fails throws,
     * so the caller can report it.
     */
    public void saveChanges(JsonProblem problem) {
        deleteRemovedEntries();
        saveNewEntries(problem);
    }

    private void saveNewEntries(JsonProblem problem) {
        // Attachments, then treatments, then notes. Because each failure throws, anything later in
        // this order is skipped, while uploads already made stay on the server.
        saveAddedAttachmentsOnServer(problem);
        saveAddedTreatmentsOnServer(problem);
        saveAddedNotesOnServer(problem);
    }

    private void saveAddedNotesOnServer(JsonProblem problem) {
        ServerSession serverSession = mainPane.getServerSession();
        getNotes().forEach(note -> {
            // Only notes not yet persisted are sent. A failure ends the save and reaches the caller.
            if (!note.isPersisted()) {
                try {
                    // A note goes to the problem when one is given, otherwise to the current
                    // patient; with neither, the note is skipped without error.
                    if(problem != null) {
                        serverSession.addNoteToProblem(problem, note.getText());
                    }
                    else {
                        JsonPatient patient = getPatient();
                        if (patient != null) {
                            serverSession.addNoteToPatient(patient, note.getText());
                        }
                    }
                }
                catch (Exception e) {
                    // The checked exception is wrapped because the forEach lambda cannot throw it;
                    // the wrapper stops the loop and reaches the caller.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void saveAddedTreatmentsOnServer(JsonProblem problem) {
        ServerSession serverSession = mainPane.getServerSession();
        getTreatments().forEach(treatment -> {
            // A new treatment is saved first so that the JsonTreatment the server returns can
            // receive all of its attachments.
            if (!treatment.isPersisted()) {
                try {
                    LocalDate dateOfTreatment = treatment.getTheTreatmentDate();
                    String description = treatment.getText();
                    JsonTemplateForTreatmentType treatmentType = treatment.getTemplateForTreatmentType();
                    // The patient comes from the patient property and the problem is the argument
                    // passed in; the second argument is always null here.
                    JsonTreatment jsonTreatment = serverSession.saveTreatment(getPatient(), null, dateOfTreatment, problem, treatmentType, description);

                    for (Attachment attachment : treatment.getAttachments()) {
                        serverSession.attachFileToTreatment(jsonTreatment, attachment.getFile(), attachment.getText());
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            else {
                // For a treatment that is already stored, only its attachments that are not yet
                // persisted are uploaded, to its existing JsonTreatment.
                for (Attachment attachment : treatment.getAttachments()) {
                    if (!attachment.isPersisted()) {
                        try {
                            serverSession.attachFileToTreatment(treatment.getJsonTreatment(), attachment.getFile(), attachment.getText());
                        }
                        catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        });
    }

    private void saveAddedAttachmentsOnServer( JsonProblem problem) {
        ServerSession serverSession = mainPane.getServerSession();
        getAttachments().forEach(attachment -> {
            if (!attachment.isPersisted()) {
                File file = attachment.getFile();
                try {
                    // Without a problem type, the file goes to the treatment held in the treatment
                    // property; otherwise it goes to the problem passed in. Either way the file's
                    // name is used as its text.
                    if (problemType == null) {
                        serverSession.attachFileToTreatment(getTreatment(), file, file.getName());
                    }
                    else {
                        serverSession.attachFileToInjuryOrIllness(problem, file, file.getName());
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void deleteRemovedEntries() {
        deleteRemovedAttachmentsOnServer();
        deleteRemovedTreatmentsOnServer();
        deleteRemovedNotesOnServer();
    }

    private void deleteRemovedAttachmentsOnServer() {
        // Each removal is its own ServerCall.call. A failure only prints a stack trace and is not
        // reported to saveChanges' caller.
        getRemovedAttachments().forEach(attachment -> {
            ServerCall.call(() -> {
                try {
                    mainPane.getServerSession().deleteAttachment(attachment.getJsonAttachment());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    private void deleteRemovedNotesOnServer() {
        getRemovedNotes().forEach(note -> {
            ServerCall.call(() -> {
                try {
                    mainPane.getServerSession().deleteNotes(note.getJsonNotes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    private void deleteRemovedTreatmentsOnServer() {
        getRemovedTreatments().forEach(treatment -> {
            ServerCall.call(() -> {
                try {
                    mainPane.getServerSession().deleteTreatment(treatment.getJsonTreatment());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
    }

    public List<Attachment> getAttachments() {
        // Builds a new list of the entries that are attachments, so changing the returned list
        // does not change the entries; the same pattern is used for notes and treatments below.
        return getEntries().stream().filter(item -> item instanceof Attachment).map(item -> ((Attachment)item)).collect(Collectors.toList());
    }

    public List<Notes> getNotes() {
        return getEntries().stream().filter(item -> item instanceof Notes).map(item -> ((Notes)item)).collect(Collectors.toList());
    }

    public List<Treatment> getTreatments() {
        return getEntries().stream().filter(item -> item instanceof Treatment).map(item -> ((Treatment)item)).collect(Collectors.toList());
    }

    public List<Attachment> getRemovedAttachments() {
        // Reads the items the combined table reports as removed, keeping only attachments; notes
        // and treatments below work the same way.
        return combinedTableViewPane.getRemovedItems().stream().filter(item -> item instanceof Attachment).map(item -> ((Attachment)item)).collect(Collectors.toList());
    }

    public List<Notes> getRemovedNotes() {
        return combinedTableViewPane.getRemovedItems().stream().filter(item -> item instanceof Notes).map(item -> ((Notes)item)).collect(Collectors.toList());
    }

    public List<Treatment> getRemovedTreatments() {
        return combinedTableViewPane.getRemovedItems().stream().filter(item -> item instanceof Treatment).map(item -> ((Treatment)item)).collect(Collectors.toList());
    }
}
