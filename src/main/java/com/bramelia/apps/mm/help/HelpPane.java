/*
 * A control that shows help for whatever context is set on it and hides again when the context is
 * cleared, with the drawing done by HelpPaneSkin. Setting a context makes the pane visible and
 * fades it in; clearing it fades it out and only then hides it. The onShowMore handler receives
 * the marker whose link icon was clicked, and offsetInPixels sets how far reference lines reach
 * past the image.
 */
package com.bramelia.apps.mm.help;

import java.awt.Desktop;
import java.net.URL;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.util.Duration;

public class HelpPane extends Control {

    public HelpPane() {

        // Hidden until a context is set.
        setVisible(false);
        getStyleClass().add("help-pane");

        // Deferred with runLater, so the fade starts only after every listener of the same change
        // has run; a new context restarts the fade from opacity 0.
        context.addListener(observable -> Platform.runLater(() -> {
            if (getContext() != null) {
                setVisible(true);
                setOpacity(0.0);
            }

            var transition = new FadeTransition(Duration.millis(300), this);
            // Fades over 300 ms from the current opacity to 1 when a context is set, or to 0 when
            // it is cleared.
            transition.setToValue(getContext() != null ? 1.0 : 0.0);

            // Hiding waits for the fade-out to finish; otherwise the pane would vanish at once. A
            // context set meanwhile keeps the pane shown.
            if (getContext() == null) {
                transition.setOnFinished(evt -> {
                    setVisible(getContext() != null);
                });
            }

            transition.play();
        }));

        // Default handler opens the marker's URL in the desktop browser where java.awt.Desktop is
        // supported; a malformed or null URL throws, and the exception is caught and printed.
        setOnShowMore(marker -> {
            if (Desktop.isDesktopSupported()) {
                try {
                    URL url = new URL(marker.getUrl());
                    Desktop.getDesktop().browse(url.toURI());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new HelpPaneSkin(this);
    }

    /**
     * Called with the marker whose link icon was clicked; when null, clicks on the icon do
     * nothing.
     */
    private final ObjectProperty<Consumer<HelpMarker>> onShowMore = new SimpleObjectProperty<>(this, "onShowMore");

    public Consumer<HelpMarker> getOnShowMore() {
        return onShowMore.get();
    }

    public ObjectProperty<Consumer<HelpMarker>> onShowMoreProperty() {
        return onShowMore;
    }

    public void setOnShowMore(Consumer<HelpMarker> onShowMore) {
        this.onShowMore.set(onShowMore);
    }

    /**
     * Current help context; the constructor's listener and HelpPaneSkin both react to each change,
     * and null means no help is shown.
     */
    private final ObjectProperty<HelpContext> context = new SimpleObjectProperty<>(this, "helpContext");

    public HelpContext getContext() {
        return context.get();
    }

    public ObjectProperty<HelpContext> contextProperty() {
        return context;
    }

    public void setContext(HelpContext context) {
        this.context.set(context);
    }

    /**
     * Base distance, 60 px by default, that reference lines reach past the image edge; each
     * marker's offset multiplies it.
     */
    private final DoubleProperty offsetInPixels = new SimpleDoubleProperty(this, "offsetInPixels", 60);

    public double getOffsetInPixels() {
        return offsetInPixels.get();
    }

    public DoubleProperty offsetInPixelsProperty() {
        return offsetInPixels;
    }

    public void setOffsetInPixels(double offsetInPixels) {
        this.offsetInPixels.set(offsetInPixels);
    }

}
