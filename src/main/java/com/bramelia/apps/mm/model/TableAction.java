/*
 * Pairs a button type with a callback that receives the row item and the pressed node.
 */
package com.bramelia.apps.mm.model;

import java.util.function.BiConsumer;

import javafx.scene.Node;

/**
 * One action button of an ActionsTableColumn. The type names the button's style class; accept runs
 * when the button is pressed, with the row item and the button as the anchor for a menu.
 */
public class TableAction<S> implements BiConsumer<S, Node> {

    public enum Type {
        MORE
    }

    private final Type type;

    public TableAction(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public void accept(S item, Node node) {
    }
}
