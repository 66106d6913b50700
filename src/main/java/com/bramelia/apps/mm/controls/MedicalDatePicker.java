/*
 * Non-editable date picker without week numbers that opens its popup on a single primary click in
 * the editor. It installs MedicalDatePickerSkin, and the popup content is built before setSkin is
 * called.
 */
package com.bramelia.apps.mm.controls;

import javafx.scene.Cursor;
import javafx.scene.control.DatePicker;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class MedicalDatePicker extends DatePicker {

    public MedicalDatePicker(){
        setEditable(false);
        setShowWeekNumbers(false);
        getEditor().setCursor(Cursor.DEFAULT);
        getEditor().addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> {
            if (evt.getButton().equals(MouseButton.PRIMARY)){
                if (evt.getClickCount() == 1){
                    show();
                }
            }
        });
        
        MedicalDatePickerSkin skin = new MedicalDatePickerSkin(this);
        // important because the skin does the lazy init on the popup...
        skin.getPopupContent();
        setSkin(skin);
    }
}
