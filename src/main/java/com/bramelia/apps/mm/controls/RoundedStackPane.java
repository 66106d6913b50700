/*
 * A Control that holds its own list of nodes and leaves stacking and clipping to
 * RoundedStackPaneSkin.
 */
package com.bramelia.apps.mm.controls;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * Stacks its nodes and clips them to rounded corners with a border (see RoundedStackPaneSkin).
 */
public class RoundedStackPane extends Control {

    /**
     * This list is separate from the children; the skin decides how it is shown.
     */
    private final ObservableList<Node> nodes = FXCollections.observableArrayList();

    public RoundedStackPane(Node... nodes) {
        getStyleClass().add("rounded-stack-pane");
        // The varargs are copied into the list; calling with no arguments leaves it empty.
        this.nodes.setAll(nodes);
    }

    public ObservableList<Node> getNodes() {
        return nodes;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new RoundedStackPaneSkin(this);
    }
}
