/*
 * Adds a binding to the gemsfx photo control that shows the placeholder exactly while the photo is
 * null, for the current placeholder and every later one.
 */
package com.bramelia.apps.mm.controls;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Skin;

/**
 * The round photo control with a placeholder that PatientPhotoView builds on. The placeholder
 * shows whenever there is no photo, editable or not.
 */
public class PhotoView extends com.dlsc.gemsfx.PhotoView {

    @Override
    protected Skin<?> createDefaultSkin() {
        Skin<?> skin = super.createDefaultSkin();
        // The library's skin shows the placeholder only while editable; this binding, made after
        // the skin's own, for the placeholder of now and any set later, replaces that rule.
        ChangeListener<Node> showPlaceholder = (obs, oldPlaceholder, placeholder) -> {
            if (placeholder != null) {
                // Because this binding is made after the skin was created, it takes the place of
                // the skin's own visibility rule.
                placeholder.visibleProperty().bind(photoProperty().isNull());
            }
        };
        placeholderProperty().addListener(showPlaceholder);
        // The listener fires only on later changes, so the placeholder present now is bound by
        // hand.
        showPlaceholder.changed(placeholderProperty(), null, getPlaceholder());
        return skin;
    }
}
