/*
 * Renders a CustomTableView as a VBox that holds an optional header node and a single GridPane in
 * place of virtual rows. Each rebuild clears the grid and fills it in two passes: first one
 * background Region per row, then column headers and one Label cell per item, so the cells sit
 * above the backgrounds. Row backgrounds carry clicks, tooltips and the focus animation, and plain
 * cells let the mouse pass through to them. The grid is rebuilt whenever the items, columns or
 * footer change, or a non-null item is highlighted. Column headers change the sorting, which
 * CustomTableView persists.
 */
package com.bramelia.apps.mm.controls;

import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Duration;

public class CustomTableViewSkin<T> extends SkinBase<CustomTableView<T>> {

    private final VBox vBox;
    private GridPane gridPane = new GridPane();

    public CustomTableViewSkin(CustomTableView<T> view) {
        super(view);

        // Grid pane
        gridPane.getStyleClass().add("grid-pane");
        // Lets the grid take the VBox's spare height below the header.
        VBox.setVgrow(gridPane, Priority.ALWAYS);

        // Bindings
        Bindings.bindContent(gridPane.getColumnConstraints(), view.columnConstraintsProperty());
        Bindings.bindContent(gridPane.getRowConstraints(), view.rowConstraintsProperty());

        // VBox
        vBox = new VBox();
        vBox.getStyleClass().add("vbox");
        getChildren().setAll(vBox);

        // Every listed change rebuilds the whole grid; nothing is updated in place.
        InvalidationListener updateListener = it -> updateView();
        view.getItems().addListener(updateListener);
        view.getColumns().addListener(updateListener);
        view.footerProperty().addListener(updateListener);
        // Clearing the highlighted item does not rebuild; only setting one does.
        view.highlightedItemProperty().addListener(it -> {
            if(view.getHighlightedItem() != null) {
                updateView();
            }
        });

        // Builds the first layout immediately, before any change arrives.
        updateView();
    }


    /**
     * Discards every node and builds the grid again from the current items and columns; with three
     * items it makes four background rows, row 0 for headers and rows 1 to 3 for items.
     */
    public void updateView() {
        CustomTableView<T> tableView = getSkinnable();
        vBox.getChildren().clear();
        Node header = tableView.getHeader();
        if(header != null) {
            vBox.getChildren().add(header);
        }
        vBox.getChildren().add(gridPane);
        gridPane.getChildren().clear();

        // Rows, background first
        int row = 0;
        int col = 0;
        ObservableList<T> items = tableView.getItems();
        // The loop runs items.size() + 1 times because row 0 holds the header background.
        for(int i = 0; i < items.size() + 1; i++) {
            Region rowBackground = new Region();
            if(i == 0) {
                rowBackground.getStyleClass().add("custom-header-background");
                gridPane.add(rowBackground, 0, 0);
            } else {
                rowBackground.getStyleClass().add("custom-row-background");
                gridPane.add(rowBackground, 0, i);

                // Animated row, perhaps
                int itemIndex = i - 1;
                Callback<T,Boolean> focusProvider = tableView.getFocusProvider();
                // The overlay is added after the row background so it draws above it, and it is
                // mouse transparent so clicks still reach the row.
                if(focusProvider != null && focusProvider.call(items.get(itemIndex))) {
                    Region animatedRowBackground = new Region();
                    animatedRowBackground.setOpacity(0);
                    animatedRowBackground.setMouseTransparent(true);
                    animatedRowBackground.getStyleClass().addAll("custom-row-background", "animated-row");
                    GridPane.setColumnSpan(animatedRowBackground, tableView.getColumns().size());
                    gridPane.add(animatedRowBackground, 0, i);

                    // Fades from 0 to 1 over 500 ms after a 200 ms delay, then back to 0 through
                    // auto reverse, about 1.2 s in all, after which the overlay removes itself
                    // from the grid.
                    FadeTransition fadeTransition = new FadeTransition(Duration.millis(500));
                    fadeTransition.setDelay(Duration.millis(200));
                    fadeTransition.setNode(animatedRowBackground);
                    fadeTransition.setFromValue(0);
                    fadeTransition.setToValue(1);
                    fadeTransition.setAutoReverse(true);
                    fadeTransition.setCycleCount(2);
                    fadeTransition.setOnFinished(evt -> {
                        gridPane.getChildren().remove(animatedRowBackground);
                    });
                    fadeTransition.play();
                }

                // On click
                rowBackground.setOnMouseClicked(evt -> {
                    if(evt.getButton().equals(MouseButton.PRIMARY)) {
                        Consumer onOpen = tableView.getOnOpen();
                        if(onOpen != null) {
                            onOpen.accept(items.get(itemIndex));
                            evt.consume();
                        }
                    }
                });

                // Tooltip
                Callback<T,Node> tooltipCallback = tableView.getTooltipCallback();
                if(tooltipCallback != null) {
                    Node node = tooltipCallback.call(items.get(itemIndex));
                    if(node != null) {
                        // Sized to the node's preferred width and to the height it prefers at that
                        // width, and shown for up to one minute.
                        Tooltip tooltip = new Tooltip();
                        tooltip.setShowDuration(Duration.minutes(1));
                        double prefWidth = node.prefWidth(-1);
                        tooltip.setWidth(prefWidth);
                        tooltip.setHeight(node.prefHeight(prefWidth));
                        tooltip.getStyleClass().add("athlete-tooltip");
                        tooltip.setText("Hello");
                        tooltip.setGraphic(node);
                        // GRAPHIC_ONLY shows just the node, so the text set above is not
                        // displayed.
                        tooltip.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        Tooltip.install(rowBackground, tooltip);
                    }
                }

                // Marks the final item row; with three items that is i == 3.
                if(i == items.size()) {
                    rowBackground.getStyleClass().add("last");
                }
            }
            // Every background spans all columns, so a single Region covers the whole row.
            GridPane.setColumnSpan(rowBackground, tableView.getColumns().size());
        }

        // Cell foreground
        ObservableList<TableColumn<T,?>> columns = tableView.getColumns();
        for(int j = 0; j < columns.size(); j++) {
            // Every column must be a CustomTableColumn, or this cast fails.
            CustomTableColumn column = (CustomTableColumn) columns.get(j);
            // The header label is added together with the column's first cell, so a column that
            // adds no cell gets no header.
            boolean headerAdded = false;
            // Cells start at grid row 1, below the header row, and row advances only when a cell
            // is actually added.
            row = 1;
            col = j;
            Callback cellValueFactory = column.getCellValueFactory();
            Callback<CustomTableColumn,CustomTableCell> customCellFactory = column.getCustomCellFactory();
            for(int i = 0; i < items.size(); i++) {
                T rowValue = items.get(i);
                if(column instanceof ActionsTableColumn) {
                    // Action cells take the item at construction and the column's shared actions
                    // list rather than a cell value factory result, and they stay clickable.
                    CustomTableCell cell = new ActionsTableColumn.ActionsTableCell<>(items.get(i));
                    cell.update(rowValue, ((ActionsTableColumn) column).getActions());
                    gridPane.add(cell, col, row++);

                    // Header
                    if(!headerAdded) {
                        gridPane.add(new CustomColumnHeader(tableView, column), col, 0);
                        headerAdded = true;
                    }
                } else {
                    CustomTableCell<T, Object> cell = customCellFactory.call(column);
                    // Plain cells ignore the mouse so that clicks reach the row background
                    // underneath.
                    cell.setMouseTransparent(true);
                    TableColumn.CellDataFeatures<T,?> features = new TableColumn.CellDataFeatures(tableView, column, rowValue);
                    // The column needs a cell value factory that returns a non-null
                    // ObservableValue, since getValue() is called on it below.
                    ObservableValue value = (ObservableValue) cellValueFactory.call(features);
                    // Columns of computed width add only non-null cells, so
                    // later values move up and the column can be shorter than the item list.
                    // Columns with a fixed preferred width keep one cell per item, empty ones
                    // included. get(col) needs a constraint for every column index.
                    if(tableView.getColumnConstraints().get(col).getPrefWidth() == Region.USE_COMPUTED_SIZE) {
                        // Only add if the value is not null
                        if(value.getValue() != null) {
                            // With values null, a, null, b this column puts a at row 1 and b at
                            // row 2, while a fixed-width column would put them at rows 2 and 4.
                            cell.update(rowValue, value.getValue());
                            gridPane.add(cell, col, row++);

                            // Header
                            if(!headerAdded) {
                                gridPane.add(new CustomColumnHeader(tableView, column), col, 0);
                                headerAdded = true;
                            }
                        }
                    } else {
                        // Always add
                        if(value.getValue() != null) {
                            cell.update(rowValue, value.getValue());
                        }
                        // A null value still takes its row as an empty label, so the column stays
                        // aligned with the row backgrounds.
                        gridPane.add(cell, col, row++);
                        // Header
                        if(!headerAdded) {
                            gridPane.add(new CustomColumnHeader(tableView, column), col, 0);
                            headerAdded = true;
                        }
                    }
                }
            }
        }

        // Footer
        Node footer = tableView.getFooter();
        // Below the header row and every item row, whatever the columns hold.
        if(footer != null) {
            gridPane.add(footer, 0, items.size() + 1);
            GridPane.setColumnSpan(footer, tableView.getColumns().size());
        }
    }


    /**
     * Column title label that mirrors the column's text and width settings and shows a sort arrow;
     * clicking it changes the table's sort order or the column's sort type.
     */
    public static class CustomColumnHeader extends Label {
        private final ImageView imageView;
        private final StackPane imageWrapper;
        private final CustomTableView tableView;
        private final TableColumn column;

        /**
         * Held in a field so the weak wrapper registered on the sort order and the sort type stays
         * live as long as this header does.
         */
        private InvalidationListener invalidationListener = it -> updateSortingArrow();
        private WeakInvalidationListener weakInvalidationListener = new WeakInvalidationListener(invalidationListener);

        public CustomColumnHeader(CustomTableView tableView, TableColumn column) {
            this.tableView = tableView;
            this.column = column;
            getStyleClass().add("custom-column-header");
            setMaxWidth(Double.MAX_VALUE);
            setMaxHeight(Double.MAX_VALUE);

            // Bindings
            textProperty().bind(column.textProperty());
            // The header follows the TableColumn's preferred, minimum and maximum widths.
            prefWidthProperty().bind(column.prefWidthProperty());
            minWidthProperty().bind(column.minWidthProperty());
            maxWidthProperty().bind(column.maxWidthProperty());

            // Listeners
            tableView.getSortOrder().addListener(weakInvalidationListener);
            column.sortTypeProperty().addListener(weakInvalidationListener);

            // On click
            setOnMouseClicked(evt -> {
                // A click on the current sort column flips between ascending and descending; on
                // any other column it makes that column the only sort column, ascending.
                if(tableView.getSortOrder().contains(column)) {
                    TableColumn.SortType sortType = column.getSortType();
                    if(sortType.equals(TableColumn.SortType.ASCENDING)) {
                        column.setSortType(TableColumn.SortType.DESCENDING);
                    } else {
                        column.setSortType(TableColumn.SortType.ASCENDING);
                    }
                } else {
                    // The sort type is set before setAll so the sort order listeners, including
                    // persistence, already see ascending.
                    column.setSortType(TableColumn.SortType.ASCENDING);
                    tableView.getSortOrder().setAll(column);
                }
            });

            // Sorting direction image view
            imageView = new ImageView();
            imageView.getStyleClass().add("sorting-direction-image-view");
            imageView.setVisible(false);
            imageWrapper = new StackPane(imageView);

            // Set it all up
            setContentDisplay(ContentDisplay.RIGHT);
            setGraphic(imageWrapper);
            updateSortingArrow();
        }

        private void updateSortingArrow() {
            // Ascending turns the image 180 degrees and descending leaves it at 0; a column
            // outside the sort order hides it.
            if(tableView.getSortOrder().contains(column)) {
                imageView.setVisible(true);
                if(column.getSortType().equals(TableColumn.SortType.ASCENDING)) {
                    imageView.setRotate(180);
                } else {
                    imageView.setRotate(0);
                }
            } else {
                imageView.setVisible(false);
            }
        }

    }

    /**
     * Base for every grid cell: a Label allowed to grow to fill its grid slot. The skin creates a
     * new one per item on each rebuild and calls update once with the row item and the cell's
     * value.
     */
    public abstract static class CustomTableCell<S, T> extends Label {

        public CustomTableCell() {
            getStyleClass().add("custom-table-cell");
            setMaxWidth(Double.MAX_VALUE);
            setMaxHeight(Double.MAX_VALUE);
        }

        public abstract void update(S rowValue, T value);
    }

}
