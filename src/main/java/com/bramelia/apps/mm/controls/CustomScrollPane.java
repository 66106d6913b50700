/*
 * Adds wheel scrolling to a plain ScrollPane by attaching a scroll handler to whichever node is
 * the current content and moving it across on every content change.
 */
package com.bramelia.apps.mm.controls;

import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;

public class CustomScrollPane extends ScrollPane {

    /**
     * A positive delta lowers vvalue; with delta 20 and content 600 wide, vvalue drops by 120 /
     * 600 = 0.2.
     */
    private final EventHandler<ScrollEvent> eventHandler = event -> {
        double deltaY = event.getDeltaY() * 6; // 6 is the scroll multiplier
        double width = getContent().getBoundsInLocal().getWidth();
        setVvalue(getVvalue() + -deltaY / width);
    };

    /**
     * Wrapping the field-held lambda lets the content node drop the handler once this pane is
     * gone, while the pane itself keeps it reachable.
     */
    private final WeakEventHandler<ScrollEvent> weakEventHandler = new WeakEventHandler<>(eventHandler);

    public CustomScrollPane() {
        contentProperty().addListener((obs, oldContent, newContent) -> updateScrolling(oldContent, newContent));
    }

    public CustomScrollPane(Node content) {
        super(content);
        // The content passed to super was set with no listener yet attached, so it gets the
        // handler here.
        updateScrolling(null, content);
        contentProperty().addListener((obs, oldContent, newContent) -> updateScrolling(oldContent, newContent));
    }


    private void updateScrolling(Node oldContent, Node newContent) {
        if(oldContent != null) {
            oldContent.removeEventHandler(ScrollEvent.SCROLL, weakEventHandler);
        }
        if(newContent != null) {
            newContent.addEventHandler(ScrollEvent.SCROLL, weakEventHandler);
        }
    }

}
