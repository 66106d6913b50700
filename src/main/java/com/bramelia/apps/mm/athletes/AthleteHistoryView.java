/*
 * Shows an athlete's history as one table that merges open incidents, closed incidents, notes and
 * treatments, newest first. The preUpdate and postUpdate overrides clear the table and then refill
 * it from the lists inherited from AthleteViewBase. Opening a row and the MORE action both pass
 * the entry to the main pane.
 */
package com.bramelia.apps.mm.athletes;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.controls.ActionsTableColumn;
import com.bramelia.apps.mm.controls.CustomTableColumn;
import com.bramelia.apps.mm.controls.CustomTableView;
import com.bramelia.apps.mm.controls.RoundedStackPane;
import com.bramelia.apps.mm.model.Entry;
import com.bramelia.apps.mm.model.TableAction;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class AthleteHistoryView extends AthleteViewBase
{

  private CustomTableView<Entry> tableView;

  public AthleteHistoryView(MainPane mainPane)
  {
    super(mainPane);
    getStyleClass().addAll("content", "athlete-history-view");
    // The view may not shrink below its preferred height.
    setMinHeight(Region.USE_PREF_SIZE);
    getChildren().add(createTable());
  }

  @Override
  protected void preUpdate()
  {
    tableView.getItems().clear();
  }

  @Override
  protected void postUpdate()
  {
    List<Entry> entries = new ArrayList<>();
    // The add order decides ties: Collections.sort is stable, so entries with the same date stay
    // in the order open incidents, closed incidents, notes, treatments.
    entries.addAll(openIncidentsList);
    entries.addAll(closedIncidentsList);
    entries.addAll(notesList);
    entries.addAll(treatmentsList);
    // Reversing the date comparator puts the latest date in the first row.
    Collections.sort(entries, Comparator.comparing(Entry::getDate).reversed());
    // setAll replaces the whole contents in one change, so any rows left over are dropped.
    tableView.getItems().setAll(entries);
  }

  private Node createTable()
  {
    tableView = new CustomTableView<>("athlete.history.table");
    tableView.setOnOpen(entry -> mainPane.openEntry(entry));
    CustomTableColumn<Entry, LocalDate> dateColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("DATE").toUpperCase());
    CustomTableColumn<Entry, String> typeColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("TYPE").toUpperCase());
    CustomTableColumn<Entry, String> descriptionColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("DESCRIPTION").toUpperCase());
    CustomTableColumn<Entry, String> reportedByColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("REPORTED_BY").toUpperCase());

    ActionsTableColumn<Entry> actionColumn = new ActionsTableColumn<>();
    actionColumn.getActions().addAll(new TableAction<Entry>(TableAction.Type.MORE)
    {
      @Override
      public void accept(Entry entry, Node node)
      {
        mainPane.openEntry(entry);
      }
    });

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

    // Date, type and reporter columns are fixed by making min, pref and max equal, and the action
    // column is held at 50 the same way. With 115, 100, 200 and 50 pixels taken, the description
    // column, the only one set to always grow, gets the remaining width.
    dateColumnConstraints.setMinWidth(115);
    dateColumnConstraints.setPrefWidth(115);
    dateColumnConstraints.setMaxWidth(115);
    dateColumnConstraints.setHgrow(Priority.NEVER);
    typeColumnConstraints.setMinWidth(100);
    typeColumnConstraints.setPrefWidth(100);
    typeColumnConstraints.setMaxWidth(100);
    typeColumnConstraints.setHgrow(Priority.NEVER);
    descriptionColumnConstraints.setHgrow(Priority.ALWAYS);
    reportedByColumnConstraints.setMinWidth(200);
    reportedByColumnConstraints.setPrefWidth(200);
    reportedByColumnConstraints.setMaxWidth(200);
    reportedByColumnConstraints.setHgrow(Priority.NEVER);
    actionColumnConstraints.setMinWidth(50);
    actionColumnConstraints.setPrefWidth(50);
    actionColumnConstraints.setMaxWidth(50);

    // The constraints are listed in the same order as the columns set below: date, type,
    // description, reporter, action.
    tableView.getColumnConstraints().setAll(dateColumnConstraints, typeColumnConstraints, descriptionColumnConstraints, reportedByColumnConstraints, actionColumnConstraints);

    // PropertyValueFactory finds a property or getter of Entry by this name through reflection, so
    // each string must match a member of Entry. The date column reads the one named stupidShit.
    dateColumn.setCellValueFactory(new PropertyValueFactory<>("stupidShit"));
    typeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
    descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("text"));
    reportedByColumn.setCellValueFactory(new PropertyValueFactory<>("user"));

    tableView.getColumns().setAll(dateColumn, typeColumn, descriptionColumn, reportedByColumn, actionColumn);
    // Called only after the columns and their ids are in place.
    tableView.loadState();

    return new RoundedStackPane(tableView);
  }
}
