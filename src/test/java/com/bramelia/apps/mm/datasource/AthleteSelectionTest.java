/*
 * Covers the athletes view of a signed-in MainPane against the test server. It picks athletes in
 * the selection list by patient id, then reads the header's name label and the detail tables to
 * see what is shown. Some tests hook handlers on the server to hold or fail requests, and restore
 * them with DataHandlers.register in a finally block so that later tests meet the normal handlers.
 * The static helpers are also used from other tests, and each test closes its pane with
 * LogAndPainChartTest.close.
 */
package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.model.Entry;
import com.bramelia.apps.mm.model.PlayerSummary;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;
import com.bramelia.comps.data.servermsg.SrGetRealUser;
import com.bramelia.comps.data.servermsg.SrGetTemplates;
import com.bramelia.comps.util.JsonUtils;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

import stubserver.DataHandlers;
import stubserver.Handlers;
import stubserver.MedicalServerStub;

/** The athletes view of a shown MainPane against the server stand-in: the athlete picked in its list stays on screen through refreshes; photos load from their own address. */
class AthleteSelectionTest {

    /** Shows the athletes view signed in with the session, with the first athlete loaded; returns its list. */
    @SuppressWarnings("unchecked")
    static ListView<PlayerSummary> showAthletes(MainPane mainPane) throws Exception {
        // The header's name label may not exist right after the switch, so the test waits for it
        // before waiting on its text.
        Fx.run(() -> mainPane.setView(MainPane.View.ATHLETES));
        FxInput.waitUntil(() -> mainPane.lookup(".athlete-header-view .name-label") != null);
        FxInput.waitUntil(() -> "Erik Larsen".equals(name(mainPane).getText())); // the first athlete, selected by default
        return Fx.call(() -> (ListView<PlayerSummary>) mainPane.lookup(".athlete-selection-view .list-view"));
    }

    static Label name(MainPane mainPane) {
        return (Label) mainPane.lookup(".athlete-header-view .name-label");
    }

    static void select(ListView<PlayerSummary> list, long patient) throws Exception {
        // Matches by patient id because refreshes replace the PlayerSummary objects. Throws
        // NoSuchElementException if no listed athlete has that id.
        Fx.run(() -> list.getSelectionModel().select(list.getItems().stream().filter(p -> p.getPatient().id == patient).findFirst().get()));
    }

    @Test
    void athletePickedInTheListStaysShownThroughOverlappingRefreshes() throws Exception {
        TestServer.ensureStarted();
        ServerSession s = DashboardTest.anna();
        MainPane mainPane = LogAndPainChartTest.showSignedIn(s);
        ListView<PlayerSummary> list = showAthletes(mainPane);
        Label name = Fx.call(() -> name(mainPane));
        select(list, 404);
        FxInput.waitUntil(() -> "Oskar Dahl".equals(name.getText()));

        PlayerSummary before = Fx.call(() -> list.getSelectionModel().getSelectedItem());
        // Two refreshes back to back, so their replies overlap and each may queue a selection.
        Fx.run(() -> { // a save and the websocket event it causes
            mainPane.refreshPatient(before.getPatient());
            mainPane.refreshPatient(before.getPatient());
        });
        // Waits until the summaries have been rebuilt as new objects, which shows a refresh has
        // landed.
        FxInput.waitUntil(() -> mainPane.getPlayerSummaries().stream().noneMatch(p -> p == before));
        Thread.sleep(1000); // both replies and the selections they queue
        Fx.settle();
        // The selection is still the same patient by id, even though the selected object is new.
        assertEquals(404L, Fx.call(() -> list.getSelectionModel().getSelectedItem().getPatient().id));
        assertEquals(404L, Fx.call(() -> mainPane.getSelectedPatient().id));
        assertEquals("Oskar Dahl", Fx.call(name::getText));
        LogAndPainChartTest.close(mainPane);
    }

    /** The texts of the entries in the overview's and history's tables (on the FX thread). */
    static String entries(MainPane mainPane) {
        // Takes the items of every table under the detail view, so the overview's and the
        // history's entries end up in one string.
        return mainPane.lookupAll(".athlete-detail-view .table-view").stream()
                .flatMap(t -> ((TableView<?>) t).getItems().stream()).map(e -> ((Entry) e).getText()).toList().toString();
    }

    @Test
    void recordStillLoadingForTheAthleteLeftNeverReachesTheNextOnesTables() throws Exception {
        MedicalServerStub stub = TestServer.ensureStarted();
        ServerSession demo = SignInTest.login("whatever", "willwork"); // a user anna's session has not looked up yet
        // Selects institution 100 by id. get throws if the session is not offered that
        // institution.
        demo.selectInstitution(Arrays.stream(demo.getAvailableInstitutions()).filter(i -> i.id == 100).findFirst().get());
        demo.addNoteToPatient(demo.findPatient(402), "Jonas: loader test");
        demo.addNoteToPatient(demo.findPatient(404), "Oskar: loader test");
        MainPane mainPane = LogAndPainChartTest.showSignedIn(DashboardTest.anna());
        ListView<PlayerSummary> list = showAthletes(mainPane);

        // Each loader looks up the note's author while it fills its lists. Jonas's lookups are held
        // until Oskar's loaders are waiting too, and Oskar's until Jonas's have finished.
        AtomicInteger phase = new AtomicInteger(1), released = new AtomicInteger(), waiting = new AtomicInteger();
        stub.handlers.on(SrGetRealUser.class, (req, call) -> {
            // The phase is read when a request arrives, so requests for the first athlete belong
            // to phase 1 and those for the second to phase 2.
            int mine = phase.get();
            if (req.id == 15)
                waiting.addAndGet(mine == 1 ? 1 : 100);
            while (req.id == 15 && released.get() < mine)
                call.store.wait(100); // lets the other requests in
            // Other user ids pass straight through. The reply gets a copy of the stored user.
            call.reply.realUser = JsonUtils.jsonCopy(call.store.users.get(req.id).realUser);
        });
        try {
            select(list, 402);
            FxInput.waitUntil(() -> waiting.get() == 2); // the overview's and the history's loader
            phase.set(2);
            select(list, 404);
            FxInput.waitUntil(() -> waiting.get() == 202);
            // The first athlete's loaders are released while the second's are still held, so they
            // finish after the selection has already moved on.
            released.set(1);
            Thread.sleep(1000); // Jonas's loaders finish
            released.set(2);
            FxInput.waitUntil(() -> entries(mainPane).contains("Oskar: loader test"));
        } finally {
            // Puts the normal handlers back even if a wait timed out.
            DataHandlers.register(stub.handlers);
        }
        Fx.settle();
        String entries = Fx.call(() -> entries(mainPane));
        // Nothing from the first athlete's note may reach the tables after the switch.
        assertTrue(!entries.contains("Jonas"), entries);
        LogAndPainChartTest.close(mainPane);
    }

    @Test
    void tooltipOfLongImportantInformationStaysWithItsAthlete() throws Exception {
        TestServer.ensureStarted();
        ServerSession s = DashboardTest.anna();
        String text = "Severe peanut allergy: carries an adrenaline pen, and the coach is told before every trip abroad";
        s.updateImportantInformation(s.findPatient(402), text);
        MainPane mainPane = LogAndPainChartTest.showSignedIn(s);
        ListView<PlayerSummary> list = showAthletes(mainPane);
        // The label is found by the text it shows for the athlete loaded first, then read again as
        // the selection moves.
        Label info = Fx.call(() -> (Label) mainPane.lookupAll(".athlete-header-view .field-value-label").stream()
                .filter(l -> "Penicillin allergy".equals(((Labeled) l).getText())).findFirst().get());

        select(list, 402);
        // The long text must come with a tooltip, so the wait needs both the text and the tooltip.
        FxInput.waitUntil(() -> text.equals(info.getText()) && info.getTooltip() != null);
        select(list, 401);
        FxInput.waitUntil(() -> "Penicillin allergy".equals(info.getText()));
        // The tooltip must leave with its text rather than stay behind for the next athlete.
        assertNull(Fx.call(info::getTooltip));
        LogAndPainChartTest.close(mainPane);
    }

    @Test
    void statusThatCannotBeLoadedIsNotShownAsAvailable() throws Exception {
        MedicalServerStub stub = TestServer.ensureStarted();
        ServerSession s = DashboardTest.anna();
        MainPane mainPane = LogAndPainChartTest.showSignedIn(s);
        ListView<PlayerSummary> list = showAthletes(mainPane);

        // A status added on the server after sign-in, so the session has to ask for it, and the
        // server cannot give its templates right now.
        JsonTemplateForTrainingStatus isolated = new JsonTemplateForTrainingStatus("Isolated", JsonTemplateForTrainingStatus.Severity.Red);
        // Set by hand before the template goes into the store. 100 is the institution the session
        // works in.
        isolated.id = 1099L;
        isolated.institution = 100L;
        // The store is shared with the server's handler threads, so it is changed under its lock.
        synchronized (stub.store) {
            stub.store.templates.put(isolated);
        }
        JsonProblem ill = null;
        try {
            // From here on every template request fails, so the session cannot load the new
            // status.
            stub.handlers.on(SrGetTemplates.class, Handlers.Access.INSTITUTION, (req, call) -> {
                throw new IllegalStateException("Templates are not available");
            });
            ill = s.saveIllness(s.findPatient(402), null, LocalDate.now(), "Status test", null, isolated,
                    s.findTemplateForIllness(1202), s.findTemplateForIllnessClassification(1031), null);
            select(list, 402);
            Node overall = Fx.call(() -> mainPane.lookup(".athlete-training-status-view .status-label"));
            // Waits for the label to leave the previous athlete's text, then gives pending updates
            // time to arrive.
            FxInput.waitUntil(() -> !"Unavailable".equals(((Labeled) overall).getText())); // Erik's
            Thread.sleep(500);
            Fx.settle();
            List<String> shown = Fx.call(() -> Stream.concat(mainPane.lookupAll(".athlete-header-view .status-label").stream(),
                    mainPane.lookupAll(".athlete-training-status-view .status-label").stream()).map(l -> ((Labeled) l).getText()).toList());
            assertEquals(List.of("", "", "", ""), shown); // the header's and the three statuses: no Available, nothing of Erik's
        } finally {
            DataHandlers.register(stub.handlers);
            // Cleanup restores the handlers, deletes the saved illness if there was one, drops the
            // template and closes the pane, even when an assertion failed.
            if (ill != null)
                s.deleteProblem(ill);
            synchronized (stub.store) {
                stub.store.templates.rows.remove(1099L);
            }
            LogAndPainChartTest.close(mainPane);
        }
    }

    @Test
    void athletePhotoKeepsItsSecureAddress() {
        JsonPatient erik = new JsonPatient();
        erik.profileImageThumbUrl = "https://www4.teamsite.example/avatars/erik.png";
        // The session id is read from this property and cleared afterwards, so other tests never
        // see it.
        System.setProperty("xpssessionid", "s1");
        try {
            // With true, the address keeps its https scheme and gets the session id as a query
            // parameter.
            assertEquals("https://www4.teamsite.example/avatars/erik.png?sessionId=s1", erik.getProfileImageUrl(true));
        } finally {
            System.clearProperty("xpssessionid");
        }
    }
}
