/*
 * Gives every column a default custom cell factory, which CustomTableViewSkin uses in place of
 * TableColumn's own cell factory. The default cell shows the value as a single line of text: a
 * LocalDate goes through Util.formatDateShort, any other value through toString. The factory is
 * held in an observable property so callers or subclasses can replace it.
 */
package com.bramelia.apps.mm.controls;

import com.bramelia.apps.mm.Util;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;

public class CustomTableColumn<S, T> extends TableColumn<S, T> {

    public CustomTableColumn() {
        init();
    }

    public CustomTableColumn(String s) {
        super(s);
        init();
    }

    private void init() {
        // The skin calls this factory once for every item of the column on each rebuild, so each
        // cell is a fresh label.
        this.setCustomCellFactory(c -> new CustomTableViewSkin.CustomTableCell<S, T>() {
            @Override
            public void update(S rowValue, T value) {
                // A null value leaves the label without text.
                if(value != null) {
                    String text;
                    if(value instanceof LocalDate) {
                        text = Util.formatDateShort((LocalDate) value);
                    } else {
                        text = value.toString();
                    }
                    // Carriage returns and line feeds each become a space so the cell stays on one
                    // line; "a\r\nb" turns into "a  b" with two spaces.
                    text = StringUtils.replaceChars(text, '\r', ' ');
                    text = StringUtils.replaceChars(text, '\n', ' ');
                    setText(text);
                }
            }
        });
    }


    //region customCellFactory property
    private final ObjectProperty<Callback<CustomTableColumn<S,T>, CustomTableViewSkin.CustomTableCell<S,T>>> customCellFactory = new SimpleObjectProperty<>();
    /**
     * Read by CustomTableViewSkin.updateView for each non-action column; if it is null there, the
     * first item of that column fails.
     */
    public ObjectProperty<Callback<CustomTableColumn<S,T>,CustomTableViewSkin.CustomTableCell<S,T>>> customCellFactoryProperty() { return customCellFactory; }
    public final void setCustomCellFactory(Callback<CustomTableColumn<S,T>, CustomTableViewSkin.CustomTableCell<S,T>> value) { customCellFactory.set(value); }
    public Callback<CustomTableColumn<S,T>, CustomTableViewSkin.CustomTableCell<S,T>> getCustomCellFactory() { return customCellFactory.get(); }
    //endregion

}
