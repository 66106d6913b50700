/*
 * A gemsfx SearchField whose column count and focus requests go to its text editor.
 */
package com.bramelia.apps.mm.controls.spotlight;

import com.dlsc.gemsfx.SearchField;

/**
 * A type-ahead search field: suggestions are fetched off the FX thread as the user types.
 */
public class SpotlightTextField<T> extends SearchField<T> {

    public void setPrefColumnCount(int columns) {
        // Sets the width on the editor, which is the part that holds the text.
        getEditor().setPrefColumnCount(columns);
    }

    @Override
    public void requestFocus() {
        // The focus goes to the editor, so typing lands in the text at once.
        getEditor().requestFocus();
    }
}
