/*
 * Shows the status of a team's athletes in two views, a status strip and a sortable table, and
 * both are content-bound to one observable list of player summaries. Data comes in one of two
 * ways. setXpsData2022 parses JSON groups and athlete entries, fills the group combo box and picks
 * a selection. Each selection change passes load2022 to DataUtils.callmeOnce, and load2022 filters
 * the athletes by group, saves the group id to a JSON prefs file and rebuilds the list. setXpsData
 * swaps the combo box for a plain header label and rebuilds the list from nested string arrays.
 */
package com.bramelia.apps.mm.dashboard;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.controls.CustomScrollPane;
import com.bramelia.apps.mm.controls.CustomTableColumn;
import com.bramelia.apps.mm.controls.CustomTableView;
import com.bramelia.apps.mm.controls.CustomTableViewSkin;
import com.bramelia.apps.mm.controls.MedicalUIFactory;
import com.bramelia.apps.mm.controls.RoundedStackPane;
import com.bramelia.apps.mm.datasource.DataUtils;
import com.bramelia.apps.mm.dialogs.report.ReportIllnessDialog;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.apps.mm.model.SimpleTrainingStatus;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;
import com.bramelia.comps.util.JsonUtils;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class StandaloneDashboardView extends VBox {
    /**
     * The single source list for the status view and the table. Both copy its content, so clearing
     * and refilling it updates both views.
     */
    private final ListProperty<PlayerSummary> playerSummaries = new SimpleListProperty<>(this, "summaries", FXCollections
            .observableArrayList());

    /**
     * Shown instead of the combo box once setXpsData has been used.
     */
    private final Label oldStatusHeaderLabel;
    private final ObjectProperty<JsonGroup> selectedGroup = new SimpleObjectProperty<>(this, "selectedGroup");
    private final BooleanProperty showBadges = new SimpleBooleanProperty(this, "showBadges");
    /**
     * Holds the entries parsed by setXpsData2022. It starts empty, so a load2022 run before any
     * data arrives produces an empty list.
     */
    private JsonAthleteEntry[] athletes = new JsonAthleteEntry[0];
    private final VBox content = new VBox();
    /**
     * Appears only in the layout built by the constructor. Either setXpsData method replaces the
     * children without it, and nothing adds it back.
     */
    private final VBox spaceAboveComboBox = new VBox(20);
    private final ComboBox<JsonGroup> statusHeaderComboBox = MedicalUIFactory.newComboBox();
    private final TeamStatusView statusView;
    private final RoundedStackPane statusViewWrapper;
    private final Node tableView;

    public StandaloneDashboardView() {
        getStyleClass().addAll("root", "view", "dashboard", "standalone");

        // Status header
        oldStatusHeaderLabel = new Label(MedicalApp.i18n.translate("Status"));
        oldStatusHeaderLabel.getStyleClass().add("header");

        // Because of the bidirectional binding, a selection made through the selection model in
        // setXpsData2022 also changes selectedGroup and reaches the listener below.
        statusHeaderComboBox.valueProperty().bindBidirectional(selectedGroup);
        statusHeaderComboBox.setFocusTraversable(false);
        statusHeaderComboBox.setVisibleRowCount(15);
        statusHeaderComboBox.setMinHeight(44);
        // Fires on every change of the selected group, including the one made by setXpsData2022.
        // It hands load2022 to DataUtils.callmeOnce, keyed on the combo box's hash code.
        selectedGroup.addListener((observableValue, jsonGroup, newValue) -> {
            DataUtils.callmeOnce(statusHeaderComboBox.hashCode(), 25, true, new Runnable() {
                @Override
                public void run() {
                    load2022();
                }
            });
        });


        // Team Status View
        statusView = new TeamStatusView();
        // Makes the status view's list mirror this view's list. A later replacement of the list
        // through setPlayerSummaries is not followed.
        Bindings.bindContent(statusView.getPlayerSummaries(), getPlayerSummaries());
        statusViewWrapper = new RoundedStackPane(statusView);

        // Player Summary Table
        tableView = createPlayerSummaryTable();

        // Build view
        content.getStyleClass().add("content");
        content.getChildren().setAll(spaceAboveComboBox, statusHeaderComboBox, statusViewWrapper, tableView);
        CustomScrollPane scrollPane = new CustomScrollPane(content);
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);

        getChildren().add(scrollPane);

        getStylesheets().add(MainPane.class.getResource("styles.css").toExternalForm());
    }

    /**
     * Saved as JSON. A new instance has selectedGroup 0, which is the id that JsonGroup.isAll
     * treats as all athletes.
     */
    public static class DashboardPrefs {
        public long selectedGroup;
    }

    private DashboardPrefs prefs;

    /**
     * Loads the prefs lazily, once, and caches them for the life of the view. Any read or parse
     * exception is printed and replaced with fresh defaults. The method is synchronized because
     * load2022 also reaches it from an executor task.
     */
    private synchronized DashboardPrefs getprefs() {
        if (prefs == null) {
            try {
                File f = getPrefsFile();
                if (f.exists()) prefs = JsonUtils.gson().fromJson(DataUtils.readStringFromFile(f, "UTF-8"), DashboardPrefs
                        .class);
                else prefs = new DashboardPrefs();
                // Gson yields null for empty input, so an empty file also falls back to defaults.
                if (prefs == null) prefs = new DashboardPrefs();
            } catch (Exception e) {
                e.printStackTrace();
                prefs = new DashboardPrefs();
            }
        }
        return prefs;
    }

    /**
     * Overwrites the whole file with the cached prefs. It is called from the executor task in
     * load2022.
     */
    private void savePrefs() {
        DataUtils.writeStringToFile(getPrefsFile(), JsonUtils.toJson(getprefs()), "UTF-8");
    }

    private File getPrefsFile() {
        return new File(DataUtils.getApplicationDataFolder(), "mm_dash_prefs.json");
    }

    /**
     * Rebuilds the summaries from athletes, filtered by the combo box's current group. A null
     * group includes every athlete. For example, with entries 3, 5 and 7, a group listing [3, 7]
     * yields two summaries, and a group with id 0 yields all three.
     */
    private void load2022() {
        final JsonGroup g = statusHeaderComboBox.getValue();
        // Saves only when the id differs from the cached one, so reloading the same group does not
        // rewrite the file. The write runs on the DataUtils executor rather than the calling
        // thread.
        if (g != null && g.id != getprefs().selectedGroup) {
            DataUtils.getExe().submit(new Runnable() {
                @Override
                public void run() {
                    getprefs().selectedGroup = g.id;
                    savePrefs();
                }
            });
        }
        // The list is cleared first and then refilled with one addAll at the end, so the bound
        // views get a single bulk addition.
        getPlayerSummaries().clear();
        ArrayList<PlayerSummary> toAdd = new ArrayList<>();
        for (JsonAthleteEntry next : this.athletes) {
            if (g != null && !g.contains(next)) continue; // SKIP THIS ONE.
            PlayerSummary.SummaryDescription d = new PlayerSummary.SummaryDescription(next.title, next.subTitle);
            // valueOf needs severityName to match a constant name exactly. Anything else throws
            // out of load2022, and the list has already been cleared at that point.
            JsonTemplateForTrainingStatus.Severity severity = JsonTemplateForTrainingStatus.Severity.valueOf(next
                    .severityName);
            // A missing status name shows the translated "Available", upper-cased like the given
            // names.
            String statusName = ((next.statusName == null) ? (MedicalApp.i18n.translate("Available").toUpperCase()) : next
                    .statusName.toUpperCase());
            JsonPatient patient = new JsonPatient();
            if (next.birthDayMs != null)
                patient.birthDay = LocalDate.ofInstant(Instant.ofEpochMilli(next.birthDayMs),
                        ZoneId.systemDefault());
            // The same entry id fills both the id and xpsId fields.
            patient.id = patient.xpsId = next.id;
            patient.firstName = next.firstName;
            patient.lastName = next.lastName;
            patient.profileImageUrl = next.image;
            patient.profileImageThumbUrl = next.thumb;
            LocalDate returning = next.returningMs == null ? null
                    : LocalDate.ofInstant(Instant.ofEpochMilli(next.returningMs), ZoneId.systemDefault());
            String rb = next.reporterName;
            // The length of problems sets the count. descriptions, severities and titles must be
            // at least as long and in the same order. Each severities value is an index into
            // Severity.values(), so 0 selects the first declared constant.
            PlayerSummary.ProblemEntry[] problemEntries = new PlayerSummary.ProblemEntry[next.problems == null ? 0
                    : next.problems.length];
            for (int i = 0; i < problemEntries.length; i++) {
                problemEntries[i] = new PlayerSummary.ProblemEntry();
                problemEntries[i].setProblem(next.problems[i]);
                problemEntries[i].setDescription(next.descriptions[i]);
                problemEntries[i].setSeverity(JsonTemplateForTrainingStatus.Severity.values()[next.severities[i]]);
                problemEntries[i].setTitle(next.titles[i]);
            }
            toAdd.add(new PlayerSummary(patient, severity, statusName, returning, d, rb, problemEntries));
        }
        getPlayerSummaries().addAll(toAdd);
    }

    /**
     * A selectable athlete group parsed from JSON. id 0 means all athletes, and two groups count
     * as equal when their ids match.
     */
    public static class JsonGroup {
        public String name;
        public long id;
        public Long[] athletes;
        /**
         * Marked transient so Gson neither reads nor writes it. It is the lookup set built from
         * athletes on first use.
         */
        private transient Set<Long> set;

        public JsonGroup() {
        }

        public JsonGroup(String name, long id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            // Comparing by id lets setXpsData2022 find the previous selection among freshly parsed
            // group objects.
            return ((o instanceof JsonGroup) && ((JsonGroup) o).id == this.id);
        }

        public boolean isAll() {
            return id == 0;
        }

        /**
         * Built once. Later changes to athletes are not reflected. A null athletes array gives an
         * empty set, so a group other than "all" then matches no one.
         */
        private Set<Long> getAthletes() {
            if (set == null) {
                set = new HashSet<>();
                if (athletes != null) set.addAll(Arrays.asList(athletes));
            }
            return set;
        }

        public boolean contains(JsonAthleteEntry a) {
            // a.id is boxed to Long for the lookup in the Set<Long>.
            return isAll() || getAthletes().contains(a.id);
        }

        @Override
        public String toString() {
            // Supplies the text the combo box displays for each group.
            return name;
        }
    }

    /**
     * Flat record that Gson fills for each athlete. The fields ending in Ms are epoch
     * milliseconds, which load2022 converts with the system time zone. The four trailing arrays
     * are parallel, one slot per problem.
     */
    public static class JsonAthleteEntry {
        public String title;
        public String subTitle;
        public String severityName;
        public String statusName;
        public Long birthDayMs;
        public long id;
        public String firstName;
        public String lastName;
        public String image;
        public String thumb;
        public Long returningMs;
        public String reporterName;
        public int[] severities;
        public String[] titles;
        public String[] problems;
        public String[] descriptions;
    }

    /**
     * Restores the group layout if the label layout is showing, then loads both payloads. For the
     * selection it keeps the previous group if a group with the same id is still present.
     * Otherwise it uses the saved id, and failing that the first group. For example, with a saved
     * id of 42 and groups 0 and 42, group 42 is selected, and with no match, group 0 is.
     */
    public void setXpsData2022(String jsonGroup, String jsonAthletes) {
        if (!this.content.getChildren().contains(statusHeaderComboBox)) {
            content.getChildren().setAll(statusHeaderComboBox, statusViewWrapper, tableView);
        }
        JsonGroup old = statusHeaderComboBox.getValue();
        JsonGroup[] groups = JsonUtils.gson().fromJson(jsonGroup, JsonGroup[].class);
        // athletes is replaced before the combo box items change, so any reload started by the new
        // selection reads the new entries.
        this.athletes = JsonUtils.gson().fromJson(jsonAthletes, JsonAthleteEntry[].class);
        statusHeaderComboBox.getItems().setAll(groups);
        if (old != null && statusHeaderComboBox.getItems().contains(old)) {
            statusHeaderComboBox.getSelectionModel().select(old);
        } else {
            old = null;
            long id = getprefs().selectedGroup;
            for (JsonGroup next : groups) {
                // The loop does not break, so if ids are duplicated the last match wins.
                if (next.id == id) old = next;
            }
            if (old == null && groups.length > 0) old = groups[0];
            if (old != null) statusHeaderComboBox.getSelectionModel().select(old);
        }
    }

    /**
     * Uses the translated "Status" as the header text.
     */
    public void setXpsData(ArrayList<String[][]> fromJava8XpsWithReflection) {
        setXpsData(MedicalApp.i18n.translate("Status"), fromJava8XpsWithReflection);
    }

    /**
     * Expected row layout: [0] title and subtitle; [1][0] severity name; [2] birthday ms
     * (nullable), id, first name, last name, image and thumbnail; [3][0] return ms (nullable);
     * [4][0] reporter (optional); [5] problem data (optional). This path ignores the group filter,
     * and the status text is the severity's toString.
     */
    public void setXpsData(String status, ArrayList<String[][]> fromJava8XpsWithReflection) {
        // Status header
        oldStatusHeaderLabel.setText(status);
        if (!this.content.getChildren().contains(oldStatusHeaderLabel)) {
            content.getChildren().setAll(oldStatusHeaderLabel, statusViewWrapper, tableView);
        }

        getPlayerSummaries().clear();
        for (String[][] line : fromJava8XpsWithReflection) {
            // Only the title's first character is capitalized. The subtitle is used as given.
            PlayerSummary.SummaryDescription d = new PlayerSummary.SummaryDescription(StringUtils.capitalize(line[0][0]),
                    line[0][1]);
            JsonTemplateForTrainingStatus.Severity severity = JsonTemplateForTrainingStatus.Severity.valueOf(line[1][0]);
            JsonPatient patient = new JsonPatient();
            if (line[2][0] != null)
                patient.birthDay = LocalDate.ofInstant(Instant.ofEpochMilli(Long.parseLong(line[2][0])),
                        ZoneId.systemDefault());
            // Long.parseLong throws NumberFormatException if the id is not numeric, which stops
            // the rebuild partway through.
            patient.id = patient.xpsId = Long.parseLong(line[2][1]);
            patient.firstName = line[2][2];
            patient.lastName = line[2][3];
            patient.profileImageUrl = line[2][4];
            patient.profileImageThumbUrl = line[2][5];
            LocalDate returning = line[3][0] == null ? null : LocalDate.ofInstant(Instant.ofEpochMilli(Long
                    .parseLong(line[3][0])), ZoneId.systemDefault());
            // Rows shorter than five entries get no reporter, and rows shorter than six get no
            // problems.
            String rb = line.length < 5 ? null : line[4][0];
            PlayerSummary.ProblemEntry[] problemEntries;
            if (line.length < 6) problemEntries = new PlayerSummary.ProblemEntry[0];
            else problemEntries = PlayerSummary.ProblemEntry.createFromXpsData(line[5]);
            getPlayerSummaries().add(new PlayerSummary(patient, severity, severity.toString(), returning, d, rb,
                    problemEntries));
        }
    }

    public ObservableList<PlayerSummary> getPlayerSummaries() {
        return playerSummaries.get();
    }

    public ListProperty<PlayerSummary> playerSummariesProperty() {
        return playerSummaries;
    }

    /**
     * Replaces the list instance. The status view and the table stay bound to the list that
     * existed when the view was built.
     */
    public void setPlayerSummaries(ObservableList<PlayerSummary> playerSummaries) {
        this.playerSummaries.set(playerSummaries);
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

    //
    // Private Methods
    //

    private Node createPlayerSummaryTable() {

        final CustomTableView<PlayerSummary> tableView = new CustomTableView<>("standalone.dashboard.table");

        final CustomTableColumn<PlayerSummary, JsonPatient> playerColumn = new CustomTableColumn<>(MedicalApp.i18n
                .translate("PLAYER").toUpperCase());


        final CustomTableColumn<PlayerSummary, SimpleTrainingStatus> statusColumn = new CustomTableColumn<>(MedicalApp.i18n
                .translate("STATUS").toUpperCase());

        final CustomTableColumn<PlayerSummary, PlayerSummary.SummaryDescription> descriptionColumn = new
                CustomTableColumn<>(MedicalApp
                .i18n.translate("DESCRIPTION").toUpperCase());

        final CustomTableColumn<PlayerSummary, LocalDate> returnToTrainingColumn = new CustomTableColumn<>(
                ReportIllnessDialog.ESTIMATED_RETURN_DATE_PICKER_PROMPT.toUpperCase());

        final CustomTableColumn<PlayerSummary, String> reportedByColumn = new CustomTableColumn<>(MedicalApp.i18n
                .translate("REPORTED_BY").toUpperCase());

        // Set IDs for TableColumns
        playerColumn.setId("player");
        statusColumn.setId("status");
        descriptionColumn.setId("description");
        returnToTrainingColumn.setId("return");
        reportedByColumn.setId("reporter");

        // Set columns to be sortable
        playerColumn.setSortable(true);
        statusColumn.setSortable(true);
        // The description column is given a comparator below, but with sorting turned off it is
        // never used for sorting.
        descriptionColumn.setSortable(false);
        returnToTrainingColumn.setSortable(true);
        reportedByColumn.setSortable(true);

        // Setup comparators
        playerColumn.setComparator(Comparator.comparing(JsonPatient::toString));
        // The player and status columns sort by their values' toString text. No comparator is set
        // here for the return-date or reporter columns.
        statusColumn.setComparator(Comparator.comparing(SimpleTrainingStatus::toString));
        descriptionColumn.setComparator(Comparator.comparing(PlayerSummary.SummaryDescription::getTitle));

        // Set column widths
        final ColumnConstraints playerColumnConstraints = new ColumnConstraints();
        final ColumnConstraints statusColumnConstraints = new ColumnConstraints();
        final ColumnConstraints descriptionColumnConstraints = new ColumnConstraints();
        final ColumnConstraints returnToTrainingColumnConstraints = new ColumnConstraints();
        final ColumnConstraints reportedByColumnConstraints = new ColumnConstraints();

        // The player column stays between 230 and 280 px, the return-date and reporter columns are
        // fixed at 150 px, and the description column takes the remaining width.
        playerColumnConstraints.setMinWidth(230);
        playerColumnConstraints.setPrefWidth(280);
        playerColumnConstraints.setMaxWidth(280);
        playerColumnConstraints.setHgrow(Priority.NEVER);
        descriptionColumnConstraints.setHgrow(Priority.ALWAYS);
        returnToTrainingColumnConstraints.setMinWidth(150);
        returnToTrainingColumnConstraints.setPrefWidth(150);
        returnToTrainingColumnConstraints.setMaxWidth(150);
        returnToTrainingColumnConstraints.setHgrow(Priority.NEVER);
        reportedByColumnConstraints.setMinWidth(150);
        reportedByColumnConstraints.setPrefWidth(150);
        reportedByColumnConstraints.setMaxWidth(150);
        reportedByColumnConstraints.setHgrow(Priority.NEVER);

        // The constraint list must stay in the same order as the column list. The width listener
        // below removes the last entry from both together.
        tableView.getColumnConstraints().setAll(playerColumnConstraints, statusColumnConstraints,
                descriptionColumnConstraints, returnToTrainingColumnConstraints, reportedByColumnConstraints);

        // Set cell value factories
        playerColumn.setCellValueFactory(new PropertyValueFactory<PlayerSummary, JsonPatient>("patient"));
        statusColumn.setCellValueFactory(new PropertyValueFactory<PlayerSummary, SimpleTrainingStatus>("status"));
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<PlayerSummary, PlayerSummary
                .SummaryDescription>("description"));
        returnToTrainingColumn.setCellValueFactory(new PropertyValueFactory<PlayerSummary, LocalDate>(
                "returnToTrainingDate"));
        reportedByColumn.setCellValueFactory(new PropertyValueFactory<PlayerSummary, String>("reportedBy"));

        // Set cell factories
        playerColumn.setCustomCellFactory((column) -> new AthleteTableCell());
        statusColumn.setCustomCellFactory((column) -> {
            SeverityTableCell cell = new SeverityTableCell();
            // Each status cell binds to the view's showBadges, so a single toggle reaches every
            // cell.
            cell.showBadgesProperty().bind(showBadgesProperty());
            return cell;
        });
        // USE_COMPUTED_SIZE and USE_PREF_SIZE make the status column take its content width.
        statusColumnConstraints.setPrefWidth(Region.USE_COMPUTED_SIZE);
        statusColumnConstraints.setMinWidth(Region.USE_PREF_SIZE);
        statusColumnConstraints.setMaxWidth(Region.USE_PREF_SIZE);
        statusColumnConstraints.setHgrow(Priority.NEVER);
        descriptionColumn.setCustomCellFactory((column) -> new SummaryDescriptionCell());

        tableView.getColumns().setAll(playerColumn, statusColumn, descriptionColumn, returnToTrainingColumn,
                reportedByColumn);

        // Hide the reporter column when the table is too narrow
        final AtomicBoolean showingReporter = new AtomicBoolean(true);
        tableView.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue,
                                Number oldValue, Number newValue) {
                // The reporter column shows only when the table is wider than 1300 px. A width of
                // 1400 shows it and 1200 hides it. Columns are rebuilt only when the width crosses
                // the threshold.
                boolean show = tableView.widthProperty().get() > 1300;
                if (show != showingReporter.get()) {
                    showingReporter.set(show);
                    if (show) {
                        tableView.getColumnConstraints().setAll(playerColumnConstraints, statusColumnConstraints,
                                descriptionColumnConstraints, returnToTrainingColumnConstraints,
                                reportedByColumnConstraints);
                        tableView.getColumns().setAll(playerColumn, statusColumn, descriptionColumn, returnToTrainingColumn,
                                reportedByColumn);
                    } else {
                        tableView.getColumnConstraints().setAll(playerColumnConstraints, statusColumnConstraints,
                                descriptionColumnConstraints, returnToTrainingColumnConstraints);
                        tableView.getColumns().setAll(playerColumn, statusColumn, descriptionColumn, returnToTrainingColumn);
                    }
                }
            }
        });

        // Create a listener to detect if the counter badges are ever needed
        tableView.getItems().addListener((InvalidationListener) observable -> {
            // Scans all items on every change. Badges are turned on if even one summary has a
            // non-null counter, for example one in twenty. This listener is added before the
            // content binding below, so the first copy of items already triggers it.
            boolean badgesNeeded = false;
            for (PlayerSummary item : tableView.getItems()) {
                if (item.getCounter() != null) {
                    badgesNeeded = true;
                    break;
                }
            }
            setShowBadges(badgesNeeded);
        });

        // Create a binding between the model and displayed items
        Bindings.bindContent(tableView.getItems(), getPlayerSummaries());

        // Update table based on defaults, which are applied on loadState()
        tableView.getSortOrder().add(playerColumn);
        // Sorts by player first, after which loadState applies the stored table state.
        tableView.sort();
        tableView.loadState();

        // Set tooltip callback
        tableView.setTooltipCallback((playerSummary) -> AthleteTooltipView.create(playerSummary));

        // Add listener to update "needs badges" part of view whenever changed
        showBadges.addListener(observable -> {
            ((CustomTableViewSkin<PlayerSummary>) tableView.getSkin()).updateView();
        });

        // The table is wrapped in the same rounded container as the status view.
        return new RoundedStackPane(tableView);
    }

}
