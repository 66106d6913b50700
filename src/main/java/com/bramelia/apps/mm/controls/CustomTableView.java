/*
 * Extends TableView with sorting saved per table in java.util.prefs, plus the properties that
 * CustomTableViewSkin reads to draw the table as a grid: header, footer, row and column
 * constraints, an open callback, tooltips and a per-item focus flag. The sort order and each
 * column's sort type are watched, and any change writes the current sorting to preferences, but
 * only after loadState has run. Callers add columns with ids first and then call loadState, which
 * rebuilds the sort order from the saved text. Any change to the items triggers an immediate
 * re-sort.
 */
package com.bramelia.apps.mm.controls;

import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.RowConstraints;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;

public class CustomTableView<T> extends TableView<T> {

    private final String id;

    public CustomTableView(String id) {
        // Whitespace is removed only from the preferences node name; the node id keeps the text as
        // given.
        this.id = StringUtils.deleteWhitespace(id);
        setId(id);
        getStyleClass().addAll("custom-table-view");
        // Registered weakly; persistListener below holds the strong reference that keeps it alive.
        getSortOrder().addListener(weakPersistListener);
        // A sort type change on any added column is persisted too, and removed columns stop being
        // watched.
        getColumns().addListener((ListChangeListener<TableColumn<T,?>>) change -> {
            while(change.next()) {
                if(change.wasAdded()) {
                    change.getAddedSubList().forEach(c -> {
                        c.sortTypeProperty().addListener(weakPersistListener);
                    });
                } else if(change.wasRemoved()) {
                    change.getRemoved().forEach(c -> {
                        c.sortTypeProperty().removeListener(weakPersistListener);
                    });
                }
            }
        });
        // sort() reorders the items list, which fires this listener again; the sorting flag stops
        // that nested call from sorting a second time.
        getItems().addListener((InvalidationListener) it -> {
            if(!sorting) {
                sorting = true;
                try {
                    sort();
                } finally {
                    sorting = false;
                }
            }
        });
    }

    //region Persisted state
    private static final String KEY = "sorting";
    private static final String SEPARATOR = ",";
    private final InvalidationListener persistListener = it -> persistState();
    private final WeakInvalidationListener weakPersistListener = new WeakInvalidationListener(persistListener);
    /**
     * True only while the item listener is inside sort().
     */
    private boolean sorting;
    /**
     * Stays false until loadState, so sort changes made while the table is being set up do not
     * overwrite the saved state.
     */
    private boolean stateLoaded;
    //endregion

    //region highlightedItem property
    private final ObjectProperty<Object> highlightedItem = new SimpleObjectProperty<>(this, "highlightedItem");
    /**
     * Setting a non-null value makes the skin rebuild the grid and replay focus animations;
     * setting null triggers nothing.
     */
    public Object getHighlightedItem() { return highlightedItem.get(); }
    public ObjectProperty<Object> highlightedItemProperty() { return highlightedItem; }
    public void setHighlightedItem(Object value) { highlightedItem.set(value); }
    //endregion

    public void loadState() {
        // Needs the columns already added with non-null ids, since saved ids are matched against
        // getColumns(). Setting the flag first means each restored change is persisted as it is
        // made.
        stateLoaded = true;
        String state = getPreferences().get(KEY, "");
        // An empty or blank saved value leaves the current sort order untouched.
        if(StringUtils.isNotBlank(state)) {
            getSortOrder().clear();
            StringTokenizer st = new StringTokenizer(state, SEPARATOR);
            while(st.hasMoreTokens()) {
                String token = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(token, "=");
                String columnId = st2.nextToken();
                // A token without '=' makes this nextToken throw NoSuchElementException, and
                // SortType.valueOf below throws on any name other than ASCENDING or DESCENDING.
                String sortType = st2.nextToken();
                // With "name=ASCENDING,date=DESCENDING," the sort order becomes name then date;
                // ids with no matching column are skipped, and a column listed twice keeps its
                // first sort type.
                getColumns().stream().filter(c -> c.getId().equals(columnId)).findAny().ifPresent(c -> {
                    if(!getSortOrder().contains(c)) {
                        getSortOrder().add(c);
                        c.setSortType(TableColumn.SortType.valueOf(sortType));
                    }
                });
            }
        }
    }

    /**
     * Runs from the weak listeners on every sort change, writing the encoded sorting and flushing
     * at once; a failed flush is printed and otherwise ignored.
     */
    private void persistState() {
        if(!stateLoaded) {
            return;
        }
        getPreferences().put(KEY, encodeSorting());
        try {
            getPreferences().flush();
        } catch(BackingStoreException e) {
            e.printStackTrace();
        }
    }

    private Preferences getPreferences() {
        // The path is this package's user node, then tables4, then the whitespace-free id, so each
        // table id keeps its own saved sorting.
        return Preferences.userNodeForPackage(CustomTableView.class).node("tables4").node(id);
    }

    private String encodeSorting() {
        StringBuilder sb = new StringBuilder();
        // Each sort column is written as id=SORTTYPE followed by a comma, including a trailing one
        // that loadState's tokenizer skips; distinct() writes a repeated column once, and an empty
        // sort order gives an empty string.
        getSortOrder().stream().distinct().forEach(c -> {
            sb.append(c.getId() + "=" + c.getSortType() + SEPARATOR);
        });
        return sb.toString();
    }


    @Override
    protected Skin<?> createDefaultSkin() {
        // The table is drawn by CustomTableViewSkin instead of TableView's default skin, so the
        // properties below define its layout.
        return new CustomTableViewSkin<>(this);
    }

    //region onOpen property
    private final ObjectProperty<Consumer<T>> onOpen = new SimpleObjectProperty<>(this, "onOpen");
    /**
     * The skin calls this with the row item when a row background is clicked with the primary
     * button.
     */
    public Consumer<T> getOnOpen() { return onOpen.get(); }
    public ObjectProperty<Consumer<T>> onOpenProperty() { return onOpen; }
    public void setOnOpen(Consumer<T> value) { onOpen.set(value); }
    //endregion

    //region tooltipCallback property
    private final ObjectProperty<Callback<T,Node>> tooltipCallback = new SimpleObjectProperty<>(this, "tooltipSupplier");
    /**
     * Called once per item on every rebuild; a non-null Node becomes that row's tooltip graphic.
     */
    public Callback<T,Node> getTooltipCallback() { return tooltipCallback.get(); }
    public ObjectProperty<Callback<T,Node>> tooltipCallbackProperty() { return tooltipCallback; }
    public void setTooltipCallback(Callback<T,Node> value) { tooltipCallback.set(value); }
    //endregion

    //region rowConstraints property
    private final ListProperty<RowConstraints> rowConstraints = new SimpleListProperty<>(this, "rowConstraints", FXCollections.observableArrayList());
    /**
     * Bound by content into the skin's GridPane row constraints.
     */
    public ObservableList<RowConstraints> getRowConstraints() { return rowConstraints.get(); }
    public ListProperty<RowConstraints> rowConstraintsProperty() { return rowConstraints; }
    public void setRowConstraints(ObservableList<RowConstraints> value) { rowConstraints.set(value); }
    //endregion

    //region columnConstraints property
    private final ListProperty<ColumnConstraints> columnConstraints = new SimpleListProperty<>(this, "columnConstraints", FXCollections.observableArrayList());
    /**
     * Bound into the GridPane's column constraints; an entry whose prefWidth is USE_COMPUTED_SIZE
     * makes the skin skip null cells in that column.
     */
    public ObservableList<ColumnConstraints> getColumnConstraints() { return columnConstraints.get(); }
    public ListProperty<ColumnConstraints> columnConstraintsProperty() { return columnConstraints; }
    public void setColumnConstraints(ObservableList<ColumnConstraints> value) { columnConstraints.set(value); }
    //endregion

    //region header property
    private final ObjectProperty<Node> header = new SimpleObjectProperty<>(this, "header");
    /**
     * Placed above the grid on each rebuild; changing it alone does not start a rebuild.
     */
    public Node getHeader() { return header.get(); }
    public ObjectProperty<Node> headerProperty() { return header; }
    public void setHeader(Node value) { header.set(value); }
    //endregion

    //region footer property
    private final ObjectProperty<Node> footer = new SimpleObjectProperty<>(this, "footer");
    /**
     * Placed on the row after the last item, spanning all columns; setting it rebuilds the view.
     */
    public Node getFooter() { return footer.get(); }
    public ObjectProperty<Node> footerProperty() { return footer; }
    public void setFooter(Node value) { footer.set(value); }
    //endregion

    //region focusProvider property
    private final ObjectProperty<Callback<T,Boolean>> focusProvider = new SimpleObjectProperty<>(this, "focusProvider", item -> false);
    /**
     * The default answers false for every item; items for which it returns true get a brief fading
     * highlight on each rebuild.
     */
    public Callback<T,Boolean> getFocusProvider() { return focusProvider.get(); }
    public ObjectProperty<Callback<T,Boolean>> focusProviderProperty() { return focusProvider; }
    public void setFocusProvider(Callback<T,Boolean> value) { focusProvider.set(value); }
    //endregion

}
