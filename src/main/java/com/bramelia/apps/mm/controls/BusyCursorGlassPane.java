package com.bramelia.apps.mm.controls;

import javafx.scene.Cursor;
import javafx.scene.layout.StackPane;

/**
 * Shows the wait cursor over the nodes beneath. It takes the mouse to show it, so clicks do not
 * reach those nodes while it is shown.
 */
public class BusyCursorGlassPane extends StackPane {

    public BusyCursorGlassPane() {
        getStyleClass().add("busy-cursor-glass-pane");
        setCursor(Cursor.WAIT);
        setMouseTransparent(false);
    }

}
