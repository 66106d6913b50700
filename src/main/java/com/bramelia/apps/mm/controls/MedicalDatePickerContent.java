package com.bramelia.apps.mm.controls;

import com.sun.javafx.scene.control.DatePickerContent;

import javafx.scene.control.DatePicker;

/**
 * The popup content of MedicalDatePicker: the calendar of JavaFX's own date picker.
 */
public class MedicalDatePickerContent extends DatePickerContent {

    final DatePicker datePicker;

    public MedicalDatePickerContent(DatePicker datePicker) {
        super(datePicker);
        this.datePicker = datePicker;
    }
}
