/*
 * Describes one help annotation: which nodes it points at, where its dot and text go, how far its
 * line reaches and an optional link. Setters return the marker itself, so a marker can be built in
 * one chain starting from create().
 */
package com.bramelia.apps.mm.help;

import javafx.geometry.Pos;
import javafx.geometry.Side;

public class HelpMarker {

    public static enum Direction {
        UP,
        DOWN,
        RIGHT,
        LEFT
    }

    public static HelpMarker create() {
        return new HelpMarker();
    }

    /**
     * CSS selector looked up in the target node; every matching node gets its own dot, line and
     * text box.
     */
    private String selector;
    private Direction lineDirection = Direction.UP;
    /**
     * Only UP and DOWN lines use this: RIGHT puts the text to the right of the line, any other
     * side puts it to the left.
     */
    private Side textLocation = Side.RIGHT;
    /**
     * Point on the matched node where the dot sits; its sides also pick the edge from which the
     * dot slides in.
     */
    private Pos handleLocation = Pos.CENTER;
    private String title = "Title";
    private String description = "";
    /**
     * Multiplies the pane's offsetInPixels, so 1.0 keeps the line end 60 px past the image by
     * default.
     */
    private double offset = 1.0;
    /**
     * When set, a link icon is shown whose click passes this marker to the pane's onShowMore
     * handler.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public HelpMarker setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getSelector() {
        return selector;
    }

    public HelpMarker setSelector(String selector) {
        this.selector = selector;
        return this;
    }

    public Direction getLineDirection() {
        return lineDirection;
    }

    public Side getTextLocation() {
        return textLocation;
    }

    public Pos getHandleLocation() {
        return handleLocation;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public double getOffset() {
        return offset;
    }

    public HelpMarker setLineDirection(Direction lineDirection) {
        this.lineDirection = lineDirection;
        return this;
    }

    public HelpMarker setTextLocation(Side textLocation) {
        this.textLocation = textLocation;
        return this;
    }

    public HelpMarker setHandleLocation(Pos handleLocation) {
        this.handleLocation = handleLocation;
        return this;
    }

    public HelpMarker setDescription(String description) {
        this.description = description;
        return this;
    }

    public HelpMarker setTitle(String title) {
        this.title = title;
        return this;
    }

    public HelpMarker setOffset(double offset) {
        this.offset = offset;
        return this;
    }

}
