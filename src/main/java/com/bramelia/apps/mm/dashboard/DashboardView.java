/*
 * Assembles the dashboard screen: a team status view above a sortable player-summary table, both
 * fed from the main pane's player-summary list and wrapped in one scroll pane. The table's open
 * handler and row context menu route back to the main pane, which switches views or starts reports
 * for the row's patient. The showBadges property is recomputed whenever the table's items change
 * and is bound into every status cell. The PDF download picks a file on the UI thread and saves on
 * a background executor.
 */
package com.bramelia.apps.mm.dashboard;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ViewBase;
import com.bramelia.apps.mm.controls.ActionsTableColumn;
import com.bramelia.apps.mm.controls.CustomScrollPane;
import com.bramelia.apps.mm.controls.CustomTableColumn;
import com.bramelia.apps.mm.controls.CustomTableView;
import com.bramelia.apps.mm.controls.RoundedStackPane;
import com.bramelia.apps.mm.datasource.DataUtils;
import com.bramelia.apps.mm.dialogs.report.ReportIllnessDialog;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.apps.mm.model.SimpleTrainingStatus;
import com.bramelia.apps.mm.model.TableAction;
import com.bramelia.comps.data.json.JsonPatient;

import java.io.File;
import java.time.LocalDate;
import java.util.Comparator;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * View that shows the dashboard.
 *
 */
public class DashboardView extends ViewBase {

    /**
     * True while at least one row has a non-null counter. Each status cell created by the factory
     * binds its own badge flag to this property.
     */
    private final BooleanProperty showBadges = new SimpleBooleanProperty(this, "showBadges");

    /**
     * Default constructor.
     * 
     * @param mainPane
     *            the main pane
     */
    public DashboardView(MainPane mainPane) {
        super(mainPane);
        getStyleClass().add("dashboard");

        TeamStatusView statusView = new TeamStatusView();
        // bindContent copies the main pane's summaries now and mirrors later changes into the
        // status view's list.
        Bindings.bindContent(statusView.getPlayerSummaries(), mainPane.getPlayerSummaries());
        RoundedStackPane statusViewWrapper = new RoundedStackPane(statusView);
        statusViewWrapper.setId("status-box");

        Node tableView = createPlayerSummaryTable();

        VBox content = new VBox();
        content.getStyleClass().add("content");
        content.getChildren().setAll(statusViewWrapper, tableView);
        // Fitting both ways lets the content stretch to the viewport instead of keeping its own
        // size.
        CustomScrollPane scrollPane = new CustomScrollPane(content);
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        getChildren().add(scrollPane);
    }

    public boolean isShowBadges() {
        return showBadges.get();
    }

    public BooleanProperty showBadgesProperty() {
        return showBadges;
    }

    public void setShowBadges(boolean showBadges) {
        this.showBadges.set(showBadges);
    }

    /**
     * Builds the table with six columns, width constraints, custom cells, a badge listener, a
     * default sort by player and a tooltip callback. Returns it wrapped in a rounded pane.
     */
    private Node createPlayerSummaryTable() {
        CustomTableView<PlayerSummary> tableView = new CustomTableView<>("dashboard.table");
        tableView.setId("dashboard-table");
        // Opening a row switches the main pane to the athletes view and selects that row's patient
        // there.
        tableView.setOnOpen(playerSummary -> {
            getMainPane().setView(MainPane.View.ATHLETES);
            getMainPane().setSelectedPatient(playerSummary.getPatient());
        });

        CustomTableColumn<PlayerSummary, JsonPatient> playerColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("PLAYER")
                .toUpperCase());
        CustomTableColumn<PlayerSummary, SimpleTrainingStatus> statusColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("STATUS")
                .toUpperCase());
        CustomTableColumn<PlayerSummary, PlayerSummary.SummaryDescription> descriptionColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("DESCRIPTION")
                .toUpperCase());
        // This header reuses the illness dialog's return-date prompt text instead of a translation
        // key.
        CustomTableColumn<PlayerSummary, LocalDate> returnToTrainingColumn = new CustomTableColumn<>(ReportIllnessDialog.ESTIMATED_RETURN_DATE_PICKER_PROMPT.toUpperCase());
        CustomTableColumn<PlayerSummary, String> reportedByColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("REPORTED_BY")
                .toUpperCase());

        playerColumn.setSortable(true);
        statusColumn.setSortable(true);
        descriptionColumn.setSortable(true);
        returnToTrainingColumn.setSortable(true);
        reportedByColumn.setSortable(true);

        // Player and status sort on their string form, and description sorts on its title. The
        // date and reporter columns get no comparator here.
        playerColumn.setComparator(Comparator.comparing(JsonPatient::toString));
        statusColumn.setComparator(Comparator.comparing(SimpleTrainingStatus::toString));
        descriptionColumn.setComparator(Comparator.comparing(PlayerSummary.SummaryDescription::getTitle));

        ActionsTableColumn<PlayerSummary> actionColumn = new ActionsTableColumn<>();
        // The single "more" action opens a context menu on the clicked node with report entries
        // for the row's patient. Each item calls the matching main-pane method.
        actionColumn.getActions().addAll(new TableAction<PlayerSummary>(TableAction.Type.MORE) {
            @Override
            public void accept(PlayerSummary playerSummary, Node node) {
                ContextMenu menu = new ContextMenu();

                MenuItem reportInjuryItem = new MenuItem(MedicalApp.i18n.translate("Report_Injury"));
                reportInjuryItem.setOnAction(evt -> getMainPane().reportInjuryForPatient(playerSummary.getPatient()));
                menu.getItems().add(reportInjuryItem);

                MenuItem reportIllnessItem = new MenuItem(MedicalApp.i18n.translate("Report_Illness"));
                reportIllnessItem.setOnAction(evt -> getMainPane().reportIllnessForPatient(playerSummary.getPatient()));
                menu.getItems().add(reportIllnessItem);

                MenuItem reportTreatmentItem = new MenuItem(MedicalApp.i18n.translate("Report_Treatment"));
                reportTreatmentItem.setOnAction(evt -> getMainPane().reportTreatmentForPatient(playerSummary.getPatient()));
                menu.getItems().add(reportTreatmentItem);

                MenuItem registerNoteItem = new MenuItem(MedicalApp.i18n.translate("Register_Note"));
                registerNoteItem.setOnAction(evt -> getMainPane().reportNoteForPatient(playerSummary.getPatient()));
                menu.getItems().add(registerNoteItem);

                MenuItem notifyStaffItem = new MenuItem(MedicalApp.i18n.translate("Notify"));
                notifyStaffItem.setOnAction(evt -> getMainPane().notifyStaffForPatient(playerSummary.getPatient(), null));
                menu.getItems().add(notifyStaffItem);

                // The PDF entry is added only for administrator sessions. The check runs each time
                // the menu opens, so the table need not be rebuilt when the session changes.
                if (getMainPane().getServerSession().isAdministrator()) {
                    MenuItem pdfItem = new MenuItem(MedicalApp.i18n.translate("Download_PDF"));
                    pdfItem.setOnAction(evt -> downloadPdf(playerSummary.getPatient()));
                    menu.getItems().add(pdfItem);
                }

                // Side.LEFT with zero offsets places the menu to the left of the action node.
                menu.show(node, Side.LEFT, 0, 0);
            }
        });

        playerColumn.setId("player");
        statusColumn.setId("status");
        descriptionColumn.setId("description");
        returnToTrainingColumn.setId("return");
        reportedByColumn.setId("reporter");
        actionColumn.setId("action");

        // Constraints are listed in the same order as the columns set further down: player,
        // status, description, return date, reporter, action.
        ColumnConstraints playerColumnConstraints = new ColumnConstraints();
        ColumnConstraints statusColumnConstraints = new ColumnConstraints();
        ColumnConstraints descriptionColumnConstraints = new ColumnConstraints();
        ColumnConstraints returnToTrainingColumnConstraints = new ColumnConstraints();
        ColumnConstraints reportedByColumnConstraints = new ColumnConstraints();
        ColumnConstraints actionColumnConstraints = new ColumnConstraints();

        // The player column is 230 to 280 pixels wide and never grows.
        playerColumnConstraints.setMinWidth(230.0);
        playerColumnConstraints.setPrefWidth(280.0);
        playerColumnConstraints.setMaxWidth(280.0);
        playerColumnConstraints.setHgrow(Priority.NEVER);
        // A computed pref lets the status column take its width from content, and min/max follow
        // that preferred width, fixing it to its content.
        statusColumnConstraints.setPrefWidth(Region.USE_COMPUTED_SIZE);
        statusColumnConstraints.setMinWidth(Region.USE_PREF_SIZE);
        statusColumnConstraints.setMaxWidth(Region.USE_PREF_SIZE);
        statusColumnConstraints.setHgrow(Priority.NEVER);
        // Description is the only column with Hgrow ALWAYS, so it takes whatever width the fixed
        // columns leave.
        descriptionColumnConstraints.setHgrow(Priority.ALWAYS);
        // Return date, reporter and action are pinned by equal min, pref and max widths: 150, 150
        // and 50 pixels.
        returnToTrainingColumnConstraints.setMinWidth(150.0);
        returnToTrainingColumnConstraints.setPrefWidth(150.0);
        returnToTrainingColumnConstraints.setMaxWidth(150.0);
        returnToTrainingColumnConstraints.setHgrow(Priority.NEVER);
        reportedByColumnConstraints.setMinWidth(150.0);
        reportedByColumnConstraints.setPrefWidth(150.0);
        reportedByColumnConstraints.setMaxWidth(150.0);
        reportedByColumnConstraints.setHgrow(Priority.NEVER);
        actionColumnConstraints.setMinWidth(50.0);
        actionColumnConstraints.setPrefWidth(50.0);
        actionColumnConstraints.setMaxWidth(50.0);
        actionColumnConstraints.setHgrow(Priority.NEVER);

        tableView.getColumnConstraints().setAll(playerColumnConstraints, statusColumnConstraints, descriptionColumnConstraints, returnToTrainingColumnConstraints, reportedByColumnConstraints, actionColumnConstraints);

        // PropertyValueFactory resolves each name by reflection on PlayerSummary: "patient" looks
        // for patientProperty() and otherwise getPatient(). A renamed accessor yields empty cells
        // rather than a compile error.
        playerColumn.setCellValueFactory(new PropertyValueFactory<>("patient"));
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("status"));
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
        returnToTrainingColumn.setCellValueFactory(new PropertyValueFactory<>("returnToTrainingDate"));
        reportedByColumn.setCellValueFactory(new PropertyValueFactory<>("reportedBy"));
        actionColumn.setCellValueFactory(new PropertyValueFactory<>("actions"));

        // Only player, status and description set a custom cell factory here; the other three
        // columns do not.
        playerColumn.setCustomCellFactory(column -> {
            return new AthleteTableCell();
        });

        statusColumn.setCustomCellFactory(column -> {
            SeverityTableCell cell = new SeverityTableCell();
            // Because the binding is made inside the factory, every status cell, including cells
            // created later, follows the view's showBadges flag.
            cell.showBadgesProperty().bind(showBadgesProperty());
            return cell;
        });

        descriptionColumn.setCustomCellFactory(column -> {
            return new SummaryDescriptionCell();
        });

        tableView.getColumns().setAll(playerColumn, statusColumn, descriptionColumn, returnToTrainingColumn, reportedByColumn, actionColumn);

        // Scans the rows on every change and stops at the first non-null counter. With counters
        // null, null and 2, it sets showBadges to true on the third row.
        tableView.getItems().addListener((InvalidationListener) it -> {
            boolean badgesNeeded = false;
            for (PlayerSummary item : tableView.getItems()) {
                if (item.getCounter() != null) {
                    badgesNeeded = true;
                    break;
                }
            }
            setShowBadges(badgesNeeded);
        });

        // The listener is added before this binding because bindContent fills the table
        // immediately, which fires the listener and sets the initial badge state.
        Bindings.bindContent(tableView.getItems(), getMainPane().getPlayerSummaries());
        // Player ascending is the default sort, applied before loadState runs.
        tableView.getSortOrder().add(playerColumn);
        tableView.sort();
        tableView.loadState();
        // The callback returns null for rows without problem entries, as create does.
        tableView.setTooltipCallback((PlayerSummary p) -> {
            return AthleteTooltipView.create(p);
        });
        return new RoundedStackPane(tableView);
    }

    /**
     * Asks for a target file on the UI thread, then saves the patient's report there on the shared
     * executor.
     */
    private void downloadPdf(JsonPatient p) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(MedicalApp.i18n.translate("Save_as_PDF"));
        // The suggested name is the patient's string form plus ".pdf".
        fileChooser.setInitialFileName(p.toString() + ".pdf");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        fileChooser.setSelectedExtensionFilter(fileChooser.getExtensionFilters().get(0));
        File f = fileChooser.showSaveDialog(getScene().getWindow());
        // Null means the dialog was cancelled, so nothing is saved.
        if (f == null) {
            return;
        }
        // Adds the extension unless the name already ends in ".pdf" in any case. "Smith" becomes
        // "Smith.pdf" in the same folder, while "Smith.PDF" is kept.
        if (!f.getName().toLowerCase().endsWith(".pdf")) {
            f = new File(f.getParentFile(), f.getName() + ".pdf");
        }
        // Copies the file into a variable that is never reassigned, because the anonymous Runnable
        // can only capture effectively final locals.
        File pdf = f;
        DataUtils.getExe().submit(new Runnable() {
            @Override
            public void run() {
                // Any failure of the save is printed, and its text is passed to the main pane's
                // showError.
                try {
                    getMainPane().getServerSession().saveReportAsPdf(p, pdf);
                } catch (Exception e) {
                    e.printStackTrace();
                    getMainPane().showError(String.valueOf(e));
                }
            }
        });
    }

}
