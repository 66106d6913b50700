/*
 * Date picker skin that supplies a MedicalDatePickerContent as the popup, built once and reused.
 * Each getPopupContent call moves the displayed month to the month of the picker's current value,
 * when there is one. The editor caret is hidden while the popup is showing and restored when it
 * closes.
 */
package com.bramelia.apps.mm.controls;

import java.time.YearMonth;

import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.skin.DatePickerSkin;

public class MedicalDatePickerSkin extends DatePickerSkin {

    private MedicalDatePickerContent datePickerContent;

    public MedicalDatePickerSkin(DatePicker control) {
        super(control);
        // Builds the popup content during construction, so later calls only reuse it.
        getPopupContent();
        
        control.showingProperty().addListener(it -> {
            if (control.isShowing()){
                control.getEditor().setStyle("-fx-display-caret: false;");
            } else {
                control.getEditor().setStyle("-fx-display-caret: true;");
            }
        });
    }

    // creates the popup content on first use and shows the month of the current value
    @Override
    public Node getPopupContent() {
        if (datePickerContent == null) {
            datePickerContent = new MedicalDatePickerContent((DatePicker)getSkinnable());
        }  
        // The month is only synced when the property, the picker and its value are all non-null;
        // otherwise the previously displayed month stays.
        if (datePickerContent.displayedYearMonthProperty() != null && datePickerContent.datePicker != null && datePickerContent.datePicker.getValue() != null){
            datePickerContent.displayedYearMonthProperty().set(YearMonth.from(datePickerContent.datePicker.getValue()));
        }
        return datePickerContent;
    }

    @Override
    public void show() {
        try {
            // A NullPointerException from the base show is ignored, and clearFocus runs either
            // way.
            super.show();
        } catch(NullPointerException e) {
            // ignore
        }
        datePickerContent.clearFocus();
    }


}
