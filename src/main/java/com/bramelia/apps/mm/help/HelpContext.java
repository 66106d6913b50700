/*
 * Supplies what the help pane shows: the node to snapshot, the markers placed on it, and an
 * optional padded background.
 */
package com.bramelia.apps.mm.help;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public interface HelpContext {
    Node getHelpTargetNode();

    List<HelpMarker> getHelpMarkers();

    default boolean isWrapped() {
        return false;
    }

    default Paint getWrapPaint() {
        return Color.WHITE;
    }

}
