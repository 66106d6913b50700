/*
 * Turns the control's help context into an animated overlay: it snapshots the context's target
 * node, places the image over the target's on-screen position, then grows it into a centered,
 * scaled copy. Once that move ends, each marker's selector is looked up in the target and every
 * match gets a dot, a reference line and a text box; the dots slide and fade in together, then
 * lines grow and boxes fade in one at a time. Scale and image bounds are fields shared by layout
 * and marker positioning, so calculateImageBounds must run before any marker location is computed.
 */
package com.bramelia.apps.mm.help;

import static javafx.util.Duration.millis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.effect.Reflection;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Translate;

import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.javafx.FontIcon;

public class HelpPaneSkin extends SkinBase<HelpPane> {

    /* fields */

    private final ImageView imageView;
    /**
     * Keyed by marker view, one per node a marker's selector matches. Filled in createMarker and
     * read by animateLines and layoutChildren.
     */
    private final Map<MarkerView, HelpMarker> markerViewMap = new HashMap<>();
    /**
     * Reference line per marker view; its start is set in layoutChildren and its end is animated
     * by animateLines, which finds it here.
     */
    private final Map<MarkerView, Line> markerLineMap = new HashMap<>();
    /**
     * Title and description box per marker view, placed at its line's end in layoutChildren and
     * faded in by animateLines.
     */
    private final Map<MarkerView, VBox> markerTextBoxMap = new HashMap<>();
    /**
     * The 200 ms image move; while it runs layoutChildren does nothing, so the animated position
     * and size are not overwritten.
     */
    private Timeline timeline;
    /**
     * Factor from target-node pixels to displayed-image pixels, set by calculateImageBounds;
     * getRelativeX and getRelativeY multiply node offsets by it.
     */
    private double scale;
    /**
     * Top-left corner and size of the scaled image inside the pane, also from
     * calculateImageBounds; dot locations and line ends are measured from them.
     */
    private double imageLocationX;
    private double imageLocationY;
    private double imageWidth;
    private double imageHeight;

    /* composition */

    public HelpPaneSkin(HelpPane control) {
        // Builds the two permanent children, a background and the snapshot image; every other
        // child is a marker part that showContext removes again.
        super(control);

        imageView = new ImageView();
        // Unmanaged so the base layout pass does not size it; showContext, the move timeline and
        // layoutChildren set its position and size themselves.
        imageView.setManaged(false);
        StackPane.setAlignment(imageView, Pos.CENTER_LEFT);
        // Mirrors 45% of the image below it, starting 20 px under its bottom edge at a quarter
        // opacity.
        var reflection = new Reflection();
        reflection.setFraction(0.45);
        reflection.setTopOffset(20);
        reflection.setTopOpacity(0.25);
        imageView.setEffect(reflection);

        var background = new StackPane();
        background.getStyleClass().add("background");
        // Clicking the background clears the context, which fades the pane out through HelpPane's
        // context listener.
        background.setOnMouseClicked(evt -> {
            control.setContext(null);
        });

        getChildren().addAll(background, imageView);

        // Each context change rebuilds the view; the direct call covers a context that was set
        // before this skin existed.
        control.contextProperty().addListener(observable -> updateView());
        updateView();

    }

    /* event helpers */

    private void updateView() {
        // Only a context with a target node is shown; a null context or target only requests
        // layout and keeps the previous image and markers.
        if (getSkinnable().getContext() != null && getSkinnable().getContext().getHelpTargetNode() != null) {
            showContext(getSkinnable().getContext());
        }

        getSkinnable().requestLayout();
    }

    /* layout helpers */

    private void showContext(HelpContext context) {
        // Drops the lookups of the previous context; its marker children are removed further down
        // by keeping only StackPane and ImageView children, i.e. the background and the image.
        markerViewMap.clear();
        markerLineMap.clear();
        markerTextBoxMap.clear();

        var helpTargetNode = context.getHelpTargetNode();

        // set image snapshot
        Bounds layoutBounds = helpTargetNode.getLayoutBounds();
        // Snapshot size is the target's layout size truncated to whole pixels, e.g. 412.7 x 300.2
        // gives 412 x 300.
        int imageWidth = (int) (layoutBounds.getWidth());
        int imageHeight = (int) (layoutBounds.getHeight());
        // Wrapping adds 60 px per dimension; with the 20 px translation below this leaves a 20 px
        // margin on the left and top and 40 px on the right and bottom, filled with the wrap
        // paint.
        if (context.isWrapped()) {
            imageWidth += 60;
            imageHeight += 60;
        }
        WritableImage writableImage = new WritableImage(imageWidth, imageHeight);
        var params = new SnapshotParameters();
        if (context.isWrapped()) {
            params.setTransform(new Translate(20, 20));
            params.setFill(context.getWrapPaint());
        } else {
            // Unwrapped snapshots keep everything outside the node's painted content see-through.
            params.setFill(Color.TRANSPARENT);
        }
        var image = helpTargetNode.snapshot(params, writableImage);
        imageView.setImage(image);
        // Starting at the snapshot's own size makes the image first cover the target one to one
        // before the move shrinks or grows it.
        imageView.setFitWidth(image.getWidth());
        imageView.setFitHeight(image.getHeight());

        // position image over help target (note: this is not the viewport we are going to give to the image!
        var minX = helpTargetNode.localToScene(helpTargetNode.getLayoutBounds()).getMinX()
                - getSkinnable().localToScene(getSkinnable().getLayoutBounds()).getMinX();
        var minY = helpTargetNode.localToScene(helpTargetNode.getLayoutBounds()).getMinY()
                - getSkinnable().localToScene(getSkinnable().getLayoutBounds()).getMinY();
        // Both bounds are in scene coordinates, so the difference is the target's offset inside
        // the pane however deeply it is nested; this is only the start of the move toward
        // imageLocationX and imageLocationY.
        imageView.setLayoutX(minX);
        imageView.setLayoutY(minY);


        // scale image
        calculateImageBounds();


        // remove all markers (from a previous snapshot)
        getChildren().removeIf(node -> !(node instanceof StackPane) && !(node instanceof ImageView));


        // move image (start)
        var layoutXValue = new KeyValue(imageView.layoutXProperty(), imageLocationX);
        // The move ends at the bounds calculateImageBounds computed just above, so that call must
        // stay before these key values.
        var layoutYValue = new KeyValue(imageView.layoutYProperty(), imageLocationY);
        var widthValue = new KeyValue(imageView.fitWidthProperty(), this.imageWidth);
        var heightValue = new KeyValue(imageView.fitHeightProperty(), this.imageHeight);
        var keyFrame = new KeyFrame(millis(200), layoutXValue, layoutYValue, widthValue, heightValue);
        timeline = new Timeline(keyFrame);
        // Dots are created only after the image has reached its final bounds, because their
        // locations come from scale and imageLocationX/Y.
        timeline.setOnFinished(evt -> {
            // show name plates and reference lines
            var parallelTransition = new ParallelTransition();
            // One animation per marker, all played side by side.
            context.getHelpMarkers().forEach(marker
                    -> parallelTransition.getChildren().add(createMarker(helpTargetNode, marker)));
            // On the next pulse, with the move over, layout sets the new lines' start and end
            // points and places the text boxes.
            getSkinnable().requestLayout();
            // Lines and text boxes appear only after every dot has arrived.
            parallelTransition.setOnFinished(e -> {
                // show and animate reference lines
                animateLines();
            });
            parallelTransition.play();
        });
        timeline.play();
    }

    private Animation createMarker(Node targetNode, HelpMarker marker) {
        // lookupAll matches the selector against the target node and its descendants; every match
        // gets its own dot, line and box, and a selector matching nothing yields a timeline
        // without frames.
        var nodes = targetNode.lookupAll(marker.getSelector());
        var timeline = new Timeline();

        if (nodes != null) {
            var targetBounds = targetNode.localToScene(targetNode.getLayoutBounds());

            // create and add animation elements
            nodes.forEach(node -> {
                var nodeBounds = node.localToScene(node.getLayoutBounds());
                // The view keeps the scene bounds of both the target and the matched node, so its
                // place inside the image is their difference, scaled.
                var markerView = new MarkerView(marker, targetBounds, nodeBounds);

                var markerLine = new Line();

                var titleLabel = new Label(marker.getTitle());
                titleLabel.getStyleClass().add("title");
                var descriptionLabel = new Label(marker.getDescription());
                descriptionLabel.setMaxWidth(200);
                descriptionLabel.setWrapText(true);
                descriptionLabel.getStyleClass().add("description");
                var textBox = new VBox();
                textBox.getStyleClass().add("text-box");
                // The title always sits next to the line end: a DOWN box stands on top of the end,
                // so the title goes last; other directions hang the box from the end, title first.
                if (marker.getLineDirection() == HelpMarker.Direction.DOWN) {
                    textBox.getChildren().setAll(descriptionLabel, titleLabel);
                } else {
                    textBox.getChildren().setAll(titleLabel, descriptionLabel);
                }

                // A link icon appears only for markers with a URL; clicking it hands the marker to
                // the control's onShowMore handler, if one is set.
                if (marker.getUrl() != null) {
                    var linkIcon = new FontIcon(FontAwesome.EXTERNAL_LINK);
                    linkIcon.getStyleClass().add("link-icon");
                    linkIcon.setCursor(Cursor.HAND);
                    linkIcon.setOnMouseClicked(evt -> {
                        var onShowMore = getSkinnable().getOnShowMore();
                        if (onShowMore != null) {
                            onShowMore.accept(marker);
                        }
                    });
                    var wrapper = new StackPane(linkIcon);
                    wrapper.getStyleClass().add("link-icon-wrapper");

                    // LEFT lines get a right-aligned box (see layoutChildren), so their icon goes
                    // to the right to match.
                    switch (marker.getLineDirection()) {
                        case UP, DOWN -> StackPane.setAlignment(linkIcon, Pos.CENTER_LEFT);
                        case RIGHT -> StackPane.setAlignment(linkIcon, Pos.CENTER_LEFT);
                        case LEFT -> StackPane.setAlignment(linkIcon, Pos.CENTER_RIGHT);
                    }

                    textBox.getChildren().add(wrapper);
                }

                markerLine.getStyleClass().add("marker-line");
                markerLine.setManaged(false);

                // All three maps share the same marker view as key; animateLines and
                // layoutChildren rely on finding each part under it.
                markerViewMap.put(markerView, marker);
                markerLineMap.put(markerView, markerLine);
                markerTextBoxMap.put(markerView, textBox);
                getChildren().addAll(markerView, markerLine, textBox);

                // Applying CSS now gives the stylesheet's sizes to the prefWidth and prefHeight
                // calls below, before any layout pass has run.
                markerView.applyCss();
                markerLine.applyCss();
                textBox.applyCss();

                // make name plate and reference line invisible
                markerView.toFront();
                // toFront above puts the dot after its line and box in the child list, so it draws
                // over them; line and box stay transparent until animateLines.
                markerView.setOpacity(0);
                markerLine.setOpacity(0);
                textBox.setOpacity(0);

                // move name plate out of view (start)
                KeyValue keyValueX = null;
                KeyValue keyValueY = null;
                // Distance in pixels beyond the pane edge from which a dot slides in.
                int outOfSightValue = 100;

                // Shifting by half the preferred size centers the dot on its handle point; this is
                // its final place.
                var point = calculateMarkerLocation(markerView)
                        .subtract(markerView.prefWidth(-1) / 2, markerView.prefHeight(-1) / 2);
                markerView.setLayoutX(point.getX());
                markerView.setLayoutY(point.getY());

                // Both get their preferred size now, since no layout pass has sized them yet.
                markerView.resize(markerView.prefWidth(-1), markerView.prefHeight(-1));
                textBox.resize(textBox.prefWidth(-1), textBox.prefHeight(-1));

                // The handle's vertical position picks the start: BOTTOM starts 100 px below the
                // pane, TOP 100 px above it, and CENTER or BASELINE keep the final y with no key
                // value.
                switch (marker.getHandleLocation().getVpos()) {
                    case BOTTOM -> {
                        markerView.setLayoutY(getSkinnable().getHeight() + outOfSightValue);
                        keyValueY = new KeyValue(markerView.layoutYProperty(), point.getY());
                    }
                    case TOP -> {
                        markerView.setLayoutY(-outOfSightValue);
                        keyValueY = new KeyValue(markerView.layoutYProperty(), point.getY());
                    }
                }

                // Same for x: RIGHT starts past the right edge, LEFT at -100, CENTER keeps x. A
                // Pos.CENTER handle therefore does not move and only fades in, while BOTTOM_RIGHT
                // slides in diagonally.
                switch (marker.getHandleLocation().getHpos()) {
                    case RIGHT -> {
                        markerView.setLayoutX(getSkinnable().getWidth() + outOfSightValue);
                        keyValueX = new KeyValue(markerView.layoutXProperty(), point.getX());
                    }
                    case LEFT -> {
                        markerView.setLayoutX(-outOfSightValue);
                        keyValueX = new KeyValue(markerView.layoutXProperty(), point.getX());
                    }
                }

                // move name plate from out out view to the given position (end)
                var values = new ArrayList<KeyValue>();
                // Only axes that move get a key value; for a centered handle this frame has none.
                if (keyValueX != null) {
                    values.add(keyValueX);
                }
                if (keyValueY != null) {
                    values.add(keyValueY);
                }
                // Slide and fade both end at 250 ms, so they run together.
                var keyFrame1 = new KeyFrame(millis(250), values.toArray(new KeyValue[values.size()]));

                // show name plate (end)
                var markerOpacity = new KeyValue(markerView.opacityProperty(), 1);
                var keyFrame2 = new KeyFrame(millis(250), markerOpacity);

                // add frames to timeline, which animates every matched node's marker
                timeline.getKeyFrames().addAll(keyFrame1, keyFrame2);
            });
        }
        // Every frame of every matched node lives in this one timeline, so all dots of a marker
        // arrive together.
        return timeline;
    }

    private void animateLines() {
        var sequentialTransition = new SequentialTransition();
        // Markers are animated one after another in the HashMap's iteration order, which need not
        // follow creation order or the context's marker list.
        for (var markerView : markerViewMap.keySet()) {
            var line = markerLineMap.get(markerView);

            var fadeTransition = new FadeTransition(millis(100), line);
            fadeTransition.setToValue(1);

            var marker = markerViewMap.get(markerView);

            // The line's start was set by the preceding layout pass; only its end is animated.
            var lineEnd = calculateLineEnd(markerView);

            KeyFrame keyFrame;
            // Before growing, the line is collapsed onto its start along the moving axis: UP and
            // DOWN keep the final x and animate y from startY to the end, LEFT and RIGHT do the
            // same with x.
            switch (marker.getLineDirection()) {
                case UP, DOWN -> {
                    var lineEndKeyValue = new KeyValue(line.endYProperty(), lineEnd.getY());
                    line.setEndX(lineEnd.getX());
                    line.setEndY(line.getStartY());
                    keyFrame = new KeyFrame(millis(100), lineEndKeyValue);
                }
                default -> {
                    var lineEndKeyValue = new KeyValue(line.endXProperty(), lineEnd.getX());
                    line.setEndX(line.getStartX());
                    line.setEndY(lineEnd.getY());
                    keyFrame = new KeyFrame(millis(100), lineEndKeyValue);
                }
            }
            // Each line fades in while it grows over 100 ms, then its box fades in over 100 ms, so
            // n markers take n x 200 ms.
            var tl = new Timeline(keyFrame);
            var parallelTransition = new ParallelTransition(fadeTransition, tl);

            sequentialTransition.getChildren().add(parallelTransition);

            var box = markerTextBoxMap.get(markerView);

            var fadeBoxTransition = new FadeTransition(millis(100), box);
            fadeBoxTransition.setToValue(1);

            sequentialTransition.getChildren().add(fadeBoxTransition);
        }
        sequentialTransition.play();
    }

    private Point2D calculateMarkerLocation(MarkerView view) {
        // Handle point in pane coordinates: the node's scaled offset inside the image plus the
        // image's corner, e.g. 175 + 91 = 266.
        var x = view.getRelativeX(scale) + imageLocationX;
        var y = view.getRelativeY(scale) + imageLocationY;
        return new Point2D(x, y);
    }

    /* inner classes */

    class MarkerView extends Region {
        /**
         * Dot shown on a matched node; it holds the marker and the scene bounds of target and node
         * from creation time, so every later layout pass reuses those bounds instead of measuring
         * again.
         */
        private final HelpMarker marker;
        private final Bounds targetBounds;
        private final Bounds nodeBounds;

        public MarkerView(HelpMarker marker, Bounds targetBounds, Bounds nodeBounds) {
            this.marker = marker;
            this.targetBounds = targetBounds;
            this.nodeBounds = nodeBounds;
            getStyleClass().add("marker-view");

        }

        public HelpMarker getMarker() {
            return marker;
        }

        public double getRelativeX(double scale) {
            // Offset of the node's left edge from the target's, in image pixels; e.g. (150 - 100)
            // x 1.3 gives 65.
            double x = (nodeBounds.getMinX() - targetBounds.getMinX()) * scale;

            // CENTER adds half the scaled width, e.g. 65 + 20 x 1.3 = 91 for a 40 px wide node;
            // RIGHT adds all of it; LEFT adds nothing.
            switch (marker.getHandleLocation().getHpos()) {
                case CENTER -> x += (nodeBounds.getWidth() / 2) * scale;
                case RIGHT -> x += nodeBounds.getWidth() * scale;
            }

            return x;
        }

        public double getRelativeY(double scale) {
            double y = (nodeBounds.getMinY() - targetBounds.getMinY()) * scale;

            // Same rule vertically; BASELINE has no case and, like TOP, stays at the node's top
            // edge.
            switch (marker.getHandleLocation().getVpos()) {
                case CENTER -> y += (nodeBounds.getHeight() / 2) * scale;
                case BOTTOM -> y += nodeBounds.getHeight() * scale;
            }

            return y;
        }
    }

    private void calculateImageBounds() {
        // Fits the snapshot into 65% of the content area on both axes and centers it, keeping the
        // aspect ratio by taking the smaller factor.
        var helpPane = getSkinnable();
        var insets = helpPane.getInsets();

        double contentWidth = helpPane.getWidth() - insets.getLeft() - insets.getRight();
        double contentHeight = helpPane.getHeight() - insets.getTop() - insets.getBottom();

        double sx = contentWidth * 0.65 / imageView.getImage().getWidth();
        double sy = contentHeight * 0.65 / imageView.getImage().getHeight();

        // E.g. a 1000 x 800 content area and a 500 x 200 image give sx 1.3 and sy 2.6, so scale is
        // 1.3 and the image shows at 650 x 260.
        scale = Math.min(sx, sy);

        imageWidth = imageView.getImage().getWidth() * scale;
        imageHeight = imageView.getImage().getHeight() * scale;

        // Centered in the content area: with zero insets (1000 - 650) / 2 = 175 and (800 - 260) /
        // 2 = 270.
        imageLocationX = insets.getLeft() + (contentWidth - imageWidth) / 2;
        imageLocationY = insets.getTop() + (contentHeight - imageHeight) / 2;
    }

    private Point2D calculateLineEnd(MarkerView view) {
        var point = calculateMarkerLocation(view);

        var x = point.getX();
        var y = point.getY();

        var offsetConstant = getSkinnable().getOffsetInPixels();
        // Length past the image edge is the pane's offsetInPixels times the marker's offset, e.g.
        // 60 x 1.5 = 90 px.
        var pixelOffset = offsetConstant * view.getMarker().getOffset();

        // The end keeps the handle's x for vertical lines and its y for horizontal ones, and lies
        // that far outside the image edge it points to: UP with the image top at 270 ends at y
        // 180.
        switch (view.getMarker().getLineDirection()) {
            case UP -> {
                return new Point2D(x, imageLocationY - pixelOffset);
            }
            case DOWN -> {
                return new Point2D(x, imageLocationY + imageHeight + pixelOffset);
            }
            case LEFT -> {
                return new Point2D(imageLocationX - pixelOffset, y);
            }
            case RIGHT -> {
                return new Point2D(imageLocationX + imageWidth + pixelOffset, y);
            }
        }

        throw new IllegalArgumentException("unknown line direction: " + view.getMarker().getLineDirection());
    }

    /* override methods */

    @Override
    protected void layoutChildren(double contentX, double contentY, double contentWidth, double contentHeight) {
        // Skipped entirely while the image moves; otherwise the base pass sizes the background,
        // then the image and every dot, line and box are placed from freshly computed image
        // bounds, so a resized pane rescales the whole overlay.
        if (timeline != null && timeline.getStatus() == Animation.Status.RUNNING) {
            return;
        }

        super.layoutChildren(contentX, contentY, contentWidth, contentHeight);

        // Nothing but the background is placed until a first context has been shown.
        if (imageView.getImage() != null) {
            // position image
            calculateImageBounds();

            imageView.setFitWidth(imageWidth);
            imageView.setFitHeight(imageHeight);
            imageView.resizeRelocate(imageLocationX, imageLocationY, imageWidth, imageHeight);

            // position name plates and reference lines
            getChildren().stream()
                    .filter(node -> node instanceof MarkerView)
                    .map(node -> (MarkerView) node)
                    .forEach(view -> {
                        // position name plate
                        double pw = view.prefWidth(-1);
                        double ph = view.prefHeight(-1);
                        var point = calculateMarkerLocation(view);
                        var x = point.getX();
                        var y = point.getY();
                        // Centers the dot on its handle point, as createMarker did for its final
                        // position.
                        view.resizeRelocate(x - pw / 2, y - ph / 2, pw, ph);

                        // position reference line
                        var marker = view.getMarker();
                        var line = markerLineMap.get(view);
                        // Line runs from the dot's center to its end beyond the image edge; on
                        // later passes, e.g. after a resize, it follows the new bounds.
                        if (line != null) {
                            line.setStartX(x);
                            line.setStartY(y);
                            var lineEnd = calculateLineEnd(view);
                            line.setEndX(lineEnd.getX());
                            line.setEndY(lineEnd.getY());

                            // Boxes beside LEFT and RIGHT lines overlap the line end by half of
                            // this, 30 px.
                            int offsetConstant = 60;

                            // position text box at the end of the reference line
                            var textBox = markerTextBoxMap.get(view);
                            // Half the stroke width, so box edges line up with the outer edge of
                            // the stroke rather than its center line.
                            final double FIX = line.getStrokeWidth() / 2;
                            var textBoxWidth = textBox.prefWidth(-1);
                            var textBoxHeight = textBox.prefHeight(-1);
                            switch (marker.getLineDirection()) {
                                case UP -> {
                                    if (marker.getTextLocation() == Side.RIGHT) {
                                        // UP with text on the right: the box's left edge is on the
                                        // line and its top at the tip, so it hangs down beside the
                                        // line; any other side mirrors it to the left with
                                        // right-aligned text.
                                        textBox.resizeRelocate(x, line.getEndY() - FIX, textBoxWidth, textBoxHeight);
                                    } else {
                                        textBox.setAlignment(Pos.TOP_RIGHT);
                                        textBox.resizeRelocate(x - textBoxWidth, line.getEndY() - FIX, textBoxWidth, textBoxHeight);
                                        alignText(textBox, TextAlignment.RIGHT);
                                    }
                                }
                                case DOWN -> {
                                    if (marker.getTextLocation() == Side.RIGHT) {
                                        // DOWN: the box's bottom is at the tip, so it stands on
                                        // the line's end and reaches back toward the image.
                                        textBox.resizeRelocate(x, line.getEndY() - textBoxHeight + FIX, textBoxWidth, textBoxHeight);
                                    } else {
                                        textBox.setAlignment(Pos.TOP_RIGHT);
                                        textBox.resizeRelocate(x - textBoxWidth, line.getEndY() - textBoxHeight + FIX, textBoxWidth, textBoxHeight);
                                        alignText(textBox, TextAlignment.RIGHT);
                                    }
                                }
                                // LEFT: the box ends 30 px right of the line end, top level with
                                // the line, text aligned right.
                                case LEFT -> {
                                    textBox.setAlignment(Pos.TOP_RIGHT);
                                    textBox.resizeRelocate(line.getEndX() - textBoxWidth + offsetConstant / 2, y - FIX, textBoxWidth, textBoxHeight);
                                    alignText(textBox, TextAlignment.RIGHT);
                                }
                                case RIGHT -> {
                                    // RIGHT: the box starts 30 px left of the line end, top level
                                    // with the line.
                                    textBox.resizeRelocate(line.getEndX() - offsetConstant / 2, y - FIX, textBoxWidth, textBoxHeight);
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Applies the given alignment to the text in the box. Only Labels change; the
     * link icon wrapper does not.
     */
    private void alignText(VBox textBox, TextAlignment alignment) {
        textBox.getChildren().stream()
                .filter(node -> node instanceof Label)
                .map(node -> (Label) node)
                .forEach(label -> label.setTextAlignment(alignment));
    }

}
