/*
 * Base for view dialogs: adds the report-dialog and view-dialog style classes to DialogBase.
 */
package com.bramelia.apps.mm.dialogs.view;

import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.dialogs.DialogBase;

public abstract class ViewDialogBase<T> extends DialogBase {
    public ViewDialogBase(MainPane mainPane) {
        super(mainPane);
        getStyleClass().addAll("report-dialog", "view-dialog");
    }
}
