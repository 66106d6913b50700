/*
 * Sets a drop shadow on the scroll pane while its content is scrolled away from the top, and
 * removes it at the top. The showShadow flag can switch it off; the scroll-to-top flag is only
 * stored as a property here.
 */
package com.bramelia.apps.mm.controls;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;

/**
 * A ScrollPane that shows a shadow while scrolled down. The shadow and the scroll-to-top button can
 * be switched off.
 */
public class PrettyScrollPane extends ScrollPane {

    private final BooleanProperty showShadow = new SimpleBooleanProperty(this, "showShadow", true);

    private final BooleanProperty showScrollToTopButton = new SimpleBooleanProperty(this, "showScrollToTopButton", true);

    public PrettyScrollPane() {
        getStyleClass().add("pretty-scroll-pane");
        // Both the scroll position and the flag trigger a recompute, so toggling showShadow takes
        // effect at once.
        vvalueProperty().addListener(it -> updateDecorations());
        showShadow.addListener(it -> updateDecorations());
    }

    public PrettyScrollPane(Node content) {
        this();
        setContent(content);
    }

    private void updateDecorations() {
        // Example: with vmin 0, a vvalue of 0 clears the effect and 0.1 sets a shadow of radius 6
        // in black at 20% opacity.
        setEffect(isShowShadow() && getVvalue() > getVmin() ? new DropShadow(6, Color.rgb(0, 0, 0, .2)) : null);
    }

    public final BooleanProperty showShadowProperty() {
        return showShadow;
    }

    public final boolean isShowShadow() {
        return showShadow.get();
    }

    public final void setShowShadow(boolean showShadow) {
        this.showShadow.set(showShadow);
    }

    public final BooleanProperty showScrollToTopButtonProperty() {
        return showScrollToTopButton;
    }

    public final boolean isShowScrollToTopButton() {
        return showScrollToTopButton.get();
    }

    public final void setShowScrollToTopButton(boolean showScrollToTopButton) {
        this.showScrollToTopButton.set(showScrollToTopButton);
    }
}
