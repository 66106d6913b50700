/*
 * Draws one side of a body as a fixed set of shapes, one per part id, and paints each shape from
 * the first coloured registration held for that id. build recreates the shapes and the set of
 * drawn ids, and it runs again whenever the mode changes. load swaps in a chart's registrations
 * without notifying anyone, while a click on an editable view runs toggle, which swaps in an
 * edited list, repaints and notifies the listeners. getBodyChart reads the ids, registrations and
 * template of a front and a back view together. The state it reads is always replaced by a whole
 * new object, so a worker thread never sees a half-built value.
 */
package com.bramelia.apps.mm.controls;

import com.bramelia.comps.data.json.JsonSelfReporting.XpsBodyChart;
import com.bramelia.comps.data.json.JsonSelfReporting.XpsBodyPartRegistration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

/**
 * Front or back outline of a body, made of clickable parts. A part's id is the mode plus the part
 * name, e.g. "front-right-knee" or "back-right-calf", so ids stay the same between runs and the two
 * views never share one. Clicking a part of an editable view marks or unmarks it and notifies the
 * listeners. The registrations live apart from the scene graph, so getBodyChart can read them on a
 * worker thread.
 */
public class BodyView extends Pane implements Observable {

    public enum Mode { FRONT, BACK }

    /**
     * The fixed size is also the coordinate space: x is measured from the middle, WIDTH / 2, and
     * the lowest part (the foot, y 278, h 16) ends at 294, inside HEIGHT.
     */
    private static final double WIDTH = 120;
    private static final double HEIGHT = 300;

    /** The colour of a part marked here, as an ARGB int like XpsBodyPartRegistration.rgb. */
    private static final int MARKED_RGB = 0xFFD0312D;
    private static final Color FILL = Color.web("#E6E9ED");
    private static final Color STROKE = Color.web("#8E98A3");

    /**
     * A part's name on the front and on the back (null where that side does not draw it) and its
     * box. A paired part is drawn on both sides, dx away from the middle.
     */
    private record Part(String front, String back, boolean paired, double dx, double y, double w, double h, boolean round) {
    }

    /**
     * Each entry makes one shape, or two when paired. A null name skips the entry on that side, so
     * "groin" exists only on the front and "buttock" only on the back.
     */
    private static final Part[] PARTS = {
            new Part("head", "head", false, 0, 2, 28, 36, true),
            new Part("neck", "neck", false, 0, 38, 12, 10, false),
            new Part("chest", "upper-back", false, 0, 48, 36, 44, false),
            new Part("shoulder", "shoulder", true, 27, 48, 18, 18, true),
            new Part("upper-arm", "upper-arm", true, 29, 67, 12, 38, false),
            new Part("forearm", "forearm", true, 32, 107, 11, 36, false),
            new Part("hand", "hand", true, 34, 145, 12, 18, true),
            new Part("abdomen", "lower-back", false, 0, 94, 34, 34, false),
            new Part("groin", null, false, 0, 130, 36, 22, false),
            new Part(null, "buttock", true, 9.5, 130, 18, 24, false),
            new Part("thigh", "hamstring", true, 9.5, 156, 17, 56, false),
            new Part("knee", "knee", true, 9.5, 214, 16, 16, true),
            new Part("shin", "calf", true, 9.5, 232, 14, 44, false),
            new Part("foot", "heel", true, 9.5, 278, 14, 16, true),
    };

    /** True while load() fills the view. */
    public boolean loading;

    /**
     * Only toggle notifies these listeners; load never does.
     */
    private final List<InvalidationListener> listeners = new ArrayList<>();
    /**
     * Insertion order follows PARTS and becomes the child order, so a later part is drawn over an
     * earlier one where they overlap.
     */
    private final Map<String, Shape> shapes = new LinkedHashMap<>();
    private boolean editable = true;
    private Mode mode = Mode.FRONT;

    // Read by getBodyChart on a worker thread, so they are replaced, never changed in place.
    private volatile Set<String> partIds;
    private volatile List<XpsBodyPartRegistration> registrations = List.of();
    /**
     * 0 counts as "no template" in getBodyChart.
     */
    private volatile long template;

    public BodyView() {
        getStyleClass().add("body-view");
        setMinSize(WIDTH, HEIGHT);
        setPrefSize(WIDTH, HEIGHT);
        setMaxSize(WIDTH, HEIGHT);
        // Building here guarantees that partIds is non-null before load or getBodyChart can run.
        build();
    }

    public void setMode(Mode mode) {
        this.mode = Objects.requireNonNull(mode);
        // The registrations are kept, so after the rebuild only ids carrying the new prefix get
        // coloured.
        build();
    }

    /**
     * The click handler reads this flag on every click, so a change applies to existing shapes
     * without a rebuild.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Shows the chart's registrations without notifying the listeners. Registrations of parts this
     * view does not draw are kept as they are for getBodyChart.
     */
    public void load(XpsBodyChart chart) {
        loading = true;
        try {
            template = chart.template;
            // A null array becomes an empty list, and null entries are dropped. toList returns an
            // unmodifiable list that is assigned whole.
            registrations = chart.registrations == null ? List.of()
                    : Arrays.stream(chart.registrations).filter(Objects::nonNull).toList();
            // Painting happens on the FX thread, whichever thread loads the chart.
            if (Platform.isFxApplicationThread()) {
                paint();
            } else {
                Platform.runLater(this::paint);
            }
        } finally {
            loading = false;
        }
    }

    /**
     * Merges both views into one chart: each view's own parts come from that view, and a
     * registration neither view draws is taken once, unchanged. Only reads data, so it may run on
     * any thread.
     */
    public static XpsBodyChart getBodyChart(BodyView back, BodyView front) {
        // drawn is the union of the ids either view draws.
        Set<String> drawn = new HashSet<>(back.partIds);
        drawn.addAll(front.partIds);
        List<XpsBodyPartRegistration> merged = new ArrayList<>();
        // Front comes first, so its registrations lead the merged array.
        for (BodyView view : List.of(front, back)) {
            Set<String> own = view.partIds;
            for (XpsBodyPartRegistration r : view.registrations) {
                // A registration for a drawn id is kept only from the view that draws it, so the
                // back view's copy of a front id is dropped. An undrawn one is skipped if the very
                // same object is already merged, e.g. when both views loaded one chart; equal but
                // distinct objects are both kept.
                if (drawn.contains(r.partId) ? own.contains(r.partId) : merged.stream().noneMatch(m -> m == r)) {
                    merged.add(r);
                }
            }
        }
        XpsBodyChart chart = new XpsBodyChart();
        // The front view's template wins unless it is 0.
        chart.template = front.template != 0 ? front.template : back.template;
        chart.registrations = merged.toArray(new XpsBodyPartRegistration[0]);
        return chart;
    }

    @Override
    public void addListener(InvalidationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        listeners.remove(listener);
    }

    private void build() {
        shapes.clear();
        // Gives "front-" or "back-", so ids of the two modes never collide.
        String prefix = mode.name().toLowerCase(Locale.ROOT) + "-";
        for (Part part : PARTS) {
            String name = mode == Mode.FRONT ? part.front() : part.back();
            if (name == null) {
                continue;
            }
            if (part.paired()) {
                // Seen from the front, the patient's right side is on the viewer's left.
                double right = mode == Mode.FRONT ? -part.dx() : part.dx();
                addPart(prefix + "right-" + name, part, right);
                addPart(prefix + "left-" + name, part, -right);
            } else {
                addPart(prefix + name, part, 0);
            }
        }
        // Replaces every child, dropping the shapes of the previous mode.
        getChildren().setAll(shapes.values());
        // A fresh set, never changed afterwards, so a worker thread reads either the old ids or
        // the new ones.
        partIds = new HashSet<>(shapes.keySet());
        // Colours the new shapes from registrations that were loaded before the rebuild.
        paint();
    }

    private void addPart(String id, Part part, double dx) {
        // Left edge of the box. Example: back right knee, dx 9.5, w 16, gives 60 + 9.5 - 8 = 61.5.
        double x = WIDTH / 2 + dx - part.w() / 2;
        Shape shape;
        if (part.round()) {
            // Ellipse takes a centre and radii, so the box is converted. For the head, x 46 gives
            // centre (60, 20) and radii 14 and 18.
            shape = new Ellipse(x + part.w() / 2, part.y() + part.h() / 2, part.w() / 2, part.h() / 2);
        } else {
            Rectangle rectangle = new Rectangle(x, part.y(), part.w(), part.h());
            rectangle.setArcWidth(8);
            rectangle.setArcHeight(8);
            shape = rectangle;
        }
        shape.setId(id);
        shape.getStyleClass().add("body-part");
        shape.setStroke(STROKE);
        shape.setOnMouseClicked(evt -> {
            if (editable) {
                toggle(id);
            }
        });
        shapes.put(id, shape);
    }

    /**
     * Unmarks a marked part by dropping its registrations, or marks it with a new registration that
     * keeps the description and comment of an uncoloured one.
     */
    private void toggle(String id) {
        // Marked means the part has a coloured registration. A registration whose rgb is null, 0
        // or the background colour leaves the part unmarked.
        boolean marked = colorOf(id) != null;
        XpsBodyPartRegistration old = null;
        List<XpsBodyPartRegistration> next = new ArrayList<>();
        // Every registration for this id is removed; only the first is remembered as old.
        for (XpsBodyPartRegistration r : registrations) {
            if (!id.equals(r.partId)) {
                next.add(r);
            } else if (old == null) {
                old = r;
            }
        }
        // When the part was marked, nothing is added, so it goes back to FILL. Otherwise exactly
        // one registration for the id remains afterwards.
        if (!marked) {
            XpsBodyPartRegistration mark = new XpsBodyPartRegistration();
            mark.partId = id;
            mark.rgb = MARKED_RGB;
            if (old != null) {
                mark.description = old.description;
                mark.comment = old.comment;
            }
            next.add(mark);
        }
        // Immutable and assigned whole, as getBodyChart may read it from another thread.
        registrations = List.copyOf(next);
        paint();
        // Iterates over a copy, so a listener can add or remove listeners during the notification
        // without a ConcurrentModificationException.
        for (InvalidationListener listener : new ArrayList<>(listeners)) {
            listener.invalidated(this);
        }
    }

    private void paint() {
        // Every shape is repainted, so a part that lost its colour returns to FILL.
        shapes.forEach((id, shape) -> {
            Color color = colorOf(id);
            shape.setFill(color == null ? FILL : color);
        });
    }

    /**
     * The colour of the part's first coloured registration, or null. As in fixColor, 0 and the old
     * background #F5F6F8 mean no colour. The alpha byte is ignored, as java.awt.Color(int) does.
     */
    private Color colorOf(String id) {
        for (XpsBodyPartRegistration r : registrations) {
            // The null check comes first because the comparison with 0 unboxes rgb.
            if (id.equals(r.partId) && r.rgb != null && r.rgb != 0 && (r.rgb & 0xFFFFFF) != 0xF5F6F8) {
                // The masks keep one byte each even though >> sign-extends. Example: 0x80102030
                // gives red 0x10, green 0x20 and blue 0x30, and the 0x80 alpha is dropped.
                return Color.rgb(r.rgb >> 16 & 0xFF, r.rgb >> 8 & 0xFF, r.rgb & 0xFF);
            }
        }
        return null;
    }
}
