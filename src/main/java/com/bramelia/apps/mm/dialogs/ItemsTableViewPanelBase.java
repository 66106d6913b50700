/*
 * A vertical pane that holds a list of dated entries and shows them newest first. The shared items
 * list is the single source of data, and sortedItems is a live view over it. The table a subclass
 * builds in createTable reads that view. The table is hidden and takes no layout space while items
 * is empty, and the "empty" pseudo-class tracks the same state so CSS can style the empty pane.
 */
package com.bramelia.apps.mm.dialogs;

import com.bramelia.apps.mm.model.Entry;

import java.util.Comparator;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

public abstract class ItemsTableViewPanelBase<T extends Entry> extends VBox {

    public ItemsTableViewPanelBase() {
        getStyleClass().add("items-table-view-pane");
        // Reversed date order puts the newest entry first: entries dated the 3rd and the 5th show
        // as the 5th, then the 3rd.
        sortedItems.setComparator(Comparator.comparing(Entry::getDate).reversed());
        setAlignment(Pos.TOP_LEFT);
        // createTable is called from this constructor, so it runs before any subclass field
        // initializers; an override must not rely on its own fields.
        Node table = createTable();
        // Binding managed as well as visible means the hidden table also gives up its layout
        // space, not just its pixels.
        table.visibleProperty().bind(Bindings.isNotEmpty(items));
        table.managedProperty().bind(Bindings.isNotEmpty(items));
        getChildren().addAll(table);
        // The cast picks the InvalidationListener overload of addListener instead of the
        // ListChangeListener one.
        getItems().addListener((InvalidationListener) observable -> updateEmptyState());
        // The listener only fires on later changes, so the pseudo-class is set once here for the
        // starting state.
        updateEmptyState();
    }

    private void updateEmptyState() {
        pseudoClassStateChanged(PseudoClass.getPseudoClass("empty"), getItems().isEmpty());
    }

    protected abstract Node createTable();

    private final ObservableList<T> items = FXCollections.observableArrayList();

    public ObservableList<T> getItems() {
        return items;
    }

    private final SortedList<T> sortedItems = new SortedList<>(items);

    public SortedList<T> getSortedItems() {
        return sortedItems;
    }

}
