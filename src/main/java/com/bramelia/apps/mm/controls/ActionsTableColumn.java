/*
 * Builds a table column whose cells are rows of buttons, one button for each TableAction in the
 * column's actions list. CustomTableViewSkin creates an ActionsTableCell for every item and hands
 * it that one list, so all rows show the same buttons, each acting on its own row item.
 */
package com.bramelia.apps.mm.controls;

import com.bramelia.apps.mm.model.TableAction;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;

public class ActionsTableColumn<S> extends CustomTableColumn<S, List<TableAction>> {

    /**
     * Shared by every row; the skin reads it directly rather than through the cell value factory.
     */
    private ObservableList<TableAction<S>> actions = FXCollections.observableArrayList();

    public ActionsTableColumn() {
        init();
    }

    private void init() {
        // Looks up a property named actions on the row item; the skin's branch for this column
        // type does not call it.
        setCellValueFactory(new PropertyValueFactory<>("actions"));
    }

    public ObservableList<TableAction<S>> getActions() {
        return actions;
    }


    static class ActionsTableCell<S> extends CustomTableViewSkin.CustomTableCell<S, List<TableAction>> {
        private final HBox buttonContainer = new HBox();
        private S item;

        public ActionsTableCell(S item) {
            this.item = item;
            getStyleClass().add("actions-table-cell");
            buttonContainer.getStyleClass().add("button-container");
            setGraphic(buttonContainer);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            // Buttons are hidden when the item is null, so no action can be clicked without a row
            // value.
            buttonContainer.setVisible(item != null);
        }

        @Override
        public void update(S rowValue, List<TableAction> list) {
            if (list != null && !list.isEmpty()) {
                list.forEach(action -> {
                    Button actionButton = new Button();
                    // The style class is the action type's constant name in lower case, so a
                    // constant FOO_BAR gives foo_bar.
                    actionButton.getStyleClass().add(action.getType().name().toLowerCase());
                    // A click passes the item captured by the constructor, plus the clicked button
                    // itself, to the action.
                    actionButton.setOnAction(evt -> action.accept(item, actionButton));
                    buttonContainer.getChildren().add(actionButton);
                });
            }
        }
    }

}
