/*
 * Exercises ServerSession's record calls end to end against the stub server that TestServer starts
 * once per JVM, using sessions from DashboardTest.anna. The static helpers build records the way
 * the client's dialogs do: injury and illness save a problem with fixed template ids and dates
 * relative to TODAY, id reads the id of whichever HealthCareEvent subtype a reply holds, and file
 * writes a temporary file to upload. Every test in the JVM shares the stub's data, so each test
 * saves fresh records and checks for its own ids rather than for totals. The exception is the
 * event-log test, which compares one team's log only with itself.
 */
package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.datasource.ServerSession.EventLogReply;
import com.bramelia.apps.mm.datasource.ServerSession.ProblemPackage;
import com.bramelia.apps.mm.model.Attachment;
import com.bramelia.apps.mm.model.Problem;
import com.bramelia.apps.mm.model.Treatment;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonAttachment;
import com.bramelia.comps.data.json.JsonGroup;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPain;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.json.JsonTemplateForActivity;
import com.bramelia.comps.data.json.JsonTreatment;
import com.bramelia.comps.data.servermsg.SrGetEventLog.EventLogType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.MedicalServerStub;

/**
 * The record jobs through ServerSession against the server stand-in: injuries, illnesses,
 * treatments, notes, pain, attachments, deletions and the event log. They write only to athletes
 * 402, 404 and 405, so the seeded expectations of the other tests hold.
 */
class PatientRecordTest {

    /**
     * The same instance TestServer holds; the listener test reads its events registry through it.
     */
    static MedicalServerStub stub;
    /**
     * Read once when the class loads, so every date the helpers derive (two days back, a week
     * ahead) counts from the same day even if a run crosses midnight.
     */
    static final LocalDate TODAY = LocalDate.now();

    @BeforeAll
    static void server() throws Exception {
        stub = TestServer.ensureStarted();
    }

    /** Saves a hamstring injury as the report dialog does (old = the injury being edited, or null). */
    static JsonProblem injury(ServerSession s, JsonPatient p, JsonProblem old, String description) throws Exception {
        // Passing old through turns the save into an edit of that problem under its id. Each
        // template is looked up by id on every call, so a failed lookup throws here, while the
        // arguments are evaluated and before saveInjury runs.
        return s.saveInjury(p, old, TODAY.minusDays(2), description, TODAY.plusDays(7), s.findTemplateForTrainingStatus(1002),
                s.findTemplateForInjury(1104), s.findTemplateForInjuryType(1011), s.findTemplateForInjuryClassification(1021),
                s.findTemplateForActivity(1042), s.findTemplateForInjuryMechanism(1064), null, "Light running");
    }

    /**
     * Same pattern as injury with fewer templates: the first date is one day back, the second
     * three days ahead.
     */
    static JsonProblem illness(ServerSession s, JsonPatient p, JsonProblem old, String description) throws Exception {
        return s.saveIllness(p, old, TODAY.minusDays(1), description, TODAY.plusDays(3), s.findTemplateForTrainingStatus(1003),
                s.findTemplateForIllness(1202), s.findTemplateForIllnessClassification(1031), "Bed rest");
    }

    static long id(HealthCareEvent e) {
        // The subtypes share no id accessor here, so the check goes by instanceof. Anything that
        // is not a problem, note or treatment is cast to JsonSelfReporting, so any other event
        // type throws ClassCastException.
        return e instanceof JsonProblem ? ((JsonProblem) e).id : e instanceof JsonNotes ? ((JsonNotes) e).id
                : e instanceof JsonTreatment ? ((JsonTreatment) e).id : ((JsonSelfReporting) e).id;
    }

    static List<Long> ids(HealthCareEvent[] events) {
        // Keeps order and duplicates, which the paging test needs to spot an event returned twice.
        return Arrays.stream(events).map(PatientRecordTest::id).collect(Collectors.toList());
    }

    static File file(Path dir, String name, String text) throws Exception {
        // Files.writeString writes UTF-8, and Files.readString reads UTF-8, so non-ASCII text
        // survives the upload check byte for byte.
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    @Test
    void injuryIsSavedReloadedAndEditedUnderItsId() throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonPatient emil = s.findPatient(405);
        // A null old makes a new problem with a fresh id. The reply carries fields the call was
        // not given, cachedName and registeredBy, so these checks look at what the server stored
        // rather than at an echo.
        JsonProblem saved = injury(s, emil, null, "Pulled in a sprint");
        assertEquals("S76.3 Hamstring strain", saved.cachedName);
        assertEquals(11L, saved.registeredBy);
        assertEquals("Pulled in a sprint", s.findProblem(saved.id).problemDescription);
        // All five detail flags are on, and the new id must be among athlete 405's injuries.
        assertTrue(Arrays.stream(s.getPatientDetails(405, null, null, true, true, true, true, true).injuries).anyMatch(p -> p.id.equals(saved.id)));

        // Reloading with findProblem and passing that as old makes this an edit: the id and
        // firstSaved stay as they were, and only the description changes.
        JsonProblem edited = injury(s, emil, s.findProblem(saved.id), "Grade 2 strain");
        assertEquals(saved.id, edited.id);
        assertEquals(saved.firstSaved, edited.firstSaved);
        assertEquals("Grade 2 strain", s.findProblem(saved.id).problemDescription);
    }

    /** 2.21: resolving sends the id in nevv, the report dialog's edit only in old, a status update the same object as both. */
    @Test
    void savedProblemFollowsTheMergeRules() throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonPatient jonas = s.findPatient(402);
        JsonProblem ill = illness(s, jonas, null, "Fever");
        // The reply is the stored problem under the same id with resolvedOn filled.
        JsonProblem resolved = s.setResolved(ill, true);
        assertEquals(ill.id, resolved.id);
        assertNotNull(resolved.resolvedOn);

        // Passing the resolved illness as old edits it rather than creating a second illness.
        JsonProblem edited = illness(s, jonas, resolved, "Fever gone");
        assertEquals(resolved.resolvedOn, edited.resolvedOn); // the edit's nevv has no resolved date: the stored one stays

        // The whole object goes back through updateProblem. Fields left untouched come back as
        // they were: the description from the edit and resolvedOn from resolving.
        edited.trainingStatus = 1001L;
        JsonProblem updated = s.updateProblem(edited);
        assertEquals(1001L, updated.trainingStatus);
        assertEquals("Fever gone", updated.problemDescription);
        assertNotNull(updated.resolvedOn);

        // Unresolving clears resolvedOn both in the reply and in a fresh load.
        assertNull(s.setResolved(updated, false).resolvedOn);
        assertNull(s.findProblem(ill.id).resolvedOn);

        JsonProblem wrong = s.findProblem(ill.id);
        wrong.problemTemplate = 1101L; // an injury's diagnosis
        assertThrows(Exception.class, () -> s.updateProblem(wrong));
        assertEquals(1202L, s.findProblem(ill.id).problemTemplate); // a refused change leaves the stored problem alone
    }

    @Test
    void treatmentNoteAndPainAreSavedReloadedAndEdited() throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonPatient emil = s.findPatient(405);
        JsonProblem injury = injury(s, emil, null, "Tight calf");
        JsonTreatment t = s.saveTreatment(emil, null, TODAY, injury, s.findTemplateForTreatmentType(1073), "Calf massage");
        // Passing t as old edits it: the type and description change, and the id stays.
        JsonTreatment t2 = s.saveTreatment(emil, t, TODAY, injury, s.findTemplateForTreatmentType(1071), "Calf stretching");
        assertEquals(t.id, t2.id);
        assertEquals(11L, t2.registeredBy);

        JsonNotes n = s.addNoteToProblem(injury, "Tight after the match");
        assertEquals(405L, n.patient); // filled from the problem
        assertNotNull(n.theTime);
        // Changing the text keeps the note's id.
        JsonNotes changed = s.changeNote(n, "Less tight");
        assertEquals(n.id, changed.id);
        // A note on the patient rather than on the problem: it shows in the patient's details but
        // not among the problem's linked notes, which below hold only the edited text.
        JsonNotes general = s.addNoteToPatient(emil, "Sleeps well");

        // A null old creates an entry. The injury is new, so index 0 of getPain can only be this
        // level 4.
        JsonPain pain = s.savePain(injury, null, ZonedDateTime.now(), 4);
        assertEquals(4, s.getPain(injury)[0].painLevel);

        // All four flags are on. Later calls show that the second flag asks for treatments and the
        // fourth for attachments.
        ProblemPackage linked = s.getStuffLinkedToProblem(injury, true, true, true, true);
        // One description, the edited one, so the edit replaced the treatment instead of adding a
        // second.
        assertEquals(List.of("Calf stretching"), Arrays.stream(linked.treatments).map(x -> x.treatmentDescription).collect(Collectors.toList()));
        assertEquals(List.of("Less tight"), Arrays.stream(linked.notes).map(x -> x.theText).collect(Collectors.toList()));
        assertEquals(List.of(pain.id), Arrays.stream(linked.pain).map(x -> x.id).collect(Collectors.toList()));
        // With nothing attached, the reply is an empty array, not null.
        assertEquals(0, linked.attachments.length);
        assertTrue(Arrays.stream(s.getPatientDetails(405, null, null, true, true, true, true, true).notes).anyMatch(x -> x.id.equals(general.id)));
    }

    @Test
    void attachmentsRoundTrip(@TempDir Path dir) throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonPatient oskar = s.findPatient(404);
        JsonProblem injury = injury(s, oskar, null, "Knock on the shin");
        // With a null name the attachment takes the file's name. The treatment attachment below
        // shows that a given name wins.
        JsonAttachment scan = s.attachFileToInjuryOrIllness(injury, file(dir, "scan.txt", "No fracture ø"), null);
        assertEquals("scan.txt", scan.name);
        // downloadAttachment hands back a File, read here as UTF-8, so the non-ASCII character
        // checks the content round trip.
        assertEquals("No fracture ø", Files.readString(s.downloadAttachment(scan).toPath()));
        assertEquals(scan.id, s.getStuffLinkedToProblem(injury, false, false, false, true).attachments[0].id);

        // A null problem saves a treatment linked to no injury.
        JsonTreatment t = s.saveTreatment(oskar, null, TODAY, null, s.findTemplateForTreatmentType(1072), "Ibuprofen");
        JsonAttachment plan = s.attachFileToTreatment(t, file(dir, "plan.pdf", "%PDF-plan"), "Dosage plan");
        assertEquals("Dosage plan", s.getStuffLinkedToTreatment(t).attachments[0].name);
        // The refusal is compared through MedicalApp.i18n, so the check holds in whatever locale
        // the translations use.
        assertEquals(MedicalApp.i18n.translate("You cannot delete an item with attachment(s)"),
                new Treatment(t, s).getReasonForNotBeingDeletableByLoggedOnUser(s)); // the overview's Delete refuses it
        // Compared as bytes, since the content is checked as raw file data.
        assertArrayEquals("%PDF-plan".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(s.downloadAttachment(plan).toPath()));

        scan.savedBy = null; // as a record saved without its saver and time reaches the footer
        scan.saved = null;
        Attachment unsigned = new Attachment(scan, s);
        // A missing saver gives an empty string rather than null or an exception.
        assertEquals("", unsigned.getUser());
        // The getStupidShit value of the record without a saver or time compares not less than
        // that of the signed attachment.
        assertTrue(unsigned.getStupidShit().compareTo(new Attachment(plan, s).getStupidShit()) >= 0);
    }

    @Test
    void deletedRecordsVanishFromEveryReplyAndTemplatesStayMarked(@TempDir Path dir) throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonPatient oskar = s.findPatient(404);
        JsonProblem injury = injury(s, oskar, null, "Bruised toe");
        JsonNotes n = s.addNoteToProblem(injury, "Blue toe");
        JsonTreatment t = s.saveTreatment(oskar, null, TODAY, injury, s.findTemplateForTreatmentType(1073), "Toe taping");
        JsonPain pain = s.savePain(injury, null, ZonedDateTime.now(), 6);
        // One record of every kind that can hang off a problem, so the deletion order below is
        // tested in full.
        JsonAttachment a = s.attachFileToInjuryOrIllness(injury, file(dir, "toe.txt", "photo"), null);
        assertThrows(Exception.class, () -> s.deleteProblem(injury)); // linked entries first, as the client asks

        // Each linked record is deleted on its own, after which all four linked arrays come back
        // empty.
        s.deleteNotes(n);
        s.deleteTreatment(t);
        s.deletePainEntry(pain);
        s.deleteAttachment(a);
        ProblemPackage linked = s.getStuffLinkedToProblem(injury, true, true, true, true);
        assertEquals(0, linked.notes.length + linked.treatments.length + linked.pain.length + linked.attachments.length);
        assertEquals(0, s.getPain(injury).length);
        // Succeeds now that nothing links to the problem.
        s.deleteProblem(injury);
        assertNotNull(new Problem(injury, s).getReasonForNotBeingDeletableByLoggedOnUser(s)); // its links can't be asked for any more

        // Only kinds that the three detail arrays and the log carry are listed. The pain entry and
        // the attachment are checked by the empty package above and the download below.
        List<Long> gone = List.of(injury.id, n.id, t.id);
        ServerSession.PatientPackage details = s.getPatientDetails(404, null, null, true, true, true, true, true);
        List<Long> left = new ArrayList<>();
        // Ids are collected from the patient's injuries, notes and treatments and from up to 1000
        // log events.
        for (HealthCareEvent[] kind : new HealthCareEvent[][] {details.injuries, details.notes, details.treatments})
            left.addAll(ids(kind));
        left.addAll(ids(s.getEventLog(null, oskar, null, null, 1000, false).events));
        // The message is the leftover id list, so a failure shows what survived.
        assertTrue(left.stream().noneMatch(gone::contains), left.toString());
        // After deletion, loading the problem, asking for the deleted treatment's links and
        // downloading the deleted attachment all throw.
        assertThrows(Exception.class, () -> s.findProblem(injury.id));
        assertThrows(Exception.class, () -> s.getStuffLinkedToTreatment(t));
        assertThrows(Exception.class, () -> s.downloadAttachment(a));

        // The reply is typed as a general template, hence the cast to read its id.
        JsonTemplateForActivity yoga = (JsonTemplateForActivity) s.saveTemplateForMyInstitution(new JsonTemplateForActivity("Yoga"));
        // Deleting marks the template rather than removing it. The list with the flag true still
        // holds it with isDeleted set, and the list with false omits it.
        s.deleteTemplate(yoga);
        assertTrue(Arrays.stream(DashboardTest.anna().getActivityTemplates(true)).anyMatch(x -> x.id.equals(yoga.id) && x.isDeleted));
        assertFalse(Arrays.stream(DashboardTest.anna().getActivityTemplates(false)).anyMatch(x -> x.id.equals(yoga.id)));
    }

    @Test
    void everyChangeReachesThePatientListener() throws Exception {
        ServerSession s = DashboardTest.anna();
        BlockingQueue<Long> events = new LinkedBlockingQueue<>();
        // Every patient event adds its patient id to the queue.
        s.getWsConn().setPatientListener(events::add);
        String token = ConnToServer.getInstance(ServerDestination.Localhost8080)._accessToken;
        // Registration with the stub runs asynchronously, so the loop polls up to 100 × 100 ms =
        // 10 s. Changes saved before the listener is registered would send events nobody receives.
        for (int i = 0; i < 100 && !stub.events.isListening(token, false); i++)
            Thread.sleep(100);
        assertTrue(stub.events.isListening(token, false));
        JsonPatient jonas = s.findPatient(402);
        s.updateImportantInformation(jonas, "Pollen allergy");
        JsonTreatment t = s.saveTreatment(jonas, null, TODAY, null, s.findTemplateForTreatmentType(1072), "Antihistamine");
        s.deleteTreatment(t);
        // Three changes (important information, treatment save, treatment delete) give one event
        // each for 402. poll returns null after 10 s, which fails the comparison.
        for (int i = 0; i < 3; i++)
            assertEquals(402L, events.poll(10, TimeUnit.SECONDS));
        // The information was stored, not only announced.
        assertEquals("Pollen allergy", s.findPatient(402).importantInformation);
    }

    @Test
    void eventLogPagesNewestFirstToTheEndAndFilters() throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonGroup firstTeam = s.getGroups()[0];
        // Asking for 1000 events at once gets the whole log, so nextPageId is null, marking it as
        // the last page.
        EventLogReply whole = s.getEventLog(firstTeam, null, null, null, 1000, false);
        assertNull(whole.nextPageId);
        // The message is the count, shown if the seed's log is too short.
        assertTrue(whole.events.length > 6, String.valueOf(whole.events.length));

        List<Long> paged = new ArrayList<>();
        // Pages of 2 make several round trips from the same log.
        EventLogReply page = s.getEventLog(firstTeam, null, null, null, 2, false);
        paged.addAll(ids(page.events));
        s.addNoteToPatient(s.findPatient(404), "Saved between two pages"); // newest: on no later page
        // Follows nextPageId until null. The assertion runs before each next fetch, so every page
        // that has a successor must be full.
        while (page.nextPageId != null) {
            assertEquals(2, page.events.length);
            page = s.getEventLog(firstTeam, null, null, page.nextPageId, 2, false);
            paged.addAll(ids(page.events));
        }
        assertEquals(paged.size(), new HashSet<>(paged).size()); // nothing twice
        // Same ids as the single call made before the note, so the note added mid-paging neither
        // appears nor shifts the later pages.
        assertEquals(new HashSet<>(ids(whole.events)), new HashSet<>(paged));
        // Newest first: no event is later than the one before it, and equal times are allowed.
        for (int i = 1; i < whole.events.length; i++)
            assertFalse(whole.events[i].getTheTime().isAfter(whole.events[i - 1].getTheTime()));

        // The type filter gives notes only.
        assertTrue(Arrays.stream(s.getEventLog(firstTeam, null, EventLogType.Notes, null, 1000, false).events).allMatch(e -> e instanceof JsonNotes));
        HealthCareEvent[] injuries = s.getEventLog(firstTeam, null, EventLogType.Injuries, null, 1000, false).events;
        assertTrue(ids(injuries).containsAll(List.of(501L, 503L, 504L)));
        // The injury filter gives only problems whose problemType name is Injury, including the
        // seeded ids above.
        assertTrue(Arrays.stream(injuries).allMatch(e -> e instanceof JsonProblem && ((JsonProblem) e).problemType.name().equals("Injury")));
        // A patient filter with no group gives that athlete's records of every kind.
        HealthCareEvent[] erik = s.getEventLog(null, s.findPatient(401), null, null, 1000, false).events;
        assertTrue(ids(erik).containsAll(List.of(501L, 504L, 601L, 603L, 701L, 951L)));
        assertFalse(ids(erik).contains(502L)); // Jonas's
    }

    @Test
    void postedSelfReportShowsInTheLogAndIsMarkedRead() throws Exception {
        ServerSession s = DashboardTest.anna();
        // Posts the form the way the platform's webhook does, with no session. The entry is then
        // looked for in athlete 405's log.
        WebSocketEventsTest.postForm(6405, 5100, "5/5");
        JsonPatient emil = s.findPatient(405);
        // The 15 newest self-reports are searched for the posted value, since other tests post for
        // the same athlete. get throws NoSuchElementException if it is not there.
        JsonSelfReporting sr = (JsonSelfReporting) Arrays.stream(s.getEventLog(null, emil, EventLogType.SelfReporting, null, 15, false).events)
                .filter(e -> ((JsonSelfReporting) e).json.info[0].xpsValue.equals("5/5")).findFirst().get();
        // A newly posted self-report starts unread.
        assertFalse(sr.isRead());
        s.setRead(sr, true);
        // Reloaded from the log by id, so the read state checked is the stored one and not the
        // object setRead returned.
        JsonSelfReporting again = (JsonSelfReporting) Arrays.stream(s.getEventLog(null, emil, EventLogType.SelfReporting, null, 15, false).events)
                .filter(e -> id(e) == sr.id).findFirst().get();
        assertTrue(again.isRead());
        assertEquals(11L, again.readBy);
    }
}
