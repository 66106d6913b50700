/*
 * Reuses JavaFX's calendar popup for a DatePicker and keeps it in step with the picker's value
 * through a listener on that value.
 */
package com.bramelia.apps.mm.controls;

import java.time.LocalDate;
import java.time.YearMonth;

import com.sun.javafx.scene.control.DatePickerContent;

import javafx.scene.control.DatePicker;

/**
 * The popup content of MedicalDatePicker: the calendar of JavaFX's own date picker.
 */
public class MedicalDatePickerContent extends DatePickerContent {

    /**
     * Package-private, so code in this package can reach the picker the calendar belongs to.
     */
    final DatePicker datePicker;

    public MedicalDatePickerContent(DatePicker datePicker) {
        super(datePicker);
        this.datePicker = datePicker;

        // DatePickerSkin refreshes only a calendar it made itself, and MedicalDatePickerSkin keeps
        // this one in a field of its own, so the calendar follows the value here: it turns to the
        // value's month and marks the value's day. With no value it stays on the month it shows.
        datePicker.valueProperty().addListener(it -> {
            LocalDate date = datePicker.getValue();
            if (date != null) {
                displayedYearMonthProperty().set(YearMonth.from(date));
            }
            // This runs also when the value is cleared, so the calendar is refreshed either way.
            updateValues();
        });
    }
}
