/*
 * Shows a patient's treatments, notes and attachments together in one five-column table, fed from
 * the sorted item list of the base class. When the table reports a row as opened, openEntry routes
 * it by type: saved treatments and notes open through MainPane, unsaved ones reopen their editing
 * dialog, and attachments always open through MainPane. A finished edit removes the old entry from
 * getItems() and adds a new one built from the dialog. Editing a treatment first fetches the
 * treatment types through the server session inside ServerCall.call, then builds the dialog on the
 * JavaFX thread.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.ServerCall;
import com.bramelia.apps.mm.controls.ActionsTableColumn;
import com.bramelia.apps.mm.controls.CustomTableColumn;
import com.bramelia.apps.mm.controls.CustomTableView;
import com.bramelia.apps.mm.controls.RoundedStackPane;
import com.bramelia.apps.mm.datasource.ServerSession;
import com.bramelia.apps.mm.dialogs.report.ReportNotesDialog;
import com.bramelia.apps.mm.dialogs.report.ReportTreatmentForProblemDialog;
import com.bramelia.apps.mm.model.Attachment;
import com.bramelia.apps.mm.model.Entry;
import com.bramelia.apps.mm.model.Notes;
import com.bramelia.apps.mm.model.TableAction;
import com.bramelia.apps.mm.model.Treatment;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;

import java.time.LocalDate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.StringUtils;

/**
 * Table of a patient's treatments, notes and attachments. Saved entries removed through the row
 * menu go to removedItems, so the owner can act on them as well as on what is left.
 */
public class CombinedTableViewPane extends ItemsTableViewPanelBase<Entry> {
    private final MainPane mainPane;

    /**
     * Only stores the MainPane; the dialog pane, server session, user and selected patient are all
     * read from it at the moment they are needed.
     */
    public CombinedTableViewPane(MainPane mainPane) {
        this.mainPane = mainPane;
    }

    @Override
    protected Node createTable() {
        var tableView = new CustomTableView<Entry>("combined.footer.table");
        tableView.setOnOpen(this::openEntry);

        var dateColumn = new CustomTableColumn<Entry, LocalDate>(MedicalApp.i18n.translate("DATE").toUpperCase());
        var typeColumn = new CustomTableColumn<Entry, String>(MedicalApp.i18n.translate("TYPE").toUpperCase());
        var nameColumn = new CustomTableColumn<Entry, String>(MedicalApp.i18n.translate("DESCRIPTION").toUpperCase());
        var createdByColumn = new CustomTableColumn<Entry, String>(MedicalApp.i18n.translate("CREATED_BY").toUpperCase());
        var actionColumn = new ActionsTableColumn<Entry>();

        // The single MORE action builds a fresh ContextMenu on every click, shown to the left of
        // the clicked node with no offset, so no menu state is kept between clicks.
        actionColumn.getActions().addAll(new TableAction<>(TableAction.Type.MORE) {
            @Override
            public void accept(Entry entry, Node node) {
                var menu = new ContextMenu();
                var removeItem = new MenuItem(MedicalApp.i18n.translate("Remove_Item"));
                removeItem.setOnAction(evt -> {
                    // The entry leaves the table and, if it was saved, is then recorded in
                    // removedItems. Edits made through the dialogs replace entries without
                    // recording them here.
                    getItems().remove(entry);
                    if (entry.isPersisted()) {
                        removedItems.add(entry);
                    }
                });
                menu.getItems().add(removeItem);
                menu.show(node, Side.LEFT, 0, 0);
            }
        });

        dateColumn.setId("date");
        typeColumn.setId("type");
        nameColumn.setId("name");
        createdByColumn.setId("user");
        actionColumn.setId("action");

        var dateColumnConstraints = new ColumnConstraints();
        var typeColumnConstraints = new ColumnConstraints();
        var nameColumnConstraints = new ColumnConstraints();
        var createdByColumnConstraints = new ColumnConstraints();
        var actionColumnConstraints = new ColumnConstraints();

        // Every column except the description is fixed, with equal min, pref and max widths and no
        // growth: 115 + 100 + 200 + 50 = 465. By these constraints a table 1000 wide gives the
        // description column the remaining 535.
        dateColumnConstraints.setMinWidth(115);
        dateColumnConstraints.setPrefWidth(115);
        dateColumnConstraints.setMaxWidth(115);
        dateColumnConstraints.setHgrow(Priority.NEVER);

        typeColumnConstraints.setMinWidth(100);
        typeColumnConstraints.setPrefWidth(100);
        typeColumnConstraints.setMaxWidth(100);
        typeColumnConstraints.setHgrow(Priority.NEVER);

        nameColumnConstraints.setHgrow(Priority.ALWAYS);

        createdByColumnConstraints.setMinWidth(200);
        createdByColumnConstraints.setPrefWidth(200);
        createdByColumnConstraints.setMaxWidth(200);
        createdByColumnConstraints.setHgrow(Priority.NEVER);

        actionColumnConstraints.setMinWidth(50);
        actionColumnConstraints.setPrefWidth(50);
        actionColumnConstraints.setMaxWidth(50);
        actionColumnConstraints.setHgrow(Priority.NEVER);

        // The constraints are listed in the same order as the columns set further down.
        tableView.getColumnConstraints().setAll(dateColumnConstraints, typeColumnConstraints, nameColumnConstraints, createdByColumnConstraints, actionColumnConstraints);

        // Rows come from getSortedItems(), while the methods of this class change entries only
        // through getItems().
        tableView.setItems(getSortedItems());

        // PropertyValueFactory looks up the named property on each Entry by reflection, e.g.
        // "user" resolves to userProperty() or getUser().
        dateColumn.setCellValueFactory(new PropertyValueFactory<>("stupidShit"));
        typeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("textAndMaybeType"));
        createdByColumn.setCellValueFactory(new PropertyValueFactory<>("user"));
        actionColumn.setCellValueFactory(new PropertyValueFactory<>("actions"));

        tableView.getColumns().setAll(dateColumn, typeColumn, nameColumn, createdByColumn, actionColumn);

        // Called after the columns are set, so whatever state it restores has the columns to apply
        // to.
        tableView.loadState();
        return new RoundedStackPane(tableView);
    }

    /**
     * Entries that are none of the three handled types are ignored.
     */
    private void openEntry(Entry entry) {
        if(entry instanceof Treatment) {
            var treatment = (Treatment) entry;
            if (entry.isPersisted()) {
                mainPane.openTreatment(treatment);
                return;
            }
            editTreatment(treatment);
        } else if(entry instanceof Notes) {
            var notes = (Notes) entry;
            if (entry.isPersisted()) {
                mainPane.openNotes(notes);
                return;
            }
            editNotes(notes);
        } else if(entry instanceof Attachment) {
            mainPane.openAttachment((Attachment) entry);
        }
    }

    /**
     * Blank text, whether empty or whitespace only, leaves the original notes in place. Otherwise
     * the original is removed and a brand-new Notes dated today and signed by the current user is
     * added, rather than the loaded object being changed.
     */
    private void editNotes(Notes notes) {
        var dialog = new ReportNotesDialog(mainPane);
        dialog.setPatient(mainPane.getSelectedPatient());
        dialog.loadNotes(notes);

        dialog.setOnDone(() -> {
            // The dialog is hidden first; its text is still read afterwards.
            mainPane.getDialogPane().hideDialog();

            var text = dialog.getText();
            if (StringUtils.isNotBlank(text)) {
                getItems().remove(notes);
                // add new one
                var updateNotes = new Notes();
                updateNotes.setDate(LocalDate.now());
                updateNotes.setText(text);
                updateNotes.setUser(mainPane.getUser().toString());
                getItems().add(updateNotes);
            }
        });

        mainPane.showDialog(dialog);
    }

    /**
     * Platform.runLater queues the dialog setup on the JavaFX application thread, because it
     * touches UI objects after the treatment types have been fetched inside ServerCall.call.
     */
    private void editTreatment(Treatment treatment) {
        final var serverSession = mainPane.getServerSession();
        ServerCall.call(() -> {
            try {
                var treatmentTypes = serverSession.getTreatmentTypes(false);

                Platform.runLater(() -> {
                    final var dialog = new ReportTreatmentForProblemDialog(mainPane);
                    dialog.getTreatmentTypes().setAll(treatmentTypes);
                    // For administrators, FAKE_ADD is appended after the server's list, so it
                    // always comes last.
                    if (serverSession.isAdministrator()) {
                        dialog.getTreatmentTypes().add(JsonTemplateForTreatmentType.FAKE_ADD);
                    }
                    dialog.loadTreatment(treatment);
                    dialog.setPatient(mainPane.getSelectedPatient());

                    dialog.setOnDone(() -> {
                        mainPane.getDialogPane().hideDialog();

                        // Unlike note editing, there is no blank check: the old treatment is
                        // always replaced by whatever createTreatment() returns.
                        var updatedTreatment = dialog.createTreatment();
                        getItems().remove(treatment);
                        getItems().add(updatedTreatment);
                    });

                    mainPane.showDialog(dialog);
                });
            } catch (Exception e) {
                mainPane.showError(MedicalApp.i18n.translate("An_error_occurred_when_trying_to_load_the_available_treatment_types_from_the_server."), e);
                e.printStackTrace();
            }
        });
    }

    /**
     * Holds only saved entries removed through the row menu.
     */
    private final ObservableList<Entry> removedItems = FXCollections.observableArrayList();

    /**
     * Returns the live list itself, so the owner sees later removals and its own changes to the
     * list affect this pane.
     */
    public ObservableList<Entry> getRemovedItems() {
        return removedItems;
    }
}
