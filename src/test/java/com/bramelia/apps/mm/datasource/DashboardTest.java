/*
 * Exercises the signed-in ServerSession calls behind the dashboard and the athlete record against
 * the seeded MedicalServerStub data. Every test starts from anna(), which logs in through
 * SignInTest.login and selects the first offered institution, so all queries are scoped to that
 * one institution. The helpers flatten a group's player summaries, pick one athlete's summary by
 * patient id, or reduce a template list to a sorted string of seeded ids, so templates saved by
 * tests do not change the comparisons. The last test writes to server state that the other classes
 * share, and it polls the store before a fresh session reads the value back.
 */
package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.datasource.ServerSession.PatientPackage;
import com.bramelia.comps.MedicalConstants.PreferencesType;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonGroup;
import com.bramelia.comps.data.json.JsonPatientSummary;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus.Severity;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard and athlete jobs through ServerSession against the server stand-in's seed data. */
class DashboardTest {

    /**
     * ensureStarted is called by every test class here, so all of them work against one server and
     * its one store; data written by one test stays visible to the others.
     */
    @BeforeAll
    static void server() throws Exception {
        TestServer.ensureStarted();
    }

    /** anna, signed in to FC Stubville. */
    static ServerSession anna() throws Exception {
        ServerSession s = SignInTest.login("anna", "Anna12345");
        // Index 0 depends on the order in which the server returns institutions, and every helper
        // and test that calls anna() depends on this selection.
        s.selectInstitution(s.getAvailableInstitutions()[0]);
        return s;
    }

    /**
     * Each player summary returned for the group is mapped to its inner summary, and the server's
     * order is kept.
     */
    static JsonPatientSummary[] summaries(ServerSession s, JsonGroup g) throws Exception {
        return Arrays.stream(s.getPlayerSummaryForGroup(g)).map(p -> p.summary).toArray(JsonPatientSummary[]::new);
    }

    static JsonPatientSummary of(JsonPatientSummary[] summaries, long patient) {
        // get() throws when no summary has that patient id, so a missing athlete fails the test
        // instead of yielding null.
        return Arrays.stream(summaries).filter(x -> x.patient.id == patient).findFirst().get();
    }

    /** The seeded ids among the templates (ids of templates saved by tests are larger). */
    static String ids(JsonGenericTemplate[] templates) {
        // For example, ids 1074, 100042 and 1071 give "[1071, 1074]", because the filter drops the
        // large id and the sort removes any dependence on server order.
        return Arrays.toString(Arrays.stream(templates).mapToLong(t -> t.id).filter(id -> id < 100_000).sorted().toArray());
    }

    @Test
    void groupSummariesShowWorstCurrentProblems() throws Exception {
        ServerSession s = anna();
        assertTrue(s.isAdministrator());
        JsonGroup[] groups = s.getGroups();
        // The expected array fixes the order that getGroups returns, and groups[0] and groups[1]
        // below rely on that order.
        assertArrayEquals(new String[] {"First Team", "U19"}, Arrays.stream(groups).map(g -> g.name).toArray()); // "Former" is hidden
        JsonPatientSummary[] first = summaries(s, groups[0]);
        assertEquals(4, first.length);
        JsonPatientSummary erik = of(first, 401);
        assertEquals(501, erik.theWorstThingRightNow.id); // Red beats the Orange shoulder
        assertEquals(2, erik.allProblemsEffectingTraining.length);
        // The worst problem's training status is resolved to its template so that its severity is
        // checked, not only its id.
        assertEquals(Severity.Red, s.findTemplateForTrainingStatus(erik.theWorstThingRightNow.trainingStatus).severity);
        assertNull(of(first, 403).theWorstThingRightNow); // his concussion is resolved
        assertEquals(2, summaries(s, groups[1]).length);
    }

    @Test
    void athleteDetailsCarryTheRecord() throws Exception {
        ServerSession s = anna();
        // Date(0) to now spans the whole record, and the five true flags ask for every linked
        // kind, which the counts below check one by one.
        PatientPackage erik = s.getPatientDetails(401, new Date(0), new Date(), true, true, true, true, true);
        assertEquals(401, erik.summary.patient.id);
        assertEquals("Penicillin allergy", erik.summary.patient.importantInformation);
        assertEquals(2, erik.injuries.length);
        assertEquals(0, erik.illnesses.length);
        assertEquals(1, erik.notes.length);
        assertEquals(2, erik.treatments.length);
        assertEquals(3, erik.pain.length);
        // findUser turns the registeredBy id into a user whose toString is the display name.
        assertEquals("Peter Holm", s.findUser(erik.injuries[1].registeredBy).toString());
        assertEquals(406, s.findPatient(406).id); // deleted athletes still resolve
    }

    @Test
    void everythingIsScopedToTheSelectedInstitution() throws Exception {
        ServerSession s = anna();
        // Athlete 407 is outside the selected institution: loading his details throws, while
        // findPatient returns null instead of throwing.
        assertThrows(Exception.class, () -> s.getPatientDetails(407, new Date(0), new Date(), true, true, true, true, true));
        assertNull(s.findPatient(407));
        JsonGroup alpine = new JsonGroup();
        alpine.id = 304;
        // The group is built locally with only an id set, so the refusal comes from the server's
        // institution scoping.
        assertThrows(Exception.class, () -> s.getPlayerSummaryForGroup(alpine));
        assertEquals(4, s.getTrainingStatusTemplates(true).length); // 3 global and FC Stubville's own
        assertEquals("[1071, 1072, 1073, 1074, 1075]", ids(s.getTreatmentTypes(true))); // own deleted one too, not the ski team's
        // With false, the deleted template 1075 is left out.
        assertEquals("[1071, 1072, 1073, 1074]", ids(s.getTreatmentTypes(false)));
    }

    @Test
    void adminSavesTemplateAndPreferencesThatLaterSessionsSee() throws Exception {
        ServerSession s = anna();
        // The template is saved through the institution-scoped call, so the server assigns both a
        // new id and the selected institution.
        JsonTemplateForTreatmentType saved = (JsonTemplateForTreatmentType) s.saveTemplateForMyInstitution(new JsonTemplateForTreatmentType("Stretching"));
        assertNotNull(saved.id);
        assertEquals(100L, saved.institution);
        assertTrue(Arrays.stream(s.getTreatmentTypes(false)).anyMatch(t -> t.id.equals(saved.id)));
        // A seeded institution preference is read first, which shows that loading works before the
        // write below.
        assertEquals("1700000000000", Preferences.getInstanceForInstitution(PreferencesType.IllnessCodeUsage, s).get("1202"));
        // The put is not written at once, so the loop below polls the store's prefs for the key,
        // up to 50 times with 100 ms waits, about five seconds.
        Preferences.getInstanceForInstitution(PreferencesType.HiddenTemplates, s).put("hidden.1066", "true");
        for (int i = 0; i < 50 && TestServer.ensureStarted().store.prefs.values().stream().noneMatch(p -> p.theJson.contains("hidden.1066")); i++)
            Thread.sleep(100); // saved about 200 ms after the change
        // A fresh anna() session has to read the value from the server, which proves it was stored
        // there and not only kept in this session.
        assertEquals("true", Preferences.getInstanceForInstitution(PreferencesType.HiddenTemplates, anna()).get("hidden.1066"));
        // A training-status template without a severity is refused on save.
        assertThrows(Exception.class, () -> s.saveTemplateForMyInstitution(new JsonTemplateForTrainingStatus("No severity")));
    }
}
