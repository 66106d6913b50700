/*
 * Builds the table for a list of modifications, with date, type, name, creator and an actions
 * column offering one "more" action. The widths of the date, type, creator and action columns are
 * fixed, and the name column takes whatever width is left. Rows come from the base class's sorted
 * view, so they appear newest first and follow changes to getItems(). Each cell's value is read by
 * property name from the Modification row.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.controls.ActionsTableColumn;
import com.bramelia.apps.mm.controls.CustomTableColumn;
import com.bramelia.apps.mm.controls.CustomTableView;
import com.bramelia.apps.mm.controls.RoundedStackPane;
import com.bramelia.apps.mm.model.Modification;
import com.bramelia.apps.mm.model.TableAction;

import java.time.LocalDate;

import javafx.scene.Node;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;

public class ModificationsTableViewPane extends ItemsTableViewPanelBase<Modification> {

    @Override
    protected Node createTable() {
        CustomTableView<Modification> tableView = new CustomTableView<>("modifications.table");
        CustomTableColumn<Modification, LocalDate> dateColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("DATE"));
        CustomTableColumn<Modification, String> typeColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("TYPE"));
        CustomTableColumn<Modification, String> nameColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("NAME"));
        CustomTableColumn<Modification, String> createdByColumn = new CustomTableColumn<>(MedicalApp.i18n.translate("CREATED_BY"));
        ActionsTableColumn<Modification> actionColumn = new ActionsTableColumn<>();
        // Each row offers a single action, of type MORE.
        actionColumn.getActions().addAll(
                new TableAction(TableAction.Type.MORE)
        );
        dateColumn.setId("date");
        typeColumn.setId("type");
        nameColumn.setId("name");
        createdByColumn.setId("user");
        actionColumn.setId("action");
        ColumnConstraints dateColumnConstraints = new ColumnConstraints();
        ColumnConstraints typeColumnConstraints = new ColumnConstraints();
        ColumnConstraints nameColumnConstraints = new ColumnConstraints();
        ColumnConstraints createdByColumnConstraints = new ColumnConstraints();
        ColumnConstraints actionColumnConstraints = new ColumnConstraints();
        // Setting min, pref and max to the same value pins a column's width. The fixed columns
        // take 115 + 100 + 200 + 50 = 465 pixels, and the name column, the only one allowed to
        // grow, fills the rest.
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
        // These constraints are listed in the same order as the columns set at the end of this
        // method: date, type, name, creator, action.
        tableView.getColumnConstraints().setAll(dateColumnConstraints, typeColumnConstraints,
                nameColumnConstraints, createdByColumnConstraints, actionColumnConstraints);
        // The table shows the sorted view, not the raw list. New entries must be added through
        // getItems(), and the view re-sorts them.
        tableView.setItems(getSortedItems());
        // PropertyValueFactory looks up each name on the row object by reflection, using the
        // xxxProperty() method or the getXxx() getter. The date shown comes from createdOn, while
        // the base class sorts by getDate.
        dateColumn.setCellValueFactory(new PropertyValueFactory<>("createdOn"));
        typeColumn.setCellValueFactory(new PropertyValueFactory<>("mime"));
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("text"));
        createdByColumn.setCellValueFactory(new PropertyValueFactory<>("user"));
        actionColumn.setCellValueFactory(new PropertyValueFactory<>("actions"));
        tableView.getColumns().setAll(dateColumn, typeColumn, nameColumn, createdByColumn, actionColumn);
        // State is loaded only after the columns and their ids are in place.
        tableView.loadState();
        // The wrapper, not the bare table, is returned. The base class's visibility bindings
        // therefore apply to the wrapper.
        return new RoundedStackPane(tableView);
    }
}
