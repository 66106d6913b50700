/*
 * Skin that draws a MedicalCheckComboBox as an inner ComboBox whose popup lists the items as
 * checkbox cells tied to the control's check model. The button cell ignores the combo's value and
 * shows either the control's title, optionally with a checked/total count, or the checked items
 * joined by commas. A mouse click on a cell or Space on the selected row toggles that item's
 * check. A listener on the checked indices refreshes the button text after every change. The popup
 * stays open on click so several items can be checked in one go.
 */
package com.bramelia.apps.mm.controls;

import com.sun.javafx.scene.control.skin.Utils;

import impl.org.controlsfx.collections.ReadOnlyUnbackedObservableList;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Region;

import org.controlsfx.control.IndexedCheckModel;

public class MedicalCheckComboBoxSkin<T> extends SkinBase<MedicalCheckComboBox<T>> {

    private final ComboBox<T>                    comboBox;
    private final ListCell<T>                    buttonCell;
    private final MedicalCheckComboBox<T>                   control;
    private final ObservableList<T>                          items;
    private final ReadOnlyUnbackedObservableList<Integer> selectedIndices;
    private final ReadOnlyUnbackedObservableList<T>       selectedItems;

    public MedicalCheckComboBoxSkin(MedicalCheckComboBox<T> control) {
        super(control);

        this.control = control;
        this.items = control.getItems();
        
        // Both casts require the check model to hand out ReadOnlyUnbackedObservableList instances;
        // any other list type fails here with ClassCastException.
        this.selectedIndices = (ReadOnlyUnbackedObservableList<Integer>) control.getCheckModel().getCheckedIndices();
        this.selectedItems = (ReadOnlyUnbackedObservableList<T>) control.getCheckModel().getCheckedItems();

        /** Create and attach combobox's components. */
        comboBox = new ComboBox<T>(items) {
            @Override 
            protected Skin<?> createDefaultSkin() {
                // Routes the inner combo's skin through createComboBoxListViewSkin so the popup
                // gets the key handling and hide-on-click setting defined below.
                return createComboBoxListViewSkin(this);
            }
        };
        // Unbounded max size lets the inner combo fill the whole control.
        comboBox.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        comboBox.getStyleClass().addAll("value-field", "field-box");
        PrefixSelectionCustomizer.customize(comboBox); 
        
        comboBox.setCellFactory(listView -> {
            /* Create list cell with checkbox. */
            final CheckBoxListCell<T> checkBoxListCell = new CheckBoxListCell<>(control::getItemBooleanProperty);
            // listen on focus to request the focus on the ListView and keep
            // the focus away from the CheckBox
            checkBoxListCell.focusedProperty().addListener((o, ov, nv) -> {
                if (nv) { 
                    final Parent parent = checkBoxListCell.getParent(); 
                    if (parent != null) parent.requestFocus(); 
                }
            });
            // A click toggles the item through the check model; the checkbox state follows because
            // each cell is built on the control's per-item boolean property.
            checkBoxListCell.setOnMouseClicked(e -> {
                final T item = checkBoxListCell.getItem(); 
                if (control.getCheckModel().isChecked(item)) {
                    control.getCheckModel().clearCheck(item);
                } else {
                    control.getCheckModel().check(item);
                }
            });
            // Binding keeps cell text in step with the control's converter if that converter is
            // replaced later.
            checkBoxListCell.converterProperty().bind(control.converterProperty());

            // The section provider is read each time a cell is created, so a provider set later
            // only affects cells created afterwards.
            final MedicalCheckComboBox.SectionProvider<T> sectionProvider = control.getSectionProvider();
            if (sectionProvider == null) {
                return checkBoxListCell;
            } else {
                return new WrappedCheckBoxListCell<>(control, checkBoxListCell, sectionProvider);
            }
        });

        buttonCell = new ListCell<T>() {
            @Override 
            protected void updateItem(T item, boolean empty) {
                // The item and empty arguments are not used; the text always comes from
                // getTextString, so it reflects the check model rather than the combo's value.
                final String txt = getTextString();
                setText(txt);
                // A tooltip with the full text is set only when the text is wider than the cell,
                // e.g. 180 px of text in a 150 px cell; otherwise any earlier tooltip is removed.
                double tw = Utils.computeTextWidth(getFont(), txt, 0.0D);
                double w = getWidth();
                if (tw > w) {
                    comboBox.setTooltip(new Tooltip(txt));
                }
                else {
                    comboBox.setTooltip(null);
                }
            }
        };
        comboBox.setButtonCell(buttonCell);
        comboBox.setValue((T) getTextString());

        // refresh the button text when the checked items change
        selectedIndices.addListener((ListChangeListener<Object>) c -> {
            // Re-indexing the button cell makes it update again, which recomputes the text and
            // tooltip from the current checks.
            buttonCell.updateIndex(0);
        });

        getChildren().add(comboBox);
    }

    public void show() {
        comboBox.show();
    }

    public void hide() {
        comboBox.hide();
    }

    /**
     * The title takes priority; e.g. title "Allergies" with count shown, 2 of 5 items checked,
     * gives "Allergies (2/5)". With no title, the checked items are listed instead.
     */
    protected String getTextString() {
        if (control.getTitle() != null) { 
            String vResult = control.getTitle();
            if (control.isShowCheckedCount()) {
                vResult = String.format("%s (%d/%d)", vResult, selectedItems.size(), items.size());
            }
            return vResult;
        } else {
            return buildString(); 
        }
    }

    /**
     * Joins checked items in check-model order with ", " and no trailing separator, e.g. "A, B,
     * C". It uses the converter when one is set, otherwise toString, and returns an empty string
     * when nothing is checked.
     */
    private String buildString() {
        final StringBuilder sb = new StringBuilder();
        final int max = selectedItems.size();
        for (int i = 0; i < max; i++) {
            final T item = selectedItems.get(i);
            if (control.getConverter() == null) sb.append(item);
            else sb.append(control.getConverter().toString(item));
            if (i < max - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /** Creates a very standard ComboBoxListViewSkin for ComboBox's popup.
     *  Underneath there is ListView with CheckBoxListCells. */
    private Skin<?> createComboBoxListViewSkin(ComboBox<T> comboBox) {
        final ComboBoxListViewSkin<T> comboBoxListViewSkin = new ComboBoxListViewSkin<T>(comboBox);
        // Keeps the popup open after each click so several items can be checked without reopening
        // it.
        comboBoxListViewSkin.setHideOnClick(false);

        // The cast requires the default popup content to be a ListView.
        final ListView<T> listView = (ListView<T>) comboBoxListViewSkin.getPopupContent();
        // USE_COMPUTED_SIZE lets each cell size itself, so wrapped cells may differ in height.
        listView.setFixedCellSize(Region.USE_COMPUTED_SIZE);

        listView.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.SPACE) {
                // Space toggles the list's selected row; nothing happens when no row is selected
                // or the control has no check model.
                final T item = listView.getSelectionModel().getSelectedItem();
                if (item != null) {
                    final IndexedCheckModel<T> checkModel = control.getCheckModel();
                    if (checkModel != null) {
                        checkModel.toggleCheckState(item);
                    }
                }
            } else if (e.getCode() == KeyCode.ESCAPE) {
                hide();
            } else if (e.getCode() == KeyCode.TAB || 
                       new KeyCodeCombination(KeyCode.TAB, KeyCombination.SHIFT_ANY).match(e)) {
                // tab and shift+tab close the popup and pass the event on to the control
                e.consume();
                hide();
                // The consumed Tab event is fired again on the control after the popup closes, so
                // the control handles it instead of the list.
                control.fireEvent(e);
            } else if (e.getCode() == KeyCode.LEFT || e.getCode() == KeyCode.RIGHT) {
                // keep left/right from reaching the list
                e.consume();
            }
        });

        return comboBoxListViewSkin;
    }
}
