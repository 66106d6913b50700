package com.bramelia.apps.mm.controls;

import javafx.scene.Cursor;
import javafx.scene.layout.StackPane;

/**
 * Shows the wait cursor while staying mouse-transparent, so clicks still reach the nodes beneath.
 */
public class BusyCursorGlassPane extends StackPane {

    public BusyCursorGlassPane() {
        getStyleClass().add("busy-cursor-glass-pane");
        setCursor(Cursor.WAIT);
        setMouseTransparent(true);
    }

}
