/*
 * Outer list cell that holds a CheckBoxListCell in a VBox under a section label, so a
 * MedicalCheckComboBox can show a header above the first item of each section. The inner cell
 * ignores the mouse. Clicks reach this cell instead, and its handler flips the combo's check model
 * for the inner cell's item. updateItem passes the list view and the item to the inner cell and
 * asks the section provider whether this item starts a section.
 */
package com.bramelia.apps.mm.controls;

import javafx.geometry.Insets;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.VBox;

/**
 * Wrapped cell to be able to modify box behaviour.
 *
 * Currently it allows for a label (such as a header) to be displayed above the checkbox cell itself
 */
public class WrappedCheckBoxListCell<T> extends ListCell<T> {

    private final CheckBoxListCell<T> checkBoxListCell;
    private final Label label;
    private final MedicalCheckComboBox.SectionProvider<T> sectionProvider;

    public WrappedCheckBoxListCell(MedicalCheckComboBox<T> control, CheckBoxListCell<T> checkBoxListCell, MedicalCheckComboBox.SectionProvider<T> sectionProvider) {
        super();

        this.checkBoxListCell = checkBoxListCell;
        // Keeps the inner cell from being squeezed below its preferred width.
        this.checkBoxListCell.setMinWidth(Control.USE_PREF_SIZE);
        this.sectionProvider = sectionProvider;

        // Clicks pass through to this outer cell, and the handler below does the toggling.
        this.checkBoxListCell.setMouseTransparent(true);

        getStyleClass().add("wrapped-checkbox-list-cell");

        VBox vBox = new VBox();
        vBox.setFillWidth(true);

        label = new Label();
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("section-name-label");
        // Unmanaged, so the VBox leaves no room for it. layoutChildren places it at the top,
        // inside the insets, where it overlaps the inner cell.
        label.setManaged(false);

        vBox.getChildren().setAll(label, checkBoxListCell);



        setGraphic(vBox);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        // Toggles the check model for the inner cell's item, which is the item set in updateItem;
        // an empty row has none.
        setOnMouseClicked(e -> {
            T item = checkBoxListCell.getItem();
            if (item == null) {
                return;
            }
            if (control.getCheckModel().isChecked(item)) {
                control.getCheckModel().clearCheck(item);
            } else {
                control.getCheckModel().check(item);
            }
        });

    }

    @Override protected void layoutChildren() {
        super.layoutChildren();
        Insets insets = getInsets();
        double left = insets.getLeft();
        double top = insets.getTop();
        // Runs after the default layout, so this placement is not overwritten. The label fills the
        // width between the left and right insets, and its height is its preferred height for the
        // current text.
        label.resizeRelocate(left, top, getWidth() - left - insets.getRight(), label.prefHeight(-1));
    }



    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // The inner cell was not made by the list view, so before each update it is given this
        // cell's list view.
        this.checkBoxListCell.updateListView(this.getListView());

        if (!empty && item != null) {

            if (sectionProvider.isFirstOfSection(item)) {
                label.setVisible(true);
                label.setText(sectionProvider.getSectionTitle(item));
            } else {
                label.setVisible(false);
            }
            checkBoxListCell.updateItem(item, empty);
        } else {
            label.setVisible(false);
            // Updating with a null item and empty set clears the inner cell, so a reused row shows
            // no stale checkbox, and the click handler then finds no item and returns.
            checkBoxListCell.updateItem(null, true);
        }
    }
}
