/*
 * A confirmation dialog that shows a message between two fixed-width side columns, with No and Yes
 * buttons in the button pane.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.MainPane;

import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

public class YesNoDialog extends DialogBase {

    /**
     * Stored before the grid is built, because createGridPane reads it while the constructor is
     * still running.
     */
    private final String msg;

    public YesNoDialog(MainPane mainPane, String title, String msg) {
        super(mainPane);
        this.msg = msg;
        setTitle(title);
        {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setPercentWidth(100);
            columnConstraints.setFillWidth(true);
            getGridPane().getColumnConstraints().setAll(columnConstraints);
        }
        // The No button is placed before the Yes button.
        getButtonPaneChildren().setAll(createNoButton(), createYesButton());
        getGridPane().add(createGridPane(), 0, 0);
    }

    private GridPane createGridPane() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("inner-grid-pane");
        // fixed-width spacer columns around the message
        grid.getColumnConstraints().add(new ColumnConstraints(20));
        grid.getColumnConstraints().add(new ColumnConstraints());
        grid.getColumnConstraints().add(new ColumnConstraints(20));
        Label label = createFieldValueLabel(msg);
        // The 20 passed to HBox is its child spacing, not its width. The column constraint fixes
        // the width.
        grid.add(new HBox(20), 0, 0);
        grid.add(label, 1, 0);
        grid.add(new HBox(20), 2, 0);
        return grid;
    }
}
