/*
 * Static helpers: one creates a ComboBox with PrefixSelectionCustomizer applied, the other caps a
 * text control's length on every text change.
 */
package com.bramelia.apps.mm.controls;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;

public class MedicalUIFactory {

    public static <T> ComboBox<T>  newComboBox(){
        ComboBox<T> ret =  new ComboBox<T>();
        PrefixSelectionCustomizer.customize(ret);
        return ret;
    }
    
    public static void limitStringLength(TextInputControl txa, int length)
    {
        txa.textProperty().addListener((observable, oldValue, newValue) ->{
            if (newValue != null){
                // Example: with length 5, typing "abcdefg" sets "abcde"; that set re-fires the
                // listener, but the new text is within the limit, so it stops.
                if (newValue.length() > length)
                    txa.setText(newValue.substring(0, length));
            }
        });
    }
}
