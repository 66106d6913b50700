/*
 * Hosts the application's top-level JavaFX pane, which switches between the login, dashboard,
 * athlete, calendar, tests and log views through one view property and shares the current user,
 * server session, selected group, selected patient and loaded player summaries with those views
 * through observable properties. The views call back into it to open, report and edit problems,
 * treatments, notes, self-reports and attachments. Most of these actions set busy, hand the server
 * work to ServerCall.call, post their results back with Platform.runLater and clear busy in a
 * finally block. Selecting a group reloads the summaries, while a patient change pushed over the
 * session's websocket connection or a save from a dialog goes through refreshPatient, which swaps
 * that one patient's summary in place. Every dialog is shown in the shared MedicalDialogPane
 * layered over the views.
 */
package com.bramelia.apps.mm;

import com.bramelia.apps.mm.athletes.AthleteView;
import com.bramelia.apps.mm.controls.BusyCursorGlassPane;
import com.bramelia.apps.mm.controls.MedicalDialogPane;
import com.bramelia.apps.mm.dashboard.DashboardView;
import com.bramelia.apps.mm.dashboard.LoginView;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.datasource.WsConn;
import com.bramelia.apps.mm.dialogs.SettingsDialog;
import com.bramelia.apps.mm.dialogs.YesNoDialog;
import com.bramelia.apps.mm.dialogs.report.ImportantMedicalInformationDialog;
import com.bramelia.apps.mm.dialogs.report.NotifyStaffDialog;
import com.bramelia.apps.mm.dialogs.report.ReportIllnessDialog;
import com.bramelia.apps.mm.dialogs.report.ReportInjuryDialog;
import com.bramelia.apps.mm.dialogs.report.ReportNotesDialog;
import com.bramelia.apps.mm.dialogs.report.ReportTreatmentForPatientDialog;
import com.bramelia.apps.mm.dialogs.view.ViewIllnessDialog;
import com.bramelia.apps.mm.dialogs.view.ViewInjuryDialog;
import com.bramelia.apps.mm.dialogs.view.ViewNotesDialog;
import com.bramelia.apps.mm.dialogs.view.ViewProblemDialogBase;
import com.bramelia.apps.mm.dialogs.view.ViewSelfReportingDialog;
import com.bramelia.apps.mm.dialogs.view.ViewTreatmentDialog;
import com.bramelia.apps.mm.help.HelpContext;
import com.bramelia.apps.mm.help.HelpMarker;
import com.bramelia.apps.mm.log.LogView;
import com.bramelia.apps.mm.model.Attachment;
import com.bramelia.apps.mm.model.Entry;
import com.bramelia.apps.mm.model.Notes;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.apps.mm.model.Problem;
import com.bramelia.apps.mm.model.Treatment;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonAttachment;
import com.bramelia.comps.data.json.JsonGroup;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.json.JsonTemplateForActivity;
import com.bramelia.comps.data.json.JsonTemplateForIllnessClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjuryClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjuryMechanism;
import com.bramelia.comps.data.json.JsonTemplateForInjuryType;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;
import com.bramelia.comps.data.json.JsonTreatment;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;

public class MainPane extends StackPane {

    /**
     * Each constant is tied to exactly one child view by bindVisibility in the constructor, so
     * setting the view property shows that child and hides all others; LOGIN also hides the
     * navigation bar and its separator.
     */
    public enum View {
        LOGIN,
        DASHBOARD,
        ATHLETES,
        CALENDAR,
        TESTS,
        LOG
    }

    /**
     * Built during field initialisation, before the constructor body runs, and added as the middle
     * layer of this pane so dialogs cover the views but stay under the busy glass pane.
     */
    private final MedicalDialogPane dialogPane = new MedicalDialogPane(this);

    /**
     * Builds the three layers of the pane (views with navigation, dialog pane, busy glass pane)
     * and wires the listeners that reload summaries on group change, follow websocket events of
     * each new server session and clear login credentials when leaving the login view.
     */
    public MainPane() throws Exception {

        getStyleClass().add("main-pane");

        LoginView loginView = new LoginView(this);
        DashboardView dashboardView = new DashboardView(this);
        AthleteView athleteView = new AthleteView(this);
        CalendarView calendarView = new CalendarView(this);
        TestsView testsView = new TestsView(this);
        LogView logView = new LogView(this);

        // Both visible and managed are bound, so a hidden view takes no layout space and only the
        // view matching the view property is laid out.
        bindVisibility(loginView, View.LOGIN);
        bindVisibility(dashboardView, View.DASHBOARD);
        bindVisibility(athleteView, View.ATHLETES);
        bindVisibility(calendarView, View.CALENDAR);
        bindVisibility(testsView, View.TESTS);
        bindVisibility(logView, View.LOG);

        // The login view is added last and so sits on top in z-order, although the bindings leave
        // at most one child visible at a time.
        StackPane stackPane = new StackPane(dashboardView, athleteView, calendarView, testsView, logView, loginView);
        stackPane.getStyleClass().add("main-stack-pane");

        Navigation navigation = new Navigation(this);
        // Hiding and unmanaging the navigation during login lets the login view take the whole
        // height of the VBox.
        navigation.visibleProperty().bind(viewProperty().isNotEqualTo(View.LOGIN));
        navigation.managedProperty().bind(viewProperty().isNotEqualTo(View.LOGIN));

        // Lets the view stack take all vertical space left over after the navigation and
        // separator.
        VBox.setVgrow(stackPane, Priority.ALWAYS);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        separator.visibleProperty().bind(viewProperty().isNotEqualTo(View.LOGIN));
        separator.managedProperty().bind(viewProperty().isNotEqualTo(View.LOGIN));

        VBox vBox = new VBox();
        vBox.getChildren().addAll(navigation, separator, stackPane);

        BusyCursorGlassPane busyCursorGlassPane = new BusyCursorGlassPane();
        // Binding managed as well keeps the glass pane out of layout while idle; when busy it
        // covers everything, including open dialogs, because it is the last child.
        busyCursorGlassPane.visibleProperty().bind(busyProperty());
        busyCursorGlassPane.managedProperty().bind(busyProperty());

        // Child order fixes the layering: views at the bottom, then dialogs, then the busy glass
        // pane on top.
        getChildren().setAll(vBox, dialogPane, busyCursorGlassPane);

        // Every change of the selected group, including a change to null, reloads the summaries;
        // with no group loadPlayerSummaries returns an empty list, which empties the table.
        selectedGroupProperty().addListener(it -> {
            setBusy(true);

            // The summaries are loaded inside ServerCall.call and only the setAll is posted to the
            // FX thread, so listeners of the list always see it change on that thread.
            ServerCall.call(() -> {
                try {
                    List<PlayerSummary> summaries = loadPlayerSummaries();
                    Platform.runLater(() -> getPlayerSummaries().setAll(summaries));
                } finally {
                    Platform.runLater(() -> setBusy(false));
                }
            });
        });

        // Replaces the ATHLETES default of the view field; this happens before the listener below
        // is added, so the credential-clearing listener does not fire for this first switch.
        setView(View.LOGIN);

        // Runs on each new server session: the session's websocket connection gets a status
        // listener that changes the window title and a patient listener that refreshes a changed
        // patient; a null session, such as before login, is skipped.
        serverSessionProperty().addListener(op -> {
            ServerSession serverSession = getServerSession();

            if (serverSession != null) {

                WsConn ws = serverSession.getWsConn();

                ws.setConnectionStatusListener(new WsConn.ConnectionStatusListener() {
                    @Override
                    public void websocketsDisconnected(WsConn.DisconnectionReason dr) {
                        // The reason is translated by getReason and only written to the error
                        // stream; the user only sees the title change.
                        System.err.println("Connection_lost_to_server. Reason : " + getReason(dr));

                        // The window is read when the callback arrives, which requires this pane
                        // to be in a scene shown in a Stage at that time.
                        Stage stage = (Stage) getScene().getWindow();

                        // The title change is posted with Platform.runLater so it works when the
                        // websocket callback arrives on a non-FX thread.
                        Platform.runLater(() -> stage.setTitle(
                                MedicalApp.i18n.translate("XPS_Health") + " (" + MedicalApp.i18n.translate("OFFLINE") + ")"));
                    }

                    @Override
                    public void websocketsConnected() {
                        Stage stage = (Stage) getScene().getWindow();

                        // Restores the plain translated title, dropping the offline suffix set on
                        // disconnect.
                        Platform.runLater(() -> stage.setTitle(MedicalApp.i18n.translate("XPS_Health")));
                    }
                });


                ws.setPatientListener(new WsConn.PatientListener() {
                    @Override
                    public void patientChangedElsewhere(Long id) {

                        // The summaries are read on the FX thread, which is where they are replaced.
                        Platform.runLater(() -> {
                            JsonPatient found = null;
                            // The loop does not stop on a match, so if several summaries carry the
                            // same patient id the last one's patient object is refreshed.
                            for (PlayerSummary ps : getPlayerSummaries()) {
                                if (ps.getPatient() != null) {
                                    if (ps.getPatient().id.equals(id)) {
                                        found = ps.getPatient();
                                    }
                                }
                            }

                            if (found != null) {
                                refreshPatient(found);
                            }
                        });
                    }
                });

            }
        });

        // Credentials typed into the login view are cleared whenever the view moves away from
        // LOGIN, so they do not remain in the fields after a successful login.
        viewProperty().addListener((obs, oldView, newView) -> {
            if (Objects.equals(View.LOGIN, oldView)) {
                loginView.clearCredentials();
            }
        });

    }

    /**
     * Maps a disconnection reason to translated text for the log line; any reason other than the
     * three named ones yields the translated Unknown text.
     */
    private String getReason(WsConn.DisconnectionReason dr) {
        switch (dr) {
            case IdleTooLong:
                return MedicalApp.i18n.translate("Idle_too_long.");
            case Logout:
                return MedicalApp.i18n.translate("Logout.");
            case NetworkProblem:
                return MedicalApp.i18n.translate("Network_problem.");
            default:
                return MedicalApp.i18n.translate("Unknown");
        }
    }

    /**
     * Drives the busy glass pane through the binding in the constructor; it is a plain flag, not a
     * counter, so the first action to finish clears it even if another is still running.
     */
    private final BooleanProperty busy = new SimpleBooleanProperty(this, "busy");

    public boolean isBusy() {
        return busy.get();
    }

    public BooleanProperty busyProperty() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy.set(busy);
    }

    /**
     * Reloads one patient from the server and replaces the matching entry in the player summaries;
     * callers include the websocket patient listener and the save handlers of the report dialogs.
     */
    public void refreshPatient(JsonPatient patient) {

        // The outer runLater delays the server call until the FX thread is free, so it can be
        // called from any thread.
        Platform.runLater(() -> {

            ServerCall.call(() -> {

                try {
                    // Details are requested for the whole period from the epoch (Date(0)) to the
                    // current moment, so the rebuilt summary covers the patient's full history.
                    ServerSession.PatientPackage patientDetails = getServerSession().getPatientDetails(patient.id, new Date(0), new Date(), true, true, false, false, false);
                    PlayerSummary updatedSummary = new PlayerSummary(patientDetails, getServerSession());

                    Platform.runLater(() -> {

                        // The selection is cleared before the summaries are replaced and set again
                        // afterwards, so selectedPatient listeners fire even though the same patient
                        // comes back. The patient object passed in is the one re-selected. Both
                        // happen here, so overlapping refreshes of him each find him selected.
                        boolean reSelect = selectedPatient.get() != null && selectedPatient.get().id.equals(patient.id);

                        if (reSelect) {
                            setSelectedPatient(null);
                        }

                        // A copy is edited and then set with setAll so listeners of the summaries
                        // see one replacement instead of one change per element.
                        List<PlayerSummary> list = new ArrayList<>(getPlayerSummaries());

                        list.replaceAll(summary -> {

                            // Matching is by patient id, so every summary of that patient is
                            // replaced; if the patient is not in the list nothing changes and the
                            // fetched summary is dropped.
                            if (summary.getPatient() != null && summary.getPatient().id.equals(updatedSummary.getPatient().id)) {
                                return updatedSummary;
                            }

                            return summary;
                        });

                        getPlayerSummaries().setAll(list);

                        if (reSelect) {
                            setSelectedPatient(patient);
                        }
                    });
                } catch (Exception e) {
                    // A failure is only printed; busy is not touched here, so the old summary
                    // simply stays in place.
                    e.printStackTrace();
                }
            });
        });
    }

    /**
     * Shows any node as a BLANK dialog with an empty title in the shared dialog pane; every dialog
     * of this class goes through here.
     */
    public MedicalDialogPane.Dialog<Object> showDialog(Node node) {

        return getDialogPane().showNode(MedicalDialogPane.Type.BLANK, "", node);
    }

    public void showPreferences() {
        SettingsDialog dialog = new SettingsDialog(this, getServerSession());

        showDialog(dialog);
    }

    /**
     * The session is disconnected but left in the serverSession property; the next login sets a
     * new one, which re-runs the session listener.
     */
    public void logout() {
        if (getServerSession() != null) {
            getServerSession().disconnect();
        }
        setView(View.LOGIN);
    }


    /**
     * The logged-in user; stored here for the views, nothing in this class reads it.
     */
    private final ObjectProperty<JsonRealUser> user = new SimpleObjectProperty<>(this, "user");

    public JsonRealUser getUser() {
        return user.get();
    }

    public ObjectProperty<JsonRealUser> userProperty() {
        return user;
    }

    public void setUser(JsonRealUser user) {
        this.user.set(user);
    }

    public MedicalDialogPane getDialogPane() {
        return dialogPane;
    }

    /**
     * Drives the summary reload wired in the constructor; setting it is the only way the player
     * summaries get loaded from the server.
     */
    private final ObjectProperty<JsonGroup> selectedGroup = new SimpleObjectProperty<>(this, "selectedGroup");

    public JsonGroup getSelectedGroup() {
        return selectedGroup.get();
    }

    public ObjectProperty<JsonGroup> selectedGroupProperty() {
        return selectedGroup;
    }

    public void setSelectedGroup(JsonGroup selectedGroup) {
        this.selectedGroup.set(selectedGroup);
    }

    /**
     * Cleared and set again by refreshPatient so its listeners see the refreshed data for the same
     * patient.
     */
    private final ObjectProperty<JsonPatient> selectedPatient = new SimpleObjectProperty<>(this, "selectedPatient");

    public JsonPatient getSelectedPatient() {
        return selectedPatient.get();
    }

    public ObjectProperty<JsonPatient> selectedPatientProperty() {
        return selectedPatient;
    }

    public void setSelectedPatient(JsonPatient selectedPlayer) {
        this.selectedPatient.set(selectedPlayer);
    }

    /**
     * Starts as an empty observable list; the loaders in this class replace its content with
     * setAll instead of swapping the list, so bindings to the list object stay valid.
     */
    private final ListProperty<PlayerSummary> playerSummaries = new SimpleListProperty<>(this, "summaries", FXCollections.observableArrayList());

    public ObservableList<PlayerSummary> getPlayerSummaries() {
        return playerSummaries.get();
    }

    public ListProperty<PlayerSummary> playerSummariesProperty() {
        return playerSummaries;
    }

    public void setPlayerSummaries(ObservableList<PlayerSummary> summaries) {
        this.playerSummaries.set(summaries);
    }

    private final ObjectProperty<ServerSession> serverSession = new SimpleObjectProperty<>(this, "serverSession");

    public ServerSession getServerSession() {
        return serverSession.get();
    }

    public ObjectProperty<ServerSession> serverSessionProperty() {
        return serverSession;
    }

    public void setServerSession(ServerSession serverSession) {
        this.serverSession.set(serverSession);
    }

    /**
     * Binds both visible and managed to view == given view, so exactly one bound node is shown for
     * each View value.
     */
    private void bindVisibility(Node node, View view) {
        node.visibleProperty().bind(viewProperty().isEqualTo(view));
        node.managedProperty().bind(viewProperty().isEqualTo(view));
    }

    /**
     * ATHLETES is only the initial value; the constructor switches to LOGIN before the pane is
     * shown.
     */
    private final ObjectProperty<View> view = new SimpleObjectProperty<>(this, "view", View.ATHLETES);

    public View getView() {
        return view.get();
    }

    public ObjectProperty<View> viewProperty() {
        return view;
    }

    public void setView(View view) {
        this.view.set(view);
    }

    /**
     * Dispatches on the entry's runtime type; the Attachment check comes first, and any Entry of
     * another type is ignored.
     */
    public void openEntry(Entry entry) {

        if (entry instanceof Attachment) {
            openAttachment((Attachment) entry);
        } else if (entry instanceof Treatment) {
            openTreatment((Treatment) entry);
        } else if (entry instanceof Notes) {
            openNotes((Notes) entry);
        } else if (entry instanceof Problem) {
            openProblem((Problem) entry);
        }
    }

    /**
     * Dispatches a raw health-care event to the matching viewer; events of any other type, such as
     * attachments, are ignored.
     */
    public void openHealthCareEvent(HealthCareEvent evt) {
        if (evt instanceof JsonProblem) {
            openProblem((JsonProblem) evt);
        } else if (evt instanceof JsonNotes) {
            openNotes((JsonNotes) evt);
        } else if (evt instanceof JsonTreatment) {
            openTreatment((JsonTreatment) evt);
        } else if (evt instanceof JsonSelfReporting) {
            openSelfReporting((JsonSelfReporting) evt);
        }
    }

    public void openAttachment(Attachment attachment) {
        // For a persisted attachment busy is cleared in finally after the download; for a local
        // file it is cleared right after opening.
        setBusy(true);

        if (attachment.isPersisted()) {
            ServerSession serverSession = getServerSession();
            ServerCall.call(() -> {

                File file;

                try {
                    // The downloaded file is opened directly from this lambda, and a download
                    // error is shown with the exception details and printed.
                    file = serverSession.downloadAttachment(attachment.getJsonAttachment());
                    openFile(file);
                } catch (Exception e) {
                    showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_download_the_attachment."), e);
                    e.printStackTrace();
                } finally {
                    Platform.runLater(() -> setBusy(false));
                }
            });
        } else {
            // An attachment not yet stored on the server is opened from the file it was created
            // from.
            openFile(attachment.getFile());
            setBusy(false);
        }
    }

    /**
     * Unlike openAttachment, the download branch is chosen by whether a JsonAttachment is present
     * rather than by isPersisted.
     */
    public void openFile(Attachment attachment) {

        setBusy(true);

        JsonAttachment jsonAttachment = attachment.getJsonAttachment();

        if (jsonAttachment != null) {

            ServerSession serverSession = getServerSession();
            ServerCall.call(() -> {

                File file;

                try {
                    // A null file from the download skips opening without any message; busy is
                    // still reset in finally.
                    file = serverSession.downloadAttachment(jsonAttachment);

                    if (file != null) {
                        // Opening is posted to the FX thread so any error dialog raised by
                        // openFile(File) is shown there.
                        Platform.runLater(() -> openFile(file));
                    }
                } catch (Exception e1) {
                    showError(MedicalApp.i18n.translate("Error_while_downloading_attachment_from_server."), e1);
                    e1.printStackTrace();
                } finally {
                    Platform.runLater(() -> setBusy(false));
                }
            });
        } else {
            openFile(attachment.getFile());
            setBusy(false);
        }
    }

    /**
     * Hands the file to the desktop's default application after checking, in order: file not null,
     * file exists, Desktop supported, OPEN action supported; each failed check shows its own
     * translated error.
     */
    public void openFile(File file){

        if ( file != null ){
            if ( file.exists() ){
                if ( Desktop.isDesktopSupported() ){
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.OPEN)) {
                        try {
                            desktop.open(file);
                        } catch (IOException e) {
                            // An IOException from the platform open is only printed, so the user
                            // gets no dialog for it.
                            e.printStackTrace();
                        }
                    } else {
                        showError(MedicalApp.i18n.translate("Opening_files_is_not_supported_on_this_platform."));
                    }
                } else {
                    showError(MedicalApp.i18n.translate("Desktop_operations_are_not_supported_on_this_platform."));
                }
            } else {
                showError(MedicalApp.i18n.translate("File_does_not_exist."));
            }
        } else {
            showError(MedicalApp.i18n.translate("Unable_to_determine_file_to_open."));
        }
    }

    /**
     * Safe to call from any thread: on the FX thread the error dialog is shown at once, otherwise
     * it is posted there with Platform.runLater.
     */
    public void showError(String message, Exception ex) {
        if ( Platform.isFxApplicationThread() ){
            getDialogPane().showError(MedicalApp.i18n.translate("Error"), message, ex);
        } else {
            Platform.runLater(() -> getDialogPane().showError(MedicalApp.i18n.translate("Error"), message, ex));
        }
    }

    /**
     * Same thread handling as the overload above, for a message without an exception.
     */
    public void showError(String message) {
        if ( Platform.isFxApplicationThread() ){
            getDialogPane().showError(MedicalApp.i18n.translate("Error"), message);
        } else {
            Platform.runLater(() -> getDialogPane().showError(MedicalApp.i18n.translate("Error"), message));
        }
    }

    /**
     * Same thread handling as showError, with the translated Information title.
     */
    public void showInformation(String message) {
        if ( Platform.isFxApplicationThread() ){
            getDialogPane().showInformation(MedicalApp.i18n.translate("Information"), message);
        } else {
            Platform.runLater(() -> getDialogPane().showInformation(MedicalApp.i18n.translate("Information"), message));
        }
    }

    /**
     * The dialog is hidden before the callback runs; callMe is called with true once the dialog
     * reports done, and its return value is not used.
     */
    public void showYesNo(String title, String message, Callback<Boolean, Boolean> callMe) {
        YesNoDialog dialog = new YesNoDialog(this, title, message);

        dialog.setOnDone(() -> {
            getDialogPane().hideDialog();
            callMe.call(true);
        });

        showDialog(dialog);
    }

    /**
     * Opens the viewer for a model problem by delegating with its JSON form.
     */
    public void openProblem(Problem problem) {
        openProblem(problem.getJsonProblem());
    }

    /**
     * Loads the training status templates, the patient and the entries linked to the problem, then
     * opens the injury or illness viewer on the FX thread.
     */
    public void openProblem(final JsonProblem problem) {

        setBusy(true);

        ServerCall.call(() -> {

            ServerSession serverSession = getServerSession();

            JsonTemplateForTrainingStatus[] trainingStatusForAthleteFillIn;
            JsonPatient patient;
            List<Entry> linkedEntries;

            // Any exception from these three calls skips the dialog; loadLinkedEntries catches its
            // own errors, so a failure there still opens the dialog with whatever entries were
            // loaded.
            try {
                trainingStatusForAthleteFillIn = serverSession.getTrainingStatusTemplates(false);
                patient = serverSession.findPatient(problem.patient);
                linkedEntries = loadLinkedEntries(problem);

                Platform.runLater(() -> {

                    ViewProblemDialogBase dialog;

                    // Only the Injury type opens the injury viewer; every other problem type falls
                    // to the illness viewer.
                    if (problem.problemType.equals(MedicalConstants.ProblemType.Injury)) {
                        dialog = new ViewInjuryDialog(this);
                    } else {
                        dialog = new ViewIllnessDialog(this);
                    }

                    // Training status options are filled in before the problem is set on the
                    // dialog.
                    dialog.getTrainingStatus().setAll(trainingStatusForAthleteFillIn);
                    dialog.setPatient(patient);
                    dialog.setProblem(problem);
                    dialog.getEntries().setAll(linkedEntries);

                    showDialog(dialog);
                });
            } catch (Exception e) {

                // The error text names injury or illness by the same rule as the dialog choice.
                if (problem.problemType.equals(MedicalConstants.ProblemType.Injury)) {
                    showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_the_injury_details."), e);
                } else {
                    showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_the_illness_details."), e);
                }

                e.printStackTrace();
            } finally {
                Platform.runLater(() -> setBusy(false));

            }
        });
    }

    /**
     * Opens the viewer for a model treatment by delegating with its JSON form.
     */
    public void openTreatment(Treatment treatment) {

        openTreatment(treatment.getJsonTreatment());
    }

    /**
     * Loads the attachments linked to the treatment through ServerCall.call, then looks up the
     * patient and opens the dialog on the FX thread.
     */
    private void openTreatment(JsonTreatment treatment) {

        setBusy(true);

        ServerCall.call(() -> {

            // If loading fails, loadLinkedEntries shows its own error and the dialog still opens
            // with the entries gathered so far.
            List<Entry> linkedEntries = loadLinkedEntries(treatment);

            Platform.runLater(() -> {

                ViewTreatmentDialog dialog = new ViewTreatmentDialog(this);

                try {
                    // The patient lookup runs inside the runLater block, so this server call is
                    // made on the FX thread.
                    JsonPatient patient = getServerSession().findPatient(treatment.patient);

                    dialog.setPatient(patient);
                    dialog.setTreatment(treatment);
                    dialog.getEntries().setAll(linkedEntries);

                    showDialog(dialog);
                } catch (Exception e) {
                    showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_load_the_patient_linked_to_the_treatment."), e);
                    e.printStackTrace();
                } finally {
                    // Busy is cleared directly because this finally already runs on the FX thread.
                    setBusy(false);
                }
            });
        });
    }

    private void openSelfReporting(JsonSelfReporting selfReporting) {

        setBusy(true);

        // The dialog is built before the server call so only the patient lookup is passed to
        // ServerCall.call; the patient's text becomes the dialog subtitle.
        ViewSelfReportingDialog dialog = new ViewSelfReportingDialog(this, selfReporting);

        ServerCall.call(() -> {
            try {
                JsonPatient patient = getServerSession().findPatient(selfReporting.patient);

                Platform.runLater(() -> {

                    dialog.setSubtitle(patient.toString());
                    showDialog(dialog);
                });
            } catch (Exception e) {
                // showError posts itself to the FX thread, so it can be called from this lambda.
                showError(MedicalApp.i18n.translate("Error_when_trying_to_find_patient."), e);
                e.printStackTrace();
            } finally {
                Platform.runLater(() -> setBusy(false));
            }
        });
    }

    /**
     * Opens the notes viewer for a model note by delegating with its JSON form.
     */
    public void openNotes(Notes notes) {

        openNotes(notes.getJsonNotes());
    }

    /**
     * Needs no server call: busy is set and cleared within the same call, and any exception while
     * filling or showing the dialog is only printed.
     */
    private void openNotes(JsonNotes notes) {

        setBusy(true);

        ViewNotesDialog dialog = new ViewNotesDialog(this);

        try {
            dialog.setNotes(notes);

            showDialog(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setBusy(false);
        }
    }

    /**
     * Opens the injury report for a new injury; a null problem makes the dialog start in
     * new-report mode.
     */
    public void reportInjuryForPatient(JsonPatient patient) {

        reportInjuryForPatient(patient, null);
    }

    /**
     * Loads all template lists the injury form needs plus the entries linked to the problem, then
     * builds and shows the dialog on the FX thread; a failure in any template load shows one
     * generic error and no dialog.
     */
    public void reportInjuryForPatient(JsonPatient patient, JsonProblem problem) {

        setBusy(true);

        ServerCall.call(() -> {

            ServerSession serverSession = getServerSession();

            JsonTemplateForInjuryClassification[] injuryClassifications;
            JsonTemplateForInjuryMechanism[] injuryMechanisms;
            JsonTemplateForActivity[] activities;
            JsonTemplateForInjuryType[] injuryTypes;
            JsonTemplateForTrainingStatus[] trainingStatus;
            List<Entry> linkedEntries;

            try {
                injuryClassifications = serverSession.getInjuryClassifications(false);
                injuryMechanisms = serverSession.getInjuryMechanisms(false);
                activities = serverSession.getActivityTemplates(false);
                injuryTypes = serverSession.getInjuryTypes(false);
                trainingStatus = serverSession.getTrainingStatusTemplates(false);
                // With a null problem loadLinkedEntries returns an empty list without contacting
                // the server.
                linkedEntries = loadLinkedEntries(problem);

                Platform.runLater(() -> {
                    // The second argument is true only for a new report, that is when no existing
                    // problem is passed.
                    ReportInjuryDialog dialog = new ReportInjuryDialog(this, problem == null);

                    dialog.getInjuryClassifications().setAll(injuryClassifications);
                    dialog.getInjuryMechanisms().setAll(injuryMechanisms);
                    dialog.getActivities().setAll(activities);
                    dialog.getInjuryTypes().setAll(injuryTypes);
                    dialog.getTrainingStatus().setAll(trainingStatus);

                    dialog.setPatient(patient);
                    dialog.setProblem(problem);
                    dialog.getEntries().setAll(linkedEntries);

                    showDialog(dialog);
                });
            } catch (Exception e) {
                showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_data_from_the_server."), e);
                e.printStackTrace();
            } finally {
                Platform.runLater(() -> setBusy(false));
            }
        });
    }

    /**
     * Opens the illness report for a new illness.
     */
    public void reportIllnessForPatient(JsonPatient patient) {

        reportIllnessForPatient(patient, null);
    }

    /**
     * Same flow as reportInjuryForPatient with only the illness classifications and training
     * status templates loaded; a non-null illness opens the dialog for editing that problem.
     */
    public void reportIllnessForPatient(JsonPatient patient, JsonProblem illness) {

        setBusy(true);
        ServerCall.call(() -> {

            ServerSession serverSession = getServerSession();

            JsonTemplateForIllnessClassification[] classifications;
            JsonTemplateForTrainingStatus[] trainingStatus;
            List<Entry> linkedEntries;

            try {
                classifications = serverSession.getIllnessClassifications(false);
                trainingStatus = serverSession.getTrainingStatusTemplates(false);
                linkedEntries = loadLinkedEntries(illness);

                Platform.runLater(() -> {
                    ReportIllnessDialog dialog = new ReportIllnessDialog(this, illness == null);

                    dialog.getClassifications().setAll(classifications);
                    dialog.getTrainingStatus().setAll(trainingStatus);
                    dialog.setPatient(patient);
                    dialog.setProblem(illness);
                    dialog.getEntries().setAll(linkedEntries);

                    showDialog(dialog);
                });
            } catch (Exception e) {
                showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_data_from_the_server."), e);
                e.printStackTrace();
            } finally {
                Platform.runLater(() -> setBusy(false));
            }
        });
    }

    /**
     * Shows the important-information dialog; on done it hides the dialog, sends the text to the
     * server and refreshes the patient. A failure shows the exception's text and skips the
     * refresh.
     */
    public void registerImportantMedicalInformationForPatient(JsonPatient patient) {

        ImportantMedicalInformationDialog dialog = new ImportantMedicalInformationDialog(this);

        dialog.setPatient(patient);
        dialog.setOnDone(() -> {
            getDialogPane().hideDialog();

            String text = dialog.getText();

            try {
                getServerSession().updateImportantInformation(patient, text);

                refreshPatient(patient);
            } catch (Exception e) {
                e.printStackTrace();

                showError(String.valueOf(e));
            }
        });

        showDialog(dialog);
    }

    /**
     * Opens the notes dialog for a new note.
     */
    public void reportNoteForPatient(JsonPatient patient) {
        reportNoteForPatient(patient, null);
    }

    /**
     * Creates a note, or edits changing when it is given; when patient is null the patient is
     * looked up from the note, and a failed lookup shows the error and opens no dialog.
     */
    public void reportNoteForPatient(JsonPatient patient, Notes changing) {

        if (patient == null) {
            if (changing != null) {
                try {
                    patient = getServerSession().findPatient(changing.getJsonNotes().patient);
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(e.toString());
                    return;
                }
            }
        }

        final JsonPatient fPatient = patient;

        ReportNotesDialog dialog = new ReportNotesDialog(this);

        // An existing note is loaded into the dialog before the patient is set.
        if (changing != null) {
            dialog.loadNotes(changing);
        }

        dialog.setPatient(patient);
        dialog.setOnDone(() -> {
            getDialogPane().hideDialog();

            String text = dialog.getText();

            // A new note is only sent when the text is not blank, and each saved new note opens
            // the staff notification dialog prefilled with a translated message naming the
            // patient; an edited note is saved whatever its text and triggers no notification.
            if (changing == null) {
                if (StringUtils.isNotBlank(text)) {
                    try {
                        getServerSession().addNoteToPatient(fPatient, text);

                        notifyStaffForPatient(fPatient, MessageFormat.format(MedicalApp.i18n.translate("Added a health-related comment for {0}"), fPatient.toString()));

                        refreshPatient(fPatient);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        showError(e1.toString());
                    }
                }
            } else {
                try {
                    getServerSession().changeNote(changing.getJsonNotes(), text);

                    // The local Notes object gets the new text only after the server accepted the
                    // change, so a failed save leaves it unchanged.
                    changing.setText(text);

                    refreshPatient(fPatient);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    showError(e1.toString());
                }
            }
        });

        showDialog(dialog);
    }

    public void reportTreatmentForPatient(JsonPatient patient) {
        reportTreatmentForPatient(patient, null);
    }

    /**
     * Creates a treatment, or edits changing when it is given; as with notes, a null patient is
     * resolved from the treatment and a failed lookup opens no dialog.
     */
    public void reportTreatmentForPatient(JsonPatient patient, Treatment changing) {

        if (patient == null) {
            if (changing != null) {
                try {
                    patient = getServerSession().findPatient(changing.getJsonTreatment().patient);
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(e.toString());
                    return;
                }
            }
        }

        final JsonPatient fPatient = patient;

        setBusy(true);

        // The dialog is built before the server call so that both the load and the done handler
        // below refer to the same instance.
        ReportTreatmentForPatientDialog dialog = new ReportTreatmentForPatientDialog(this);

        ServerCall.call(() -> {
            ServerSession serverSession = getServerSession();

            try {
                JsonTemplateForTreatmentType[] treatmentTypes = serverSession.getTreatmentTypes(false);

                Platform.runLater(() -> {

                    dialog.getTreatmentTypes().setAll(treatmentTypes);

                    // Administrators get the extra FAKE_ADD entry appended after the server's
                    // treatment types.
                    if (serverSession.isAdministrator()) {
                        dialog.getTreatmentTypes().add(JsonTemplateForTreatmentType.FAKE_ADD);
                    }

                    dialog.setPatient(fPatient);

                    // An existing treatment is loaded after the type list is filled.
                    if (changing != null) {
                        dialog.loadTreatment(changing.getJsonTreatment());
                    }

                    // On done the save is handed to ServerCall.call and the dialog is hidden at
                    // once, without waiting for the save to finish.
                    dialog.setOnDone(() -> {

                        ServerCall.call(() -> {

                            try {
                                dialog.saveTreatment();

                                // _changing picks the edited or registered wording; the patient is
                                // inserted into the translated pattern with MessageFormat.
                                String firstLine = dialog._changing ? MessageFormat.format(MedicalApp.i18n.translate("A treatment was edited for {0}"), fPatient) : MessageFormat.format(MedicalApp.i18n.translate("A treatment was registered for {0}"), fPatient);

                                // The extra dashboard message, when present and not empty, is
                                // appended after a blank line; for example first line "A treatment
                                // was registered for X" and extra "Rest" give those two texts
                                // separated by two line separators.
                                String msg = firstLine + (dialog._extraDashboardMessage != null && !dialog._extraDashboardMessage.isEmpty() ? (System.lineSeparator() + System.lineSeparator() + dialog._extraDashboardMessage) : "");

                                // The notification dialog is built on the FX thread, while
                                // refreshPatient posts its own work and can be called from here.
                                Platform.runLater(() -> notifyStaffForPatient(fPatient, msg));
                                refreshPatient(fPatient);
                            } catch (Exception e) {
                                // A failed save shows an error; no notification or refresh happens
                                // then.
                                showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_save_the_treatment_on_the_server."), e);
                                e.printStackTrace();
                            }
                        });

                        getDialogPane().hideDialog();
                    });

                    showDialog(dialog);
                });
            } catch (Exception e1) {
                showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_data_from_the_server."), e1);
                e1.printStackTrace();
            } finally {
                Platform.runLater(() -> setBusy(false));
            }
        });
    }

    /**
     * Shows the staff notification dialog for a patient with a prefilled message and fills its
     * recipients from the server; the third constructor argument is true only when a default
     * message was passed in.
     */
    public void notifyStaffForPatient(JsonPatient patient, String defaultMessage) {

        setBusy(true);

        NotifyStaffDialog dialog = new NotifyStaffDialog(this, true, defaultMessage != null);

        dialog.setPatient(patient);

        // Without a default message the text becomes the translated Subject label followed by the
        // patient.
        if (defaultMessage == null) {
            defaultMessage = MedicalApp.i18n.translate("Subject") + ": " + patient.toString();
        }

        // Two line separators are appended so the user's own text starts below the prefilled part
        // after a blank line.
        defaultMessage = defaultMessage + System.lineSeparator() + System.lineSeparator();

        dialog.setMessage(defaultMessage);

        ServerCall.call(() -> {

            ServerSession serverSession = getServerSession();

            ServerSession.RecipientsForChat recipientsForChat;

            try {
                recipientsForChat = serverSession.getTrainersForAthleteInThisInstitution(patient, false, true);

                // Empty or missing recipients are only logged; the dialog is still shown.
                if (recipientsForChat == null || recipientsForChat.isEmpty()) {
                    System.err.println("Empty recipients from server session");
                }

                Platform.runLater(() -> {
                    // The inner runLater queues setRecipients to run after the current FX task, so
                    // the dialog is shown first and its recipients are filled afterwards.
                    Platform.runLater(() -> dialog.setRecipients(recipientsForChat));

                    showDialog(dialog);
                });
            } catch (Exception e) {
                e.printStackTrace();
                showError("Error: " + e);
            } finally {
                Platform.runLater(() -> setBusy(false));
            }
        });
    }

    /**
     * Opens the report dialog for editing: Injury goes to the injury report, every other type to
     * the illness report.
     */
    public void editProblem(JsonPatient patient, JsonProblem problem) {
        if (problem.problemType.equals(MedicalConstants.ProblemType.Injury)) {
            reportInjuryForPatient(patient, problem);
        } else {
            reportIllnessForPatient(patient, problem);
        }
    }

    /**
     * Fetches one summary package per patient of the selected group and wraps each in a
     * PlayerSummary; no group, a null result or an exception all yield an empty list.
     */
    private List<PlayerSummary> loadPlayerSummaries() {

        List<PlayerSummary> summaries = new ArrayList<>();

        JsonGroup selectedGroup = getSelectedGroup();

        if (selectedGroup != null) {
            try {
                ServerSession.PatientPackage[] playerSummaries = getServerSession().getPlayerSummaryForGroup(selectedGroup);

                if (playerSummaries != null) {

                    for (ServerSession.PatientPackage patientPackage : playerSummaries) {
                        summaries.add(new PlayerSummary(patientPackage, getServerSession()));
                    }

                    return summaries;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Collections.emptyList is immutable; callers only copy from it with setAll.
        return Collections.emptyList();
    }

    /**
     * Collects the attachments, notes and treatments linked to a problem as entries sorted newest
     * first; a null problem gives an empty list without a server call.
     */
    public List<Entry> loadLinkedEntries(JsonProblem problem) {

        List<Entry> entries = new ArrayList<>();

        if (problem != null) {
            ServerSession serverSession = getServerSession();

            try {
                ServerSession.ProblemPackage stuffLinkedToProblem = serverSession.getStuffLinkedToProblem(problem, true, true, false, true);

                // Each JSON object is wrapped in its model class bound to the same session.
                List<Attachment> attachments = Arrays.stream(stuffLinkedToProblem.attachments).map(attachment -> new Attachment(attachment, serverSession)).collect(Collectors.toList());
                List<Notes> notes = Arrays.stream(stuffLinkedToProblem.notes).map(note -> new Notes(note, serverSession)).collect(Collectors.toList());
                List<Treatment> treatments = Arrays.stream(stuffLinkedToProblem.treatments).map(treatment -> new Treatment(treatment, serverSession)).collect(Collectors.toList());

                entries.addAll(attachments);
                entries.addAll(notes);
                entries.addAll(treatments);

                // Comparator.comparing(...).reversed() orders by date descending, so the most
                // recent entry comes first.
                entries.sort(Comparator.comparing(Entry::getDate).reversed());
            } catch (Exception e) {
                // Any exception is only printed and the entries added so far are returned, which
                // can be an empty list.
                e.printStackTrace();
            }
        }

        return entries;
    }

    /**
     * Collects only the attachments linked to a treatment, newest first; a null treatment gives an
     * empty list.
     */
    public List<Entry> loadLinkedEntries(JsonTreatment treatment) {

        List<Entry> entries = new ArrayList<>();

        if (treatment != null) {

            ServerSession serverSession = getServerSession();

            try {
                ServerSession.TreatmentPackage stuffLinkedToTreatment = serverSession.getStuffLinkedToTreatment(treatment);

                List<Attachment> attachments = Arrays.stream(stuffLinkedToTreatment.attachments).map(attachment -> new Attachment(attachment, serverSession)).collect(Collectors.toList());

                entries.addAll(attachments);

                entries.sort(Comparator.comparing(Entry::getDate).reversed());
            } catch (Exception e) {
                // Unlike the problem overload, a failure here shows an error to the user, and the
                // entries added so far are still returned.
                showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_load_data_related_to_the_treatment."));
                e.printStackTrace();
            }
        }

        return entries;
    }

    /**
     * Publishes an event for views to highlight; both sets run on the FX thread, so listeners are
     * notified there.
     */
    public void highlight(HealthCareEvent evt) {

        // reset first so listeners fire even when the same event is highlighted again
        Platform.runLater(() -> {
            highlightedHealthCareEvent.set(null);
            highlightedHealthCareEvent.set(evt);
        });
    }

    /**
     * Writable only through highlight; outside code gets the read-only view from the property
     * getter below.
     */
    private final ReadOnlyObjectWrapper<HealthCareEvent> highlightedHealthCareEvent = new ReadOnlyObjectWrapper<>(this, "highlightedHealthCareEvent");

    public HealthCareEvent getHighlightedHealthCareEvent() {
        return highlightedHealthCareEvent.get();
    }

    public ReadOnlyObjectProperty<HealthCareEvent> highlightedHealthCareEventProperty() {
        return highlightedHealthCareEvent.getReadOnlyProperty();
    }

    /**
     * Describes the help overlay for this pane: three markers always, for the group selector, the
     * view selector and the account button, and two more for the status box and the dashboard
     * table only while the dashboard view is active.
     */
    public HelpContext getHelpContext() {

        return new HelpContext() {
            @Override
            public Node getHelpTargetNode() {
                return MainPane.this;
            }

            @Override
            public List<HelpMarker> getHelpMarkers() {

                // Each marker finds its node through the CSS id selector it carries.
                List markers = new ArrayList();

                markers.add(HelpMarker.create()
                        .setSelector("#group-box")
                        .setTitle("Group Selector")
                        .setDescription("Currently active group of athletes.")
                        .setOffset(2.0)
                        .setUrl("https://www.medapp.example/de/?")
                        .setHandleLocation(Pos.TOP_CENTER)
                        .setLineDirection(HelpMarker.Direction.UP));

                markers.add(HelpMarker.create()
                        .setSelector("#view-selector")
                        .setTitle("View Selector")
                        .setDescription("Toggle between the dashboard, the athletes, and the event log view.")
                        .setOffset(2.0)
                        .setUrl("https://www.medapp.example/de/?")
                        .setHandleLocation(Pos.TOP_CENTER)
                        .setLineDirection(HelpMarker.Direction.UP));

                markers.add(HelpMarker.create()
                        .setSelector("#account-button")
                        .setTitle("User Account")
                        .setDescription("Shows the currently logged in user. Opens settings dialog.")
                        .setOffset(2.0)
                        .setUrl("https://www.medapp.example/de/?")
                        .setHandleLocation(Pos.TOP_CENTER)
                        .setLineDirection(HelpMarker.Direction.UP));

                // The extra markers depend on the view at the moment getHelpMarkers is called, not
                // when the context was created.
                if (MainPane.this.getView().equals(View.DASHBOARD)) {
                    markers.add(HelpMarker.create()
                            .setSelector("#status-box")
                            .setTitle("Status Overview")
                            .setDescription("Athlete status / availability dashboard.")
                            .setOffset(1.0)
                            .setUrl("https://www.medapp.example/de/?")
                            .setHandleLocation(Pos.CENTER_LEFT)
                            .setLineDirection(HelpMarker.Direction.LEFT));

                    markers.add(HelpMarker.create()
                            .setSelector("#dashboard-table")
                            .setTitle("Player Summary")
                            .setDescription("Summary of current status for all athletes in currently selected group.")
                            .setOffset(1.0)
                            .setUrl("https://www.medapp.example/de/?")
                            .setHandleLocation(Pos.CENTER_LEFT)
                            .setLineDirection(HelpMarker.Direction.LEFT));
                }

                return markers;
            }
        };
    }

    /**
     * Same message with the patient's name as prefix.
     */
    public String createDefaultNotificationMessage(MedicalConstants.ProblemType problemType, JsonPatient patient,
                                                   LocalDate returnToTrainingDate, JsonTemplateForTrainingStatus status,
                                                   String dashboardComment) {
        return createDefaultNotificationMessage(problemType, patient, returnToTrainingDate, status, dashboardComment, true);
    }

    /**
     * Builds the text of a staff notification for an injury or illness update: optional "patient:
     * " prefix, the update label, the training status, an optional comment and the estimated
     * return date, each block followed by a blank line.
     */
    public String createDefaultNotificationMessage(MedicalConstants.ProblemType problemType, JsonPatient patient,
                                                   LocalDate returnToTrainingDate, JsonTemplateForTrainingStatus status,
                                                   String dashboardComment, boolean withPatientName) {

        StringBuilder sb = new StringBuilder();

        if (withPatientName) {
            sb.append(patient.toString());
            sb.append(": ");
        }

        // Only Injury gives the injury label; any other type gives the illness label.
        if (problemType.equals(MedicalConstants.ProblemType.Injury)) {
            sb.append(MedicalApp.i18n.translate("Injury_update"));
        } else {
            sb.append(MedicalApp.i18n.translate("Illness_update"));
        }

        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));

        sb.append(MedicalApp.i18n.translate("Training_status"));
        sb.append(": ");

        try {
            // The status shown is the more severe of the one passed in and the patient's current
            // worst problem on the server, as decided by determineWorstStatus.
            Result result = determineWorstStatus(patient, status, returnToTrainingDate);

            sb.append(result.status.toString());

            sb.append(System.getProperty("line.separator"));
            sb.append(System.getProperty("line.separator"));

            // The comment block is left out when the comment is null or empty.
            if (dashboardComment != null && !dashboardComment.isEmpty()) {
                sb.append(MedicalApp.i18n.translate("Training_Status_Comment")).append(": ").append(dashboardComment);
                sb.append(System.getProperty("line.separator"));
                sb.append(System.getProperty("line.separator"));
            }

            sb.append(ReportIllnessDialog.ESTIMATED_RETURN_DATE_PICKER_PROMPT + ": ");

            LocalDate date = result.returnToTrainingDate;

            // A date is written in the default locale's long format; without one the translated
            // Unlisted text is used.
            if (date != null) {
                sb.append(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).format(date));
            } else {
                sb.append(MedicalApp.i18n.translate("Unlisted"));
            }

            sb.append(System.getProperty("line.separator"));
            sb.append(System.getProperty("line.separator"));
        } catch (Exception ex) {
            // If the server lookup fails the message ends after the "Training_status: " label and
            // is still returned, alongside an error dialog.
            showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_patient_details"), ex);
            ex.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Pair of values returned by determineWorstStatus: the training status to report and the
     * return-to-training date that comes with it.
     */
    class Result{

        public JsonTemplateForTrainingStatus status;
        public LocalDate returnToTrainingDate;

    }

    /**
     * Compares the status passed in with the status of the patient's current worst problem and
     * keeps the more severe, together with its date. For example, a server status with severity
     * ordinal 2 against a passed one of ordinal 1 returns the server status and the problem's
     * returnToTraining; equal ordinals keep the passed status and date.
     */
    private Result determineWorstStatus(JsonPatient patient, JsonTemplateForTrainingStatus status,
                                        LocalDate returnToTrainingDate) throws Exception {

        Result result = new Result();

        ServerSession serverSession = getServerSession();

        // The same whole-history request as refreshPatient, from the epoch to now.
        ServerSession.PatientPackage patientDetails = serverSession.getPatientDetails(patient.id, new Date(0), new Date(), true, true, false, false, false);

        JsonProblem theWorstThingRightNow = patientDetails.summary.theWorstThingRightNow;

        // With no current problem on the server, the passed status and date are returned
        // unchanged.
        if ( theWorstThingRightNow != null ){

            Long trainingStatus = theWorstThingRightNow.trainingStatus;

            JsonTemplateForTrainingStatus templateForTrainingStatus = serverSession.findTemplateForTrainingStatus(trainingStatus);

            // Severity is ranked by enum ordinal, so a later constant counts as more severe; only
            // a strictly higher ordinal replaces the passed status.
            if ( templateForTrainingStatus.severity.ordinal() > status.severity.ordinal() ){
                result.status = templateForTrainingStatus;
                result.returnToTrainingDate = theWorstThingRightNow.returnToTraining;
            } else {
                result.status = status;
                result.returnToTrainingDate = returnToTrainingDate;
            }
        } else {
            result.status = status;
            result.returnToTrainingDate = returnToTrainingDate;
        }

        return result;
    }

}
