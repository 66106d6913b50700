/*
 * Drives the JavaFX MainPane as a user would, running actions on the FX thread through Fx.run and
 * waiting for results with FxInput.waitUntil. Each test first saves or loads records through
 * ServerSession, then shows a signed-in pane built by LogAndPainChartTest.showSignedIn, which
 * closeWindow closes after each test. One test swaps the stub's SrSaveProblem handler and
 * re-registers the record handlers in finally, because the stub is shared by every test in the
 * JVM.
 */
package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.model.Treatment;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTreatment;
import com.bramelia.comps.data.servermsg.SrSaveProblem;

import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubserver.Fail;
import stubserver.MedicalServerStub;
import stubserver.RecordHandlers;

/** The injury and illness views and the treatment form, in a shown MainPane against the server stand-in. */
class ProblemDialogsTest {

    static MedicalServerStub stub;
    /**
     * Set by each test and closed after it, so no window carries into the next test.
     */
    MainPane mainPane;

    @BeforeAll
    static void server() throws Exception {
        stub = TestServer.ensureStarted();
    }

    @AfterEach
    void closeWindow() throws Exception {
        LogAndPainChartTest.close(mainPane);
    }

    /** Waits for an error dialog as the top dialog. */
    void errorOnTop() throws Exception {
        // Polls until the topmost child of the dialog pane holds an error dialog. An error shown
        // beneath another dialog does not count.
        FxInput.waitUntil(() -> {
            List<Node> layers = mainPane.getDialogPane().getChildren();
            return !layers.isEmpty() && layers.get(layers.size() - 1).lookup(".error-dialog") != null;
        });
    }

    @Test
    void aLookupThatFailsWhileAViewLoadsIsShownAboveTheView() throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonProblem injury = s.findProblem(501); // Erik's sprained ankle
        JsonProblem illness = s.findProblem(502); // Jonas's throat infection
        // Changed only in the client's copy, so the server keeps the valid values while the view's
        // template lookup fails.
        injury.injuryType = 9999L; // a template the client cannot find
        illness.illnessClassification = 9999L;
        mainPane = LogAndPainChartTest.showSignedIn(s);

        // Each problem is opened in turn. Hiding every dialog after the error lets the second run
        // start from an empty dialog pane.
        for (JsonProblem problem : new JsonProblem[] {injury, illness}) {
            Fx.run(() -> mainPane.openProblem(problem));
            errorOnTop();
            Fx.run(() -> mainPane.getDialogPane().hideAllDialogs());
        }
    }

    @Test
    void aResolveTheServerRefusesIsShown() throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonProblem injury = PatientRecordTest.injury(s, s.findPatient(404), null, "Resolve refused");
        mainPane = LogAndPainChartTest.showSignedIn(s);
        Fx.run(() -> mainPane.openProblem(injury));
        // The failing handler is installed only after the view has loaded, so just the resolve's
        // save is refused.
        FxInput.waitUntil(() -> mainPane.lookup(".view-injury-dialog") != null);

        // Every SrSaveProblem request now throws a user failure, so the resolve below cannot be
        // saved.
        stub.handlers.on(SrSaveProblem.class, (req, call) -> {
            throw Fail.user("Not saved");
        });
        try {
            LogAndPainChartTest.click(mainPane, ".view-injury-dialog", "RESOLVE INJURY");
            LogAndPainChartTest.click(mainPane, ".dialog-base", "YES"); // the return date is a week ahead
            errorOnTop();
        } finally {
            // In finally, so later tests can save problems again even if a click or the wait
            // fails.
            RecordHandlers.register(stub.handlers);
        }
    }

    @Test
    void anEditedTreatmentOfAResolvedInjuryKeepsItsLink() throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonPatient oskar = s.findPatient(404);
        JsonProblem injury = PatientRecordTest.injury(s, oskar, null, "Resolved, then treated");
        injury.problemTemplate = 1102L; // no open injury of his has this diagnosis
        // updateProblem stores the changed diagnosis, then setResolved resolves the problem. The
        // reply is kept so the treatment links to the resolved version.
        injury = s.setResolved(s.updateProblem(injury), true);
        JsonTreatment t = s.saveTreatment(oskar, null, PatientRecordTest.TODAY, injury, s.findTemplateForTreatmentType(1073), "Massage");
        mainPane = LogAndPainChartTest.showSignedIn(s);

        // The form opens with an existing Treatment, so DONE saves an edit of t rather than a new
        // treatment.
        Fx.run(() -> mainPane.reportTreatmentForPatient(null, new Treatment(t, s)));
        // allMatch is true on an empty list, hence the isEmpty check: the wait ends only once the
        // boxes exist and all have values.
        FxInput.waitUntil(() -> mainPane.lookupAll(".report-treatment-dialog .combo-box").stream()
                .allMatch(box -> ((ComboBox<?>) box).getValue() != null) && !mainPane.lookupAll(".report-treatment-dialog .combo-box").isEmpty());
        LogAndPainChartTest.click(mainPane, ".report-treatment-dialog", "DONE");

        FxInput.waitUntil(() -> mainPane.lookup(".notify-staff-dialog") != null); // saved
        // The second flag asks for treatments, and t must still hang off the resolved injury.
        assertTrue(Arrays.stream(s.getStuffLinkedToProblem(injury, false, true, false, false).treatments).anyMatch(x -> x.id.equals(t.id)));
    }
}
