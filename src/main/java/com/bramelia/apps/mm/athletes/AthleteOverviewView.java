/*
 * Builds the overview page for the selected athlete, stacking four titled sections: training
 * status, open and resolved injuries and illnesses, treatments and notes. Each table section is a
 * CustomTableView wrapped in a RoundedStackPane. The table and the pane hide and collapse while
 * the table is empty, and the section title follows the pane's visibility and managed state.
 * preUpdate empties the tables; postUpdate refills them from the inherited incident, treatment and
 * notes lists and re-sorts them. Each row's "more" menu can open, edit or delete the item, and a
 * confirmed delete removes it on the server and then from the local list before refreshing through
 * postUpdate.
 */
package com.bramelia.apps.mm.athletes;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.StatusLabel;
import com.bramelia.apps.mm.controls.ActionsTableColumn;
import com.bramelia.apps.mm.controls.CustomTableColumn;
import com.bramelia.apps.mm.controls.CustomTableView;
import com.bramelia.apps.mm.controls.RoundedStackPane;
import com.bramelia.apps.mm.dialogs.report.ReportIllnessDialog;
import com.bramelia.apps.mm.model.Notes;
import com.bramelia.apps.mm.model.Problem;
import com.bramelia.apps.mm.model.TableAction;
import com.bramelia.apps.mm.model.Treatment;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * The four table fields are assigned while the constructor builds the sections, so preUpdate and
 * postUpdate work only once construction has finished.
 */
public class AthleteOverviewView extends AthleteViewBase {

    /**
     * Set inside createInjuriesAndIllnessesTableView(true); it shows openIncidentsList.
     */
    private CustomTableView<Problem> openInjuriesAndIllnessesTableView;
    /**
     * Set inside createInjuriesAndIllnessesTableView(false); it shows closedIncidentsList.
     */
    private CustomTableView<Problem> closedInjuriesAndIllnessesTableView;
    private CustomTableView<Notes> notesTableView;
    private CustomTableView<Treatment> treatmentsTableView;

    /**
     * Sections are added in display order; each addSection call appends a title label and then its
     * content node to this view's children.
     */
    public AthleteOverviewView(MainPane mainPane) {
        super(mainPane);
        getStyleClass().addAll("content", "athlete-overview-view");
        addSection(MedicalApp.i18n.translate("Training_Status"), createTrainingStatus());
        addSection(MedicalApp.i18n.translate("Injuries_&_Illnesses"), createInjuriesAndIllnessesTableView());
        addSection(MedicalApp.i18n.translate("Treatments"), createTreatments());
        addSection(MedicalApp.i18n.translate("Notes"), createNotes());
        // Using the preferred height as the minimum keeps a parent from squeezing the view below
        // the height its visible sections need.
        setMinHeight(Region.USE_PREF_SIZE);
    }

    /**
     * Clearing the items empties each table, and through the isNotEmpty bindings it also hides its
     * section until postUpdate fills the table again.
     */
    protected void preUpdate() {
        closedInjuriesAndIllnessesTableView.getItems().clear();
        openInjuriesAndIllnessesTableView.getItems().clear();
        treatmentsTableView.getItems().clear();
        notesTableView.getItems().clear();
    }

    /**
     * Replaces every table's items with the current inherited lists, so it is also used as a full
     * refresh after a delete. The explicit sort calls reapply the descending date order to the new
     * items.
     */
    protected void postUpdate() {
        closedInjuriesAndIllnessesTableView.getItems().setAll(closedIncidentsList); 
        openInjuriesAndIllnessesTableView.getItems().setAll(openIncidentsList);
        treatmentsTableView.getItems().setAll(treatmentsList);
        notesTableView.getItems().setAll(notesList);
        treatmentsTableView.sort();
        notesTableView.sort();
        openInjuriesAndIllnessesTableView.sort();
        closedInjuriesAndIllnessesTableView.sort();
    }

    /**
     * Builds the notes table: date, note text, reporter and a fixed-width action column, sorted
     * newest date first and hidden while it has no rows.
     */
    private Node createNotes() {
        notesTableView = new CustomTableView<>("athlete.notes.table");
        // Opening a row, for example by double-click or Enter as CustomTableView defines it, shows
        // that note through the main pane.
        notesTableView.setOnOpen(notes -> mainPane.openNotes(notes));
        // A row counts as focused when its JSON notes object equals the main pane's highlighted
        // health care event.
        notesTableView.setFocusProvider(notes -> notes.getJsonNotes().equals(mainPane.getHighlightedHealthCareEvent()));
        notesTableView.highlightedItemProperty().bind(mainPane.highlightedHealthCareEventProperty());
        CustomTableColumn<Notes, LocalDate> dateColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("DATE"));
        CustomTableColumn<Notes, String> noteColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("NOTE"));
        CustomTableColumn<Notes, String> reportedByColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("REPORTED_BY"));

        ActionsTableColumn<Notes> actionColumn = new ActionsTableColumn<>();
        // A single "more" action builds a fresh context menu on every click, with Open, Edit and
        // Delete entries, and shows it to the left of the clicked node.
        actionColumn.getActions().addAll(
            new TableAction<Notes>(TableAction.Type.MORE) {
                @Override
                public void accept(Notes notes, Node node) {
                    ContextMenu menu = new ContextMenu();
                    MenuItem openItem = new MenuItem(MedicalApp.i18n.translate("Open"));
                    openItem.setOnAction(evt -> mainPane.openNotes(notes));
                    MenuItem editItem = new MenuItem(MedicalApp.i18n.translate("Edit"));
                    // Passing null as the first argument together with the notes object asks the
                    // main pane to reopen the report form for this existing note.
                    editItem.setOnAction(evt -> mainPane.reportNoteForPatient(null, notes));
                    MenuItem removeItem = new MenuItem(MedicalApp.i18n.translate("Delete"));
                    removeItem.setOnAction(evt -> mainPane.showYesNo(MedicalApp.i18n.translate("Delete"), MedicalApp.i18n.translate("Are you sure you want to delete this?"), new Callback<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean yes) {
                            // A null answer counts as "no", so closing the dialog without choosing
                            // deletes nothing.
                            if (yes != null && yes) {
                                try {
                                    // The server session decides whether the logged-on user may
                                    // delete this note; a non-null string is the reason it may
                                    // not, and it is shown without deleting anything.
                                    String problem = notes.getReasonForNotBeingDeletableByLoggedOnUser(mainPane.getServerSession());
                                    if (problem != null) {
                                        mainPane.showError(problem);
                                    } else {
                                        // The server delete comes first, so the local list changes
                                        // only if it did not throw.
                                        notes.delete(mainPane.getServerSession());
                                        // a filtered list is read-only, so remove from its source
                                        if (notesList instanceof FilteredList) {
                                            FilteredList filteredList = (FilteredList)notesList;
                                            filteredList.getSource().remove(notes);
                                        } else {
                                            notesList.remove(notes);
                                        }
                                        // Rebuilds all four tables from the lists, which drops the
                                        // deleted row and hides the section if it was the last
                                        // one.
                                        postUpdate();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any failure, including a refused server delete, is printed
                                    // and then shown as the exception's toString, for example the
                                    // class name followed by its message.
                                    mainPane.showError(String.valueOf(e));
                                }
                            }

                            // The callback returns true whatever the answer was.
                            return true;
                        }
                    }));
                    menu.getItems().add(openItem);
                    menu.getItems().add(editItem);
                    menu.getItems().add(removeItem);
                    menu.show(node, Side.LEFT, 0.0d, 0.0d);
                }
            }
            );

        dateColumn.setId("date");
        noteColumn.setId("note");
        reportedByColumn.setId("reporter");
        actionColumn.setId("action");

        ColumnConstraints dateColumnConstraints = new ColumnConstraints();
        ColumnConstraints noteColumnConstraints = new ColumnConstraints();
        ColumnConstraints reportedByColumnConstraints = new ColumnConstraints();
        ColumnConstraints actionColumnConstraints = new ColumnConstraints();
        // Only the note column may grow. The other three columns are pinned by setting min, pref
        // and max to the same value: 115 for date, 200 for reporter and 50 for actions.
        noteColumnConstraints.setHgrow(Priority.ALWAYS);
        dateColumnConstraints.setMinWidth(115.0);
        dateColumnConstraints.setPrefWidth(115.0);
        dateColumnConstraints.setMaxWidth(115.0);
        dateColumnConstraints.setHgrow(Priority.NEVER);
        reportedByColumnConstraints.setMinWidth(200.0);
        reportedByColumnConstraints.setPrefWidth(200.0);
        reportedByColumnConstraints.setMaxWidth(200.0);
        reportedByColumnConstraints.setHgrow(Priority.NEVER);
        actionColumnConstraints.setMinWidth(50.0);
        actionColumnConstraints.setPrefWidth(50.0);
        actionColumnConstraints.setMaxWidth(50.0);
        notesTableView.getColumnConstraints()
                .setAll(dateColumnConstraints, noteColumnConstraints, reportedByColumnConstraints, actionColumnConstraints);

        dateColumn.setCellValueFactory(new PropertyValueFactory<>("stupidShit"));
        // PropertyValueFactory looks up a textProperty() method and falls back to getText() on
        // each Notes row; the same lookup applies to the other property names given here.
        noteColumn.setCellValueFactory(new PropertyValueFactory<>("text"));
        reportedByColumn.setCellValueFactory(new PropertyValueFactory<>("user"));

        // Descending on a LocalDate column puts the newest note first, and adding the column to
        // the sort order below makes this the table's default sort.
        dateColumn.setSortType(TableColumn.SortType.DESCENDING);

        notesTableView.getColumns().setAll(dateColumn, noteColumn, reportedByColumn, actionColumn);
        notesTableView.getSortOrder().add(dateColumn);
        notesTableView.sort();

        // loadState runs only after the columns, their ids and the default sort are in place.
        notesTableView.loadState();

        RoundedStackPane roundedStackPane = new RoundedStackPane(notesTableView);
        // The pane and its section title hide and give up their layout space whenever the table
        // has no items.
        roundedStackPane.visibleProperty().bind(Bindings.isNotEmpty(notesTableView.getItems()));
        roundedStackPane.managedProperty().bind(Bindings.isNotEmpty(notesTableView.getItems()));
        return roundedStackPane;
    }

    /**
     * Builds the treatments table the same way as the notes table, with an added treatment type
     * column and column headers converted to upper case after translation.
     */
    private Node createTreatments() {
        treatmentsTableView = new CustomTableView<>("athlete.treatments.table");
        treatmentsTableView.setOnOpen(treatment -> mainPane.openTreatment(treatment));
        // A row is focused when its JSON treatment equals the main pane's highlighted health care
        // event.
        treatmentsTableView.setFocusProvider(treatment -> treatment.getJsonTreatment().equals(mainPane.getHighlightedHealthCareEvent()));
        treatmentsTableView.highlightedItemProperty().bind(mainPane.highlightedHealthCareEventProperty());
        CustomTableColumn<Treatment, LocalDate> dateColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("DATE").toUpperCase());
        CustomTableColumn<Treatment, String> typeColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("TREATMENT_TYPE").toUpperCase());
        CustomTableColumn<Treatment, String> descriptionColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("DESCRIPTION").toUpperCase());
        CustomTableColumn<Treatment, String> reportedByColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("REPORTED_BY").toUpperCase());
        
        ActionsTableColumn<Treatment> actionColumn = new ActionsTableColumn<>();
        actionColumn.getActions().addAll(
                new TableAction<Treatment>(TableAction.Type.MORE) {
                    @Override
                    public void accept(Treatment treatment, Node node) {
                        ContextMenu menu = new ContextMenu();
                        MenuItem openItem = new MenuItem(MedicalApp.i18n.translate("Open"));
                        openItem.setOnAction(evt -> mainPane.openTreatment(treatment));
                        menu.getItems().add(openItem);
                        // only the user who registered the treatment may edit it
                        if (Objects.equals(treatment.getJsonTreatment().registeredBy, mainPane.getServerSession().getMe().id)) {
                            MenuItem editItem = new MenuItem(MedicalApp.i18n.translate("Edit"));
                            menu.getItems().add(editItem);
                            editItem.setOnAction(evt -> mainPane.reportTreatmentForPatient(null, treatment));
                        }
                        MenuItem removeItem = new MenuItem(MedicalApp.i18n.translate("Delete"));
                        // Delete follows the same flow as for notes: confirm, ask the server for a
                        // reason not to delete, delete, remove locally, refresh.
                        removeItem.setOnAction(evt -> {
                            mainPane.showYesNo(MedicalApp.i18n.translate("Delete"), MedicalApp.i18n.translate("Are you sure you want to delete this?"), new Callback<Boolean, Boolean>() {
                                @Override
                                public Boolean call(Boolean yes) {
                                    if (yes != null && yes) {
                                        try {
                                            String problem = treatment.getReasonForNotBeingDeletableByLoggedOnUser(mainPane.getServerSession());
                                            if (problem != null) {
                                                mainPane.showError(problem);
                                            } else {
                                                // The server delete runs before the local removal,
                                                // so a thrown exception leaves treatmentsList
                                                // unchanged.
                                                treatment.delete(mainPane.getServerSession());
                                                // a filtered list is read-only, so remove from its source
                                                if (treatmentsList instanceof FilteredList) {
                                                    FilteredList filteredList = (FilteredList)treatmentsList;
                                                    filteredList.getSource().remove(treatment);
                                                } else {
                                                    treatmentsList.remove(treatment);
                                                }
                                                postUpdate();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mainPane.showError(String.valueOf(e));
                                        }
                                    }
                                    return true;
                                }
                            });
                        });
                        menu.getItems().add(removeItem);
                        menu.show(node, Side.LEFT, 0.0d, 0.0d);
                    }
                }
        );
        
        dateColumn.setId("date");
        typeColumn.setId("type");
        descriptionColumn.setId("description");
        reportedByColumn.setId("reporter");
        actionColumn.setId("action");
        
        ColumnConstraints dateColumnConstraints = new ColumnConstraints();
        ColumnConstraints typeColumnConstraints = new ColumnConstraints();
        ColumnConstraints descriptionColumnConstraints = new ColumnConstraints();
        ColumnConstraints reportedByColumnConstraints = new ColumnConstraints();
        ColumnConstraints actionColumnConstraints = new ColumnConstraints();
        dateColumnConstraints.setMinWidth(115.0);
        dateColumnConstraints.setPrefWidth(115.0);
        dateColumnConstraints.setMaxWidth(115.0);
        dateColumnConstraints.setHgrow(Priority.NEVER);
        // The type column is pinned at 120, date at 115, reporter at 200 and actions at 50; only
        // description grows.
        typeColumnConstraints.setMinWidth(120.0);
        typeColumnConstraints.setPrefWidth(120.0);
        typeColumnConstraints.setMaxWidth(120.0);
        typeColumnConstraints.setHgrow(Priority.NEVER);
        descriptionColumnConstraints.setHgrow(Priority.ALWAYS);
        reportedByColumnConstraints.setMinWidth(200.0);
        reportedByColumnConstraints.setPrefWidth(200.0);
        reportedByColumnConstraints.setMaxWidth(200.0);
        reportedByColumnConstraints.setHgrow(Priority.NEVER);
        actionColumnConstraints.setMinWidth(50.0);
        actionColumnConstraints.setPrefWidth(50.0);
        actionColumnConstraints.setMaxWidth(50.0);
        treatmentsTableView.getColumnConstraints().setAll(dateColumnConstraints, typeColumnConstraints, descriptionColumnConstraints, reportedByColumnConstraints, actionColumnConstraints);
        
        dateColumn.setCellValueFactory(new PropertyValueFactory<>("stupidShit"));
        // The type column reads treatmentType from each Treatment row, and the description column
        // reads text.
        typeColumn.setCellValueFactory(new PropertyValueFactory<>("treatmentType"));
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("text"));
        reportedByColumn.setCellValueFactory(new PropertyValueFactory<>("user"));

        dateColumn.setSortType(TableColumn.SortType.DESCENDING);
        
        // The column order here must match the order of the five constraints set above, because
        // the constraints are given as a positional list.
        treatmentsTableView.getColumns().setAll(dateColumn, typeColumn, descriptionColumn, reportedByColumn, actionColumn);
        treatmentsTableView.getSortOrder().add(dateColumn);
        treatmentsTableView.sort();

        treatmentsTableView.loadState();

        RoundedStackPane roundedStackPane = new RoundedStackPane(treatmentsTableView);
        roundedStackPane.visibleProperty().bind(Bindings.isNotEmpty(treatmentsTableView.getItems()));
        roundedStackPane.managedProperty().bind(Bindings.isNotEmpty(treatmentsTableView.getItems()));
        return roundedStackPane;
    }

    /**
     * Wraps the open and resolved problem tables in one VBox. Both builders must run before the
     * bindings below, because they assign the two fields that the bindings read.
     */
    private Node createInjuriesAndIllnessesTableView() {
        VBox box = new VBox();
        box.getStyleClass().add("injuries-box");
        box.getChildren().add(createInjuriesAndIllnessesTableView(true));
        box.getChildren().add(createInjuriesAndIllnessesTableView(false));
        // The box is visible and managed while at least one of the two tables has items, so the
        // section title disappears only when both are empty.
        box.visibleProperty().bind(openInjuriesAndIllnessesTableView.visibleProperty().or(closedInjuriesAndIllnessesTableView.visibleProperty()));
        box.managedProperty().bind(openInjuriesAndIllnessesTableView.managedProperty().or(closedInjuriesAndIllnessesTableView.managedProperty()));
        return box;
    }

    /**
     * Builds one problem table. The open flag chooses the key passed to the constructor, the field
     * the table is stored in, a red "Open" or green "Resolved" header, and the list a delete
     * removes from.
     */
    private Node createInjuriesAndIllnessesTableView(boolean open) {
        CustomTableView<Problem> tableView = new CustomTableView<>(open ? "athlete.open.problems.table" : "athlete.resolved.problems.table");
        // A row is focused when its JSON problem equals the main pane's highlighted health care
        // event.
        tableView.setFocusProvider(problem -> problem.getJsonProblem().equals(mainPane.getHighlightedHealthCareEvent()));
        tableView.highlightedItemProperty().bind(mainPane.highlightedHealthCareEventProperty());
        // The table itself also hides when empty, and that is the visibility the surrounding VBox
        // binding reads.
        tableView.visibleProperty().bind(Bindings.isNotEmpty(tableView.getItems()));
        tableView.managedProperty().bind(Bindings.isNotEmpty(tableView.getItems()));
        tableView.setOnOpen(item -> mainPane.openProblem(item));
        if (open) {
            openInjuriesAndIllnessesTableView = tableView;
        } else {
            closedInjuriesAndIllnessesTableView = tableView;
        }
        
        StatusLabel statusLabelHeader = new StatusLabel();
        // Automatic text updates are turned off because the header text is set explicitly below,
        // next to a status whose severity sets the header's colour.
        statusLabelHeader.setUpdateText(false);
        if (open) {
            // Open problems get a status built with Severity.Red and the translated
            // "Open_(adjective)" key, with "Open" passed as a second argument.
            JsonTemplateForTrainingStatus status = new JsonTemplateForTrainingStatus(MedicalApp.i18n.translate("Open_(adjective)", "Open"), JsonTemplateForTrainingStatus.Severity.Red);
            statusLabelHeader.setText(MedicalApp.i18n.translate("Open_(adjective)", "Open"));
            statusLabelHeader.setStatus(status);
        } else {
            // Resolved problems get a status built with Severity.Green.
            JsonTemplateForTrainingStatus status = new JsonTemplateForTrainingStatus(MedicalApp.i18n.translate("Resolved"), JsonTemplateForTrainingStatus.Severity.Green);
            statusLabelHeader.setText(MedicalApp.i18n.translate("Resolved"));
            statusLabelHeader.setStatus(status);
        }
        statusLabelHeader.setMaxWidth(Double.MAX_VALUE);
        statusLabelHeader.getStyleClass().add("status-label-header");
        tableView.setHeader(statusLabelHeader);
        
        CustomTableColumn<Problem, LocalDate> dateColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("DATE"));
        CustomTableColumn<Problem, String> typeColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("TYPE"));
        CustomTableColumn<Problem, String> nameColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("NAME"));
        // The return-to-training header reuses the illness dialog's prompt for its estimated
        // return date picker.
        CustomTableColumn<Problem, LocalDate> returnToTrainingColumn = new CustomTableColumn<>(ReportIllnessDialog.ESTIMATED_RETURN_DATE_PICKER_PROMPT);
        CustomTableColumn<Problem, String> reportedByColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("REPORTED_BY"));

        ActionsTableColumn<Problem> actionColumn = new ActionsTableColumn<>();
        actionColumn.getActions().addAll(
                new TableAction<Problem>(TableAction.Type.MORE) {
                    @Override
                    public void accept(Problem problem, Node node) {
                        // The problem menu offers only Open and Delete; it has no Edit entry.
                        ContextMenu menu = new ContextMenu();
                        MenuItem openItem = new MenuItem(MedicalApp.i18n.translate("Open"));
                        openItem.setOnAction(evt -> mainPane.openProblem(problem));
                        MenuItem removeItem = new MenuItem(MedicalApp.i18n.translate("Delete"));
                        removeItem.setOnAction(evt -> mainPane.showYesNo(MedicalApp.i18n.translate("Delete"), MedicalApp.i18n.translate("Are you sure you want to delete this?"), new Callback<Boolean, Boolean>() {
                            @Override
                            public Boolean call(Boolean yes) {
                                if (yes != null && yes) {
                                    try {
                                        String p = problem.getReasonForNotBeingDeletableByLoggedOnUser(mainPane.getServerSession());
                                        if (p != null) {
                                            mainPane.showError(p);
                                        } else {
                                            problem.delete(mainPane.getServerSession());
                                            // The captured open flag picks the list: a row deleted
                                            // from the open table is removed from
                                            // openIncidentsList, and one from the resolved table
                                            // from closedIncidentsList.
                                            List<Problem> list = open ?  openIncidentsList : closedIncidentsList; 
                                            // a filtered list is read-only, so remove from its source
                                            if (list instanceof FilteredList) {
                                                FilteredList filteredList = (FilteredList)list;
                                                filteredList.getSource().remove(problem);
                                            } else {
                                                list.remove(problem);
                                            }
                                            postUpdate();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        mainPane.showError(String.valueOf(e));
                                    }
                                }
                                return true;
                            }
                        }));
                        menu.getItems().add(openItem);
                        menu.getItems().add(removeItem);
                        menu.show(node, Side.LEFT, 0.0d, 0.0d);
                    }
                }
        );

        dateColumn.setId("date");
        typeColumn.setId("type");
        nameColumn.setId("name");
        returnToTrainingColumn.setId("return");
        reportedByColumn.setId("reporter");
        actionColumn.setId("action");
        
        ColumnConstraints dateColumnConstraints = new ColumnConstraints();
        ColumnConstraints typeColumnConstraints = new ColumnConstraints();
        ColumnConstraints nameColumnConstraints = new ColumnConstraints();
        ColumnConstraints returnToTrainingColumnConstraints = new ColumnConstraints();
        ColumnConstraints reportedByColumnConstraints = new ColumnConstraints();
        ColumnConstraints actionColumnConstraints = new ColumnConstraints();
        dateColumnConstraints.setMinWidth(115.0);
        dateColumnConstraints.setPrefWidth(115.0);
        dateColumnConstraints.setMaxWidth(115.0);
        dateColumnConstraints.setHgrow(Priority.NEVER);
        // The pinned widths are date 115, type 100, return 150, reporter 200 and actions 50, 615
        // in total; only the name column grows.
        typeColumnConstraints.setMinWidth(100.0);
        typeColumnConstraints.setPrefWidth(100.0);
        typeColumnConstraints.setMaxWidth(100.0);
        typeColumnConstraints.setHgrow(Priority.NEVER);
        nameColumnConstraints.setHgrow(Priority.ALWAYS);
        returnToTrainingColumnConstraints.setMinWidth(150.0);
        returnToTrainingColumnConstraints.setPrefWidth(150.0);
        returnToTrainingColumnConstraints.setMaxWidth(150.0);
        returnToTrainingColumnConstraints.setHgrow(Priority.NEVER);
        reportedByColumnConstraints.setMinWidth(200.0);
        reportedByColumnConstraints.setPrefWidth(200.0);
        reportedByColumnConstraints.setMaxWidth(200.0);
        reportedByColumnConstraints.setHgrow(Priority.NEVER);
        actionColumnConstraints.setMinWidth(50.0);
        actionColumnConstraints.setPrefWidth(50.0);
        actionColumnConstraints.setMaxWidth(50.0);
        actionColumnConstraints.setHgrow(Priority.NEVER);
        tableView.getColumnConstraints()
                .setAll(dateColumnConstraints, typeColumnConstraints, nameColumnConstraints, returnToTrainingColumnConstraints,
                        reportedByColumnConstraints, actionColumnConstraints);

        dateColumn.setCellValueFactory(new PropertyValueFactory<>("stupidShit"));
        typeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("text"));
        returnToTrainingColumn.setCellValueFactory(new PropertyValueFactory<>("returnToTraining"));
        reportedByColumn.setCellValueFactory(new PropertyValueFactory<>("user"));
        // Unlike the other tables, this action column also gets a cell value factory, reading an
        // actions property from each Problem.
        actionColumn.setCellValueFactory(new PropertyValueFactory<>("actions"));

        dateColumn.setSortType(TableColumn.SortType.DESCENDING);
        tableView.getColumns().setAll(dateColumn, typeColumn, nameColumn, returnToTrainingColumn, reportedByColumn, actionColumn);
        // Both problem tables default to newest date first.
        tableView.getSortOrder().add(dateColumn);
        tableView.sort();

        tableView.loadState();

        RoundedStackPane roundedStackPane = new RoundedStackPane(tableView);
        roundedStackPane.visibleProperty().bind(Bindings.isNotEmpty(tableView.getItems()));
        roundedStackPane.managedProperty().bind(Bindings.isNotEmpty(tableView.getItems()));
        return roundedStackPane;
    }

    /**
     * Appends a title label and its content. The label's visible and managed states follow the
     * content node, so an empty section leaves neither a title nor a gap.
     */
    private void addSection(String title, Node node) {
        Label label = new Label(title);
        label.getStyleClass().add("section-title");
        label.visibleProperty().bind(node.visibleProperty());
        label.managedProperty().bind(node.managedProperty());
        getChildren().addAll(label, node);
    }

    /**
     * The training status section is the only one without a table; its view follows this view's
     * patient through a binding instead of being refreshed by postUpdate.
     */
    private Node createTrainingStatus() {
        AthleteTrainingStatusView view = new AthleteTrainingStatusView(mainPane);
        // Binding rather than copying means that every later change to this view's patient reaches
        // the status view too.
        view.patientProperty().bind(patientProperty());
        return new RoundedStackPane(view);
    }

}
