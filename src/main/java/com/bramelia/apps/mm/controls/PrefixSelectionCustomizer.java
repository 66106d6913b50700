/*
 * Applies ControlsFX's type-ahead selection to a combo box through a single static call.
 */
package com.bramelia.apps.mm.controls;

import javafx.scene.control.ComboBox;

/**
 * Type-ahead for combo boxes: typing selects the first item whose text starts with what was typed.
 */
public final class PrefixSelectionCustomizer {

    private PrefixSelectionCustomizer() {
    }

    public static void customize(ComboBox<?> comboBox) {
        // Delegates to the ControlsFX implementation class.
        impl.org.controlsfx.tools.PrefixSelectionCustomizer.customize(comboBox);
    }
}
