/*
 * Passes the main pane to ViewBase and adds no behaviour of its own.
 */
package com.bramelia.apps.mm;

public class CalendarView extends ViewBase {

    public CalendarView(MainPane mainPane) {
        super(mainPane);
    }
}
