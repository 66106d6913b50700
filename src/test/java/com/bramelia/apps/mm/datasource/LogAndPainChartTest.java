/*
 * Tests the event log view and the injury pain chart in a really shown MainPane, driving them
 * through CSS lookups and simulated clicks while MedicalServerStub answers. The static helpers are
 * also used by the other test classes: showSignedIn sets the user, the session and the dashboard
 * view as sign-in would and returns once athletes have loaded, close hides the window, and choose
 * and item pick entries from any showing ContextMenu. Some tests swap a request handler on
 * stub.handlers to hold back or fail replies, and they always restore the normal handlers in a
 * finally block so later tests get the seeded behaviour. Each pain test creates its own injury, so
 * its pain points are counted alone.
 */
package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.controls.PainChart;
import com.bramelia.apps.mm.dialogs.DialogBase;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.comps.data.json.JsonPain;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.servermsg.SrGetEventLog;
import com.bramelia.comps.data.servermsg.SrGetXpsTrainers;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubserver.ChatHandlers;
import stubserver.EventLogHandlers;
import stubserver.Fail;
import stubserver.MedicalServerStub;

/** The event log's row action and unread dot, and the pain chart of the injury edit form and view, in a shown MainPane against the server stand-in. */
class LogAndPainChartTest {

    /**
     * Shared by all tests: they read stub.store directly to check what the client sent, and they
     * replace handlers for a while.
     */
    static MedicalServerStub stub;
    MainPane mainPane;

    @BeforeAll
    static void server() throws Exception {
        stub = TestServer.ensureStarted();
    }

    /** Shows a MainPane signed in with the session, as LoginView leaves it, and waits for its first group's athletes. */
    static MainPane showSignedIn(ServerSession s) throws Exception {
        MainPane mainPane = Fx.call(MainPane::new);
        Fx.show(mainPane);
        Fx.run(() -> {
            // The user is set, then the session, then the dashboard view; the wait below expects
            // this to load the first group's summaries.
            mainPane.setUser(s.getMe());
            mainPane.setServerSession(s);
            mainPane.setView(MainPane.View.DASHBOARD);
        });
        // Returning only after summaries have arrived lets callers look up athletes and dialogs
        // without racing the first load.
        FxInput.waitUntil(() -> !mainPane.getPlayerSummaries().isEmpty());
        return mainPane;
    }

    static void close(MainPane mainPane) throws Exception {
        // This is the teardown for every test here and in FooterTest, so the pane must already be
        // in a window.
        Fx.run(() -> mainPane.getScene().getWindow().hide());
    }

    @AfterEach
    void closeWindow() throws Exception {
        close(mainPane);
    }

    /** Picks the item of the open context menu, as a click on it does. */
    static void choose(String text) throws Exception {
        FxInput.waitUntil(() -> item(text) != null);
        Fx.run(() -> {
            MenuItem item = item(text);
            // The menu's popup is hidden before fire, as a real click would do, so it is not left
            // open over the next step.
            item.getParentPopup().hide();
            item.fire();
        });
    }

    static MenuItem item(String text) {
        // All open windows are searched, so the menu is found whichever node opened it; the result
        // is null while no showing menu has the item, and choose waits on that.
        return Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> text.equals(i.getText())).findFirst().orElse(null);
    }

    /** Shows the event log and waits for its rows. */
    Node showLog(ServerSession s) throws Exception {
        mainPane = showSignedIn(s);
        Fx.run(() -> mainPane.setView(MainPane.View.LOG));
        // The log node is looked up once, and later lookups run inside it so rows of other views
        // are not counted.
        Node log = Fx.call(() -> mainPane.lookup(".log"));
        FxInput.waitUntil(() -> !log.lookupAll(".athlete-cell").isEmpty());
        return log;
    }

    /** Sets the log's athlete filter to the patient, or its type filter. */
    @SuppressWarnings("unchecked")
    static void filter(Node log, long patient, SrGetEventLog.EventLogType type) throws Exception {
        Fx.run(() -> {
            // This relies on the order of the header's combo boxes: the first filters by athlete
            // and the second by event type.
            List<Node> boxes = List.copyOf(log.lookupAll(".log-header-view .combo-box"));
            ComboBox<PlayerSummary> athlete = (ComboBox<PlayerSummary>) boxes.get(0);
            // get() fails when the patient is not among the athlete filter's items.
            athlete.setValue(athlete.getItems().stream().filter(p -> p.getPatient().id == patient).findFirst().get());
            // A null type leaves the type filter as it is.
            if (type != null)
                ((ComboBox<SrGetEventLog.EventLogType>) boxes.get(1)).setValue(type);
        });
    }

    static long visibleDots(Node log) {
        // Only visible dots are counted, since the dots of read rows can stay in the scene graph
        // hidden.
        return log.lookupAll(".dot").stream().filter(Node::isVisible).count();
    }

    /** Adds a point through the chart's popup: OK at pain level 0, today. */
    static void addPoint(PainChart chart) throws Exception {
        // The wait holds until the add button has a width, that is until it is laid out, so the
        // click lands on it.
        FxInput.waitUntil(() -> chart.lookup(".add").getLayoutBounds().getWidth() > 0);
        FxInput.click(Fx.call(() -> chart.lookup(".add")));
        // The pain popup is a window of its own, so it is looked for among all windows and not
        // inside the chart.
        FxInput.waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Popup && w.isShowing()));
        // The ".green" button inside ".pain-popup" is the choice the method's comment calls OK at
        // level 0.
        FxInput.click(Fx.call(() -> Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing()).findFirst().get()
                .getScene().getRoot().lookup(".pain-popup .green")));
    }

    /** Clicks the button of the dialog with this text, once it is laid out. */
    static void click(MainPane mainPane, String dialog, String text) throws Exception {
        // The lookup runs again on every call, so the wait sees buttons added after the dialog
        // opens; labels must match exactly.
        Callable<Node> button = () -> mainPane.lookupAll(dialog + " .button").stream()
                .filter(b -> text.equals(((Labeled) b).getText())).findFirst().orElse(null);
        FxInput.waitUntil(() -> button.call() != null && button.call().getLayoutBounds().getWidth() > 0);
        FxInput.click(Fx.call(button));
    }

    /** Right-clicks the chart's point of this pain level and picks Delete Entry. */
    static void deletePoint(PainChart chart, int level) throws Exception {
        // The first point of the first series whose y value equals the level is taken, and its
        // node receives the menu event.
        Node point = Fx.call(() -> chart.getChart().getData().get(0).getData().stream().filter(d -> d.getYValue().intValue() == level).findFirst().get().getNode());
        // A synthetic CONTEXT_MENU_REQUESTED event at 0,0 opens the point's menu without a real
        // right-click.
        Fx.run(() -> point.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null)));
        choose("Delete Entry");
    }

    @Test
    void rowActionMarksSelfReportReadAndItsDotGoesAway() throws Exception {
        WebSocketEventsTest.postForm(6403, 5100, "4/5"); // Lukas's only self-report: no other test reads it
        Node log = showLog(DashboardTest.anna());
        // With the filter on athlete 403 only his rows remain, so the one visible dot belongs to
        // the self-report posted above.
        filter(log, 403, null);
        FxInput.waitUntil(() -> log.lookupAll(".athlete-cell").stream().allMatch(c -> ((Labeled) c).getText().equals("Lukas Nilsson"))
                && visibleDots(log) == 1);

        // The visible dot's grandparent is taken as the row's cell, and its grid row index finds
        // the actions cell of the same row.
        Node cell = Fx.call(() -> log.lookupAll(".dot").stream().filter(Node::isVisible).findFirst().get().getParent().getParent());
        Node more = Fx.call(() -> log.lookupAll(".actions-table-cell").stream()
                .filter(c -> GridPane.getRowIndex(c).equals(GridPane.getRowIndex(cell))).findFirst().get().lookup(".more"));
        FxInput.click(more);
        choose("Mark as read");
        FxInput.waitUntil(() -> log.lookupAll(".dot").stream().noneMatch(Node::isVisible));
        // The store on the server must show the read flag as well, not only the hidden dot.
        assertTrue(stub.store.selfReportings.all().filter(sr -> sr.patient == 403).allMatch(JsonSelfReporting::isRead));
    }

    @Test
    void selfReportMarkedReadElsewhereLosesItsDotLive() throws Exception {
        WebSocketEventsTest.postForm(6404, 5100, "3/5"); // Oskar's only self-report: no other test reads it
        ServerSession s = DashboardTest.anna();
        Node log = showLog(s);
        filter(log, 404, SrGetEventLog.EventLogType.SelfReporting);
        // With both the athlete filter and the type filter set there is exactly one row.
        FxInput.waitUntil(() -> log.lookupAll(".athlete-cell").size() == 1 && visibleDots(log) == 1);
        JsonSelfReporting sr = stub.store.selfReportings.all().filter(x -> x.patient == 404).findFirst().get();
        // The read flag is set through a second session, so the first session's dot can only go
        // away through an update from the server.
        DashboardTest.anna().setRead(s.findSelfReporting(sr.id), true); // another session of hers
        FxInput.waitUntil(() -> visibleDots(log) == 0);
    }

    @Test
    void clearFiltersShowsTheFirstPageOfAllEntriesWhenTheFilteredReplyComesLast() throws Exception {
        ServerSession s = DashboardTest.anna();
        Node log = showLog(s);
        filter(log, 401, SrGetEventLog.EventLogType.Notes);
        FxInput.waitUntil(() -> log.lookupAll(".athlete-cell").size() == 1);
        // The unfiltered first page of 15 is fetched directly, to compare with what the view shows
        // once the filters are cleared.
        ServerSession.EventLogReply all = s.getEventLog(s.getGroups()[0], null, null, null, 15, false);

        // CLEAR FILTERS loads twice: without the athlete (still Notes), then without both. The
        // first load's reply is held back until the second is answered.
        AtomicInteger answered = new AtomicInteger();
        // While no reply has been counted, a request with a type filter keeps waiting in 100 ms
        // steps, so the unfiltered request is answered first; the filtered one then sleeps 300 ms
        // after its handling before it is counted.
        stub.handlers.on(SrGetEventLog.class, (req, call) -> {
            while (req.filteredType != null && answered.get() == 0)
                call.store.wait(100); // lets the other request in
            EventLogHandlers.getEventLog(req, call);
            if (req.filteredType != null)
                Thread.sleep(300);
            answered.incrementAndGet();
        });
        try {
            FxInput.click(Fx.call(() -> log.lookup(".log-header-view .light-button")));
            FxInput.waitUntil(() -> answered.get() == 2);
            // The extra 300 ms gives the late filtered reply time to reach the view, which must
            // not let it replace the unfiltered page.
            Thread.sleep(300);
        } finally {
            // The normal event-log handler is put back even if the wait fails.
            EventLogHandlers.register(stub.handlers);
        }
        Fx.settle();
        // The view must show the unfiltered page: the same number of rows, and the next-page
        // button disabled exactly when there is no next page.
        assertEquals(all.events.length, Fx.call(() -> log.lookupAll(".athlete-cell").size()));
        assertEquals(all.nextPageId == null, Fx.call(() -> log.lookup(".button-bar .button").isDisabled()));
    }

    @Test
    void painsDeletedInTheEditFormLeaveTheServerWithOnlyTheKeptOneWhenSaved() throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonPatient emil = s.findPatient(405);
        JsonProblem injury = PatientRecordTest.injury(s, emil, null, "Pain chart test");
        // The earlier pain at level 3 is the one that should survive; the level 7 one is deleted
        // in the form.
        JsonPain kept = s.savePain(injury, null, ZonedDateTime.now().minusDays(1), 3);
        s.savePain(injury, null, ZonedDateTime.now(), 7);
        mainPane = showSignedIn(s);

        Fx.run(() -> mainPane.editProblem(emil, injury));
        FxInput.waitUntil(() -> mainPane.lookup(".report-injury-dialog .pain-chart .chart-line-symbol") != null);
        PainChart chart = Fx.call(() -> (PainChart) mainPane.lookup(".report-injury-dialog .pain-chart"));
        // A new, unsaved point at level 0 is added, and then it and the saved level 7 point are
        // both deleted before DONE.
        addPoint(chart);
        deletePoint(chart, 0); // unsaved: it just leaves the list
        deletePoint(chart, 7);
        click(mainPane, ".report-injury-dialog", "DONE");

        // The save is not waited for here, so the count is polled.
        FxInput.waitUntil(() -> s.getPain(injury).length == 1);
        assertEquals(kept.id, s.getPain(injury)[0].id);
    }

    @Test
    void painAddedAndDeletedInTheViewBeforeItClosesNeverReachesTheServer() throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonProblem injury = PatientRecordTest.injury(s, s.findPatient(405), null, "View pain test");
        mainPane = showSignedIn(s);

        Fx.run(() -> mainPane.openProblem(injury));
        FxInput.waitUntil(() -> mainPane.lookup(".view-injury-dialog .pain-chart") != null);
        PainChart chart = Fx.call(() -> (PainChart) mainPane.lookup(".view-injury-dialog .pain-chart"));
        addPoint(chart);
        deletePoint(chart, 0);
        FxInput.click(Fx.call(() -> mainPane.lookup(".view-injury-dialog .close")));

        // The notify-staff dialog appearing marks that closing the view has finished saving.
        FxInput.waitUntil(() -> mainPane.lookup(".notify-staff-dialog") != null); // saved
        // No pains at all means the point that was added and then deleted was never sent.
        assertEquals(0, s.getPain(injury).length);
        assertNull(Fx.call(() -> mainPane.lookup(".error-dialog")));
    }

    @Test
    void painsSavedByTheEditFormAreNotSavedAgainWhenTheStillOpenFormIsSavedAgain() throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonPatient emil = s.findPatient(405);
        JsonProblem injury = PatientRecordTest.injury(s, emil, null, "Saved twice");
        mainPane = showSignedIn(s);
        Fx.run(() -> mainPane.editProblem(emil, injury));
        FxInput.waitUntil(() -> mainPane.lookup(".report-injury-dialog") != null);
        DialogBase form = Fx.call(() -> (DialogBase) mainPane.lookup(".report-injury-dialog"));
        PainChart chart = Fx.call(() -> (PainChart) form.lookup(".pain-chart"));

        // Without a staff list no notify dialog closes the form after a save.
        stub.handlers.on(SrGetXpsTrainers.class, (req, call) -> {
            throw Fail.user("No staff list");
        });
        try {
            // Each round adds one new point and saves; two rounds must leave exactly two pains, so
            // the first point is not sent again by the second save.
            for (int save = 0; save < 2; save++) {
                // The form must finish loading before the next point is added.
                FxInput.waitUntil(() -> !form.isLoading());
                addPoint(chart);
                click(mainPane, ".report-injury-dialog", "DONE");
                FxInput.waitUntil(() -> mainPane.lookup(".error-dialog") != null);
                Fx.run(() -> mainPane.getDialogPane().hideDialog());
            }
        } finally {
            // ChatHandlers.register puts back the SrGetXpsTrainers handler replaced above.
            ChatHandlers.register(stub.handlers);
        }
        assertEquals(2, s.getPain(injury).length);
    }
}
