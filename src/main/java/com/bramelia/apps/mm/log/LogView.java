/*
 * Shows the event log as a paged table of treatments, notes, problems and self-reporting entries,
 * built only when the view first becomes visible. loadLog stores the filters, fetches fifteen
 * events in a background call, turns each into a LogEntry and replaces or extends the rows on the
 * FX thread. The stored filters and nextPageId drive the "load more" button, and a websocket
 * listener updates or adds self-reporting rows live when they match those filters. The actions
 * column opens an event or, for self-reporting, toggles its read flag through changeReadStatus,
 * which rebuilds the row from the server's reply.
 */
package com.bramelia.apps.mm.log;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.ViewBase;
import com.bramelia.apps.mm.controls.ActionsTableColumn;
import com.bramelia.apps.mm.controls.CustomScrollPane;
import com.bramelia.apps.mm.controls.CustomTableColumn;
import com.bramelia.apps.mm.controls.CustomTableView;
import com.bramelia.apps.mm.controls.RoundedStackPane;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.model.LogEntry;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.apps.mm.model.TableAction;
import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonGroup;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.json.JsonTreatment;
import com.bramelia.comps.data.servermsg.SrGetEventLog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class LogView extends ViewBase {
    /**
     * Set on first visibility so buildView runs once; the header, table and websocket listener do
     * not exist before then.
     */
    private boolean built;
    private Button nextPageButton;
    private CustomTableView<LogEntry> tableView;
    /**
     * Paging cursor from the last reply shown. A first-page load starts without it. A null reply
     * value disables "load more".
     */
    private String nextPageId;
    /** Counts first-page loads; a reply is shown only while no later one has started. */
    private int firstPageLoads;

    /**
     * Filters of the last loadLog call, kept even when that call skipped the server; group keeps
     * its value even when a set patient makes the request drop it. The "load more" button and the
     * websocket listener reuse these.
     */
    private JsonGroup group;
    private JsonPatient patient;
    private SrGetEventLog.EventLogType eventLogType;

    public LogView(MainPane mainPane) {
        super(mainPane);
        getStyleClass().add("log");

        // The view is built lazily the first time it becomes visible.
        visibleProperty().addListener((obs, oldVisible, newVisible) -> {
            if (newVisible && !built) {
               built = true;
               buildView(mainPane);
            }
        });
    }

    /**
     * Builds the layout once; the header's constructor already starts the first load, and the next
     * page button reloads with the stored filters, passing clearTable false so rows are appended.
     */
    private void buildView(MainPane mainPane) {
        RoundedStackPane roundedStackPane = new RoundedStackPane(createEntryTable());
        VBox.setVgrow(roundedStackPane, Priority.NEVER);
        LogHeaderView headerView = new LogHeaderView(this, mainPane);
        VBox.setVgrow(headerView, Priority.NEVER);
        nextPageButton = new Button(MedicalApp.i18n.translate("LOAD_MORE_ITEMS"));
        nextPageButton.setOnAction(evt -> loadLog(group, patient, eventLogType, false));
        nextPageButton.setFocusTraversable(false);
        HBox buttonBar = new HBox(nextPageButton);
        buttonBar.getStyleClass().add("button-bar");
        tableView.setFooter(buttonBar);

        VBox content = new VBox();
        content.getStyleClass().add("content");
        content.getChildren().addAll(headerView,roundedStackPane);
        CustomScrollPane scrollPane = new CustomScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        getChildren().add(scrollPane);

        // The listener is set again whenever the main pane gets a new server session, so live
        // updates follow the current connection.
        connectToWs();
        mainPane.serverSessionProperty().addListener(it -> connectToWs());
    }

    private void connectToWs() {
        ServerSession serverSession = getMainPane().getServerSession();
        // findSelfReporting runs inside the listener; only the table work moves to the FX thread,
        // and any exception is printed and the event dropped.
        serverSession.getWsConn().setSelfReportingListener(evt -> {
            try {
                final JsonSelfReporting sre = serverSession.findSelfReporting(evt.selfReportingEntry);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // A matching id replaces only the first such row and stops; otherwise the
                        // filter below decides. Example: group G set, no patient, type Treatment:
                        // even if G holds the athlete, the type test fails and no row is added.
                        if (sre != null) {
                            for (LogEntry next : tableView.getItems()) {
                                if (next.getHealthCareEvent() instanceof JsonSelfReporting &&
                                        ((JsonSelfReporting) next.getHealthCareEvent()).id.longValue() == sre.id.longValue()) {
                                    // Rebuilt, as changeReadStatus does, so the unread dot follows.
                                    tableView.getItems().set(tableView.getItems().indexOf(next), createLogEntry(sre));
                                    return;
                                }
                            }
                            // A new entry is added only if it matches the current filters: the
                            // stored group (without one, a patient must be set), the patient (if
                            // one is set), and the event type (none set, or SelfReporting).
                            if ((group != null ? group.containsAthlete(sre.patient) : patient != null) && (patient == null || patient.id.longValue() == sre.patient.longValue()) && (eventLogType == null || eventLogType == SrGetEventLog.EventLogType.SelfReporting))
                                tableView.getItems().add(createLogEntry(sre));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * clearTable true starts from the first page and replaces the rows; false continues from
     * nextPageId and appends. Each clearing call increments firstPageLoads and every call captures
     * the value, so a reply lands only if no clearing call started afterwards; a next-page request
     * overtaken by a filter change is dropped too.
     */
    public void loadLog(JsonGroup group, JsonPatient patient, SrGetEventLog.EventLogType eventLogType, boolean clearTable) {
        this.group = group;
        this.patient = patient;
        this.eventLogType = eventLogType;
        if (clearTable) firstPageLoads++;
        final int load = firstPageLoads;

        // if there are no athletes in the group, then don't make the server call
        if (getMainPane().getPlayerSummaries().isEmpty()) {
            // The stored filters and the raised counter remain, so a reply from an earlier load
            // still in flight is dropped and the rows stay as they were.
            return;
        }

        // Without a group or a patient there is nothing to ask for. With a patient, only the
        // patient goes to the server, while this.group, stored above, keeps the group for the
        // websocket filter.
        if (group == null && patient == null) {
            return;
        } else if (patient != null) {
            group = null;
        }

        final JsonGroup fGroup = group;
        // A filter change starts from the first page.
        final String pageId = clearTable ? null : nextPageId;

        getMainPane().setBusy(true);
        ServerCall.call(() -> {
            final MainPane mainPane = getMainPane();
            ServerSession serverSession = mainPane.getServerSession();
            try {
                ServerSession.EventLogReply reply = serverSession.getEventLog(fGroup, patient, eventLogType, pageId, 15, false);

                // Entries are built off the FX thread, so an unsupported event type throws here
                // and ends in the catch below with the error shown.
                final List<LogEntry> entries = new ArrayList<>();
                for (HealthCareEvent evt : reply.events) {
                    entries.add(createLogEntry(evt));
                }
                // Clearing happens in the same runnable as the add, so the old rows stay visible
                // until the new page is ready. The reply of a load that a later filter change
                // replaced is dropped, whichever comes back first.
                Platform.runLater(() -> {
                    if (load != firstPageLoads) {
                        return;
                    }
                    // The reply's cursor replaces the old one, also for appended pages; a null
                    // cursor disables the button until a later first-page reply brings one.
                    nextPageId = reply.nextPageId;
                    nextPageButton.setDisable(nextPageId == null);
                    if (clearTable) {
                        tableView.getItems().clear();
                    }
                    tableView.getItems().addAll(entries);
                });
            } catch (final Exception ex) {
                mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_retrieve_the_event_log."), ex);
                ex.printStackTrace();
            } finally {
                // Busy is cleared on success and failure alike, on the FX thread, including when
                // the reply itself was dropped.
                Platform.runLater(() -> {
                    mainPane.setBusy(false);
                });
            }
        });
    }

    /**
     * Picks the typed overload by runtime type, testing in the order shown; each builds a LogEntry
     * from the event, its time, the patient found in the player summaries, a translated type label
     * and an information text.
     */
    private LogEntry createLogEntry(HealthCareEvent evt) {
        if (evt instanceof JsonTreatment) {
            return createLogEntry((JsonTreatment)evt);
        } else if (evt instanceof JsonNotes) {
            return createLogEntry((JsonNotes)evt);
        } else if (evt instanceof JsonProblem) {
            return createLogEntry((JsonProblem)evt);
        } else if (evt instanceof JsonSelfReporting) {
            return createLogEntry((JsonSelfReporting) evt);
        } else {
            throw new IllegalArgumentException("unsupported health care event, type = "+evt.getClass().getSimpleName());
        }
    }

    private LogEntry createLogEntry(JsonTreatment evt) {
        return new LogEntry(evt, evt.getTheTime(), getPatient(evt.patient), MedicalApp.i18n.translate("Treatment"), evt.treatmentDescription);
    }

    private LogEntry createLogEntry(JsonNotes evt) {
        return new LogEntry(evt, evt.getTheTime(), getPatient(evt.patient), MedicalApp.i18n.translate("Notes"), evt.theText);
    }

    private LogEntry createLogEntry(JsonSelfReporting evt) {
        return new LogEntry(evt, evt.getTheTime(), getPatient(evt.patient), MedicalApp.i18n.translate("Self_Reporting"), "");
    }

    /**
     * Illness gets the Illness label; any other problem type is labelled Injury. The information
     * text is cachedName.
     */
    private LogEntry createLogEntry(JsonProblem evt) {
        return new LogEntry(evt, evt.getTheTime(), getPatient(evt.patient), evt.problemType.equals(MedicalConstants.ProblemType.Illness) ? MedicalApp.i18n.translate("Illness") : MedicalApp.i18n.translate("Injury"), evt.cachedName);
    }

    /**
     * Linear search of the current player summaries by patient id; returns null when none matches,
     * and the athlete cell then skips that row.
     */
    private JsonPatient getPatient(long patientId) {
        Optional<PlayerSummary> optionalPatient = getMainPane().getPlayerSummaries().stream()
                .filter(summary -> summary.getPatient().id.equals(patientId)).findAny();
        if (optionalPatient.isPresent()) return optionalPatient.get().getPatient();
        else return null;
    }

    /**
     * Builds the table with five columns whose constraints are set in the same order: athlete,
     * date and type at fixed widths of 280, 125 and 125, actions at 50, and information taking the
     * remaining width. Opening a row opens its event, and rows are sorted by date, newest first.
     */
    private Node createEntryTable() {
        tableView = new CustomTableView<>("log.view.table");
        tableView.setOnOpen(entry -> {
            getMainPane().openHealthCareEvent(entry.getHealthCareEvent());
        });

        CustomTableColumn<LogEntry, JsonPatient> athleteName = new CustomTableColumn<>(MedicalApp.i18n.translate("ATHLETE"));
        CustomTableColumn<LogEntry, LocalDate> dateColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("DATE"));
        final CustomTableColumn<LogEntry, String> typeColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("EVENT_TYPE"));
        CustomTableColumn<LogEntry, String> informationColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("INFORMATION"));
        ActionsTableColumn<LogEntry> actionColumn = new ActionsTableColumn<>();
        actionColumn.getActions().addAll(
                new TableAction<LogEntry>(TableAction.Type.MORE){
                    @Override
                    public void accept(LogEntry entry, Node node) {
                        // Only self-reporting events get a menu, anchored to the left of the
                        // clicked node; the toggle it offers is the opposite of the entry's
                        // current read flag. Every other event opens directly.
                        HealthCareEvent healthCareEvent = entry.getHealthCareEvent();

                        //Todo: Figure better way for adding menu items
                        if (healthCareEvent instanceof JsonSelfReporting) {
                            JsonSelfReporting selfReporting = (JsonSelfReporting)healthCareEvent;

                            ContextMenu menu = new ContextMenu();
                            MenuItem viewItem = new MenuItem(MedicalApp.i18n.translate("View_item"));
                            viewItem.setOnAction(evt -> {
                                getMainPane().openHealthCareEvent(healthCareEvent);
                            });
                            menu.getItems().add(viewItem);

                            if (selfReporting.isRead()) {
                                MenuItem markAsUnread = new MenuItem(MedicalApp.i18n.translate("Mark_as_unread"));
                                markAsUnread.setOnAction(evt -> changeReadStatus(selfReporting, false));
                                menu.getItems().add(markAsUnread);
                            } else {
                                MenuItem markAsRead = new MenuItem(MedicalApp.i18n.translate("Mark_as_read"));
                                markAsRead.setOnAction(evt -> changeReadStatus(selfReporting, true));
                                menu.getItems().add(markAsRead);
                            }

                            menu.show(node, Side.LEFT, 0, 0);
                        } else {
                            getMainPane().openHealthCareEvent(healthCareEvent);
                        }
                    }
                }
        );

        dateColumn.setId("date");
        typeColumn.setId("type");
        athleteName.setId("name");
        informationColumn.setId("info");
        actionColumn.setId("action");

        ColumnConstraints playerColumnConstraints = new ColumnConstraints();
        ColumnConstraints dateColumnConstraints = new ColumnConstraints();
        ColumnConstraints typeColumnConstraints = new ColumnConstraints();
        ColumnConstraints informationColumnConstraints = new ColumnConstraints();
        ColumnConstraints actionColumnConstraints = new ColumnConstraints();

        playerColumnConstraints.setMinWidth(280);
        playerColumnConstraints.setPrefWidth(280);
        playerColumnConstraints.setMaxWidth(280);
        playerColumnConstraints.setHgrow(Priority.NEVER);

        dateColumnConstraints.setMinWidth(125);
        dateColumnConstraints.setPrefWidth(125);
        dateColumnConstraints.setMaxWidth(125);
        dateColumnConstraints.setHgrow(Priority.NEVER);

        typeColumnConstraints.setMinWidth(125);
        typeColumnConstraints.setPrefWidth(125);
        typeColumnConstraints.setMaxWidth(125);
        typeColumnConstraints.setHgrow(Priority.NEVER);

        informationColumnConstraints.setHgrow(Priority.ALWAYS);

        actionColumnConstraints.setMinWidth(50);
        actionColumnConstraints.setPrefWidth(50);
        actionColumnConstraints.setMaxWidth(50);
        actionColumnConstraints.setHgrow(Priority.NEVER);

        // Each factory reads the named property of LogEntry; the athlete column keeps the
        // JsonPatient value and renders it through AthleteLogEntryTableCell.
        athleteName.setCellValueFactory(new PropertyValueFactory<>("patient"));
        dateColumn.setCellValueFactory(new PropertyValueFactory<>("stupidShit"));
        typeColumn.setCellValueFactory(new PropertyValueFactory<>("eventType"));
        informationColumn.setCellValueFactory(new PropertyValueFactory<>("information"));
        actionColumn.setCellValueFactory(new PropertyValueFactory<>("actions"));

        athleteName.setCustomCellFactory(column -> {
            return new AthleteLogEntryTableCell();
        });

        tableView.getColumnConstraints().setAll(playerColumnConstraints, dateColumnConstraints, typeColumnConstraints, informationColumnConstraints, actionColumnConstraints);
        tableView.getColumns().setAll(athleteName, dateColumn, typeColumn, informationColumn, actionColumn);

        tableView.getSortOrder().add(dateColumn);
        dateColumn.setSortType(TableColumn.SortType.DESCENDING);
        tableView.sort();

        tableView.loadState();

        return new RoundedStackPane(tableView);
    }

    /**
     * Sends the new read flag in the background, then on the FX thread swaps every row with the
     * same self-reporting id for one rebuilt from the server's reply, so the unread dot matches.
     * Errors are shown to the user, and busy is cleared either way.
     */
    private void changeReadStatus(JsonSelfReporting selfReporting, boolean read) {
        getMainPane().setBusy(true);
        ServerCall.call(() -> {
            try {
                JsonSelfReporting updatedSelfReporting = getMainPane().getServerSession().setRead(selfReporting, read);
                Platform.runLater(() -> {
                    tableView.getItems().replaceAll(item -> {
                        final HealthCareEvent healthCareEvent = item.getHealthCareEvent();
                        if (healthCareEvent instanceof JsonSelfReporting &&
                                ((JsonSelfReporting) healthCareEvent).id.equals(updatedSelfReporting.id)) {
                            return createLogEntry(updatedSelfReporting);
                        } else {
                            return item;
                        }
                    });
                });
            } catch (Exception e) {
                getMainPane().showError(MedicalApp.i18n.translate("Error_while_changing_read_flag"), e);
                e.printStackTrace();
            } finally {
                Platform.runLater(() -> {
                    getMainPane().setBusy(false);
                });
            }
        });
    }
}
