/*
 * Skin that shows a RoundedStackPane's nodes inside a wrapper StackPane, clips the whole control
 * to a rounded rectangle that follows its size, and lays a style-classed border rectangle over the
 * content. The wrapper's children stay bound to the control's node list, so adding or removing
 * nodes there updates the display without rebuilding the skin.
 */
package com.bramelia.apps.mm.controls;

import javafx.beans.binding.Bindings;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class RoundedStackPaneSkin extends SkinBase<RoundedStackPane> {

    private final Rectangle border = new Rectangle();

	public RoundedStackPaneSkin(final RoundedStackPane pane) {

        super(pane);



        StackPane stackpane = new StackPane();
        stackpane.getStyleClass().add("rounded-wrapper");

        Bindings.bindContent(stackpane.getChildren(), pane.getNodes());

        Rectangle rect = new Rectangle();
        rect.setArcWidth(16);
        rect.setArcHeight(16);
        rect.setFill(Color.ORANGE);
        rect.widthProperty().bind(pane.widthProperty());
        rect.heightProperty().bind(pane.heightProperty());
        // The clip's size is bound to the control's size, so the 16-pixel corner rounding holds at
        // any size.
        pane.setClip(rect);

        border.getStyleClass().add("rounded-border");
        border.setMouseTransparent(true);
        // Unmanaged and mouse-transparent, so the border adds nothing to the skin's size
        // calculations and never takes clicks meant for the content.
        border.setManaged(false);
        border.widthProperty().bind(pane.widthProperty().subtract(2));
        border.heightProperty().bind(pane.heightProperty().subtract(2));

        getChildren().setAll(stackpane, border);
	}

    @Override
    protected void layoutChildren(double contentX, double contentY, double contentWidth, double contentHeight) {
        super.layoutChildren(contentX, contentY, contentWidth, contentHeight);
        // The default layout skips the unmanaged border, so it is placed here. Rectangle is not
        // resizable, so only the move to the content origin takes effect; its size comes from the
        // bindings to the control size minus 2.
        border.resizeRelocate(contentX, contentY, contentWidth, contentHeight);
    }
}
