/*
 * Exercises BodyView, the clickable body chart, using a front view and a back view built on the FX
 * thread that both bump one shared notification counter. Clicks are synthetic MOUSE_CLICKED events
 * fired straight at the body-part shapes, so no window is needed. getBodyChart merges both views
 * into one XpsBodyChart. The tests check that marks from both sides merge and keep a loaded
 * template and registrations, that load marks parts without notifying, and that a read-only view
 * ignores clicks.
 */
package com.bramelia.apps.mm.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.bramelia.apps.mm.Fx;
import com.bramelia.comps.data.json.JsonSelfReporting.XpsBodyChart;
import com.bramelia.comps.data.json.JsonSelfReporting.XpsBodyPartRegistration;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

import org.junit.jupiter.api.Test;

class BodyViewTest {

    /**
     * Shared by both views' listeners, so one count covers clicks on either side. It is atomic
     * because the FX thread bumps it and the test thread reads it.
     */
    private final AtomicInteger fired = new AtomicInteger();
    private BodyView front;
    private BodyView back;

    /**
     * Replaces both fields with new views, so a second call drops the old views and their
     * listeners. The counter keeps its value and must be reset by the caller.
     */
    private void createViews() throws Exception {
        Fx.run(() -> {
            front = new BodyView();
            back = new BodyView();
            back.setMode(BodyView.Mode.BACK);
            front.addListener(it -> fired.incrementAndGet());
            back.addListener(it -> fired.incrementAndGet());
        });
    }

    private static Node part(BodyView view, String id) {
        // Matches by id among nodes styled body-part, and throws NoSuchElementException if no part
        // has that id.
        return view.lookupAll(".body-part").stream().filter(node -> id.equals(node.getId())).findFirst().orElseThrow();
    }

    private static void click(BodyView view, String id) {
        // One click with only the primary button down, flagged as synthesized and with no pick
        // result.
        Event.fireEvent(part(view, id), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    private static Paint fill(BodyView view, String id) {
        return ((Shape) part(view, id)).getFill();
    }

    /**
     * Builds a chart for the given template with a single registration on partId, to be passed to
     * load.
     */
    private static XpsBodyChart chart(long template, String partId) {
        XpsBodyPartRegistration registration = new XpsBodyPartRegistration();
        registration.partId = partId;
        registration.comment = "from XPS";
        XpsBodyChart chart = new XpsBodyChart();
        chart.template = template;
        chart.registrations = new XpsBodyPartRegistration[] { registration };
        return chart;
    }

    private static Map<String, XpsBodyPartRegistration> byPartId(XpsBodyChart chart) {
        // toMap throws IllegalStateException on a duplicate partId, so every use here also checks
        // that each part appears only once in the chart.
        return Arrays.stream(chart.registrations).collect(Collectors.toMap(r -> r.partId, r -> r));
    }

    @Test
    void marksOnBothViewsMergeIntoOneChart() throws Exception {
        createViews();
        XpsBodyChart loaded = chart(7, "pi1");
        Fx.run(() -> {
            front.load(loaded);
            back.load(loaded);
            // Four clicks fire four times. The two clicks on front-head cancel each other out, so
            // the head is missing from the merged chart below.
            click(front, "front-right-knee");
            click(front, "front-head");
            click(front, "front-head");
            click(back, "back-left-calf");
        });
        assertEquals(4, fired.get());

        // read off the FX thread, as ReportInjuryDialog does
        XpsBodyChart chart = BodyView.getBodyChart(back, front);
        assertEquals(7, chart.template);
        Map<String, XpsBodyPartRegistration> parts = byPartId(chart);
        assertEquals(Set.of("pi1", "front-right-knee", "back-left-calf"), parts.keySet());
        // assertSame shows that the loaded registration object itself is carried into the chart.
        assertSame(loaded.registrations[0], parts.get("pi1"));
        // New marks get the same rgb whichever view they were made in.
        assertEquals(parts.get("front-right-knee").rgb, parts.get("back-left-calf").rgb);
    }

    @Test
    void loadShowsTheSamePartsWithoutFiring() throws Exception {
        createViews();
        Fx.run(() -> {
            click(front, "front-left-shoulder");
            click(back, "back-right-hamstring");
        });
        XpsBodyChart saved = BodyView.getBodyChart(back, front);
        Paint unmarked = Fx.call(() -> fill(front, "front-head"));
        Paint marked = Fx.call(() -> fill(front, "front-left-shoulder"));
        assertNotEquals(unmarked, marked);

        // Fresh views with the counter reset to zero, so any later notification could only come
        // from load.
        fired.set(0);
        createViews();
        Fx.run(() -> {
            front.load(saved);
            back.load(saved);
        });
        assertEquals(0, fired.get());
        assertEquals(marked, Fx.call(() -> fill(front, "front-left-shoulder")));
        assertEquals(marked, Fx.call(() -> fill(back, "back-right-hamstring")));
        // A part that was never clicked keeps the unmarked fill, so load marks only the parts that
        // were saved.
        assertEquals(unmarked, Fx.call(() -> fill(front, "front-right-shoulder")));
        assertEquals(byPartId(saved).keySet(), byPartId(BodyView.getBodyChart(back, front)).keySet());
    }

    @Test
    void readOnlyViewIgnoresClicks() throws Exception {
        createViews();
        Paint before = Fx.call(() -> {
            // Made read-only and clicked within one FX call, so nothing can run between the two
            // steps.
            front.setEditable(false);
            Paint fill = fill(front, "front-chest");
            click(front, "front-chest");
            return fill;
        });
        assertEquals(0, fired.get());
        assertEquals(before, Fx.call(() -> fill(front, "front-chest")));
        // The chart holds no registrations at all, from either view.
        assertEquals(0, BodyView.getBodyChart(back, front).registrations.length);
    }
}
