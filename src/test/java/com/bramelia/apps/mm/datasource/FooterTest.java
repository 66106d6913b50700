/*
 * Drives a FooterPane for a freshly created injury of athlete 404, shown in a signed-in MainPane,
 * and checks what its saveChanges sends to the server. footer() sets up the session, the injury,
 * the MainPane and the pane in that order and keeps them in fields, so closeWindow can hide the
 * window after each test. Tests put model entries such as Treatment, Notes and Attachment into the
 * footer's entry list, save against the injury, and then read back what the server linked to it.
 * Each test creates its own injury with its own description, so their records never mix.
 */
package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.MedicalApp;
import com.bramelia.apps.mm.dialogs.FooterPane;
import com.bramelia.apps.mm.dialogs.report.ReportTreatmentForProblemDialog;
import com.bramelia.apps.mm.model.Attachment;
import com.bramelia.apps.mm.model.Entry;
import com.bramelia.apps.mm.model.Notes;
import com.bramelia.apps.mm.model.Treatment;
import com.bramelia.comps.MedicalConstants.ProblemType;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTreatment;

import java.nio.file.Path;
import java.time.LocalDate;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The footer of an injury's edit form against the server stand-in: its unsaved treatments and removed rows. */
class FooterTest {

    ServerSession s;
    JsonPatient oskar;
    JsonProblem injury;
    /**
     * Set by footer(), which every test calls first; closeWindow needs it afterwards.
     */
    MainPane mainPane;

    @BeforeAll
    static void server() throws Exception {
        TestServer.ensureStarted();
    }

    @AfterEach
    void closeWindow() throws Exception {
        LogAndPainChartTest.close(mainPane);
    }

    /** An injury of Oskar's and a footer for it, in a MainPane signed in as anna. */
    FooterPane footer(String description) throws Exception {
        s = DashboardTest.anna();
        oskar = s.findPatient(404);
        // A new injury on each call keeps each test's treatments and notes apart from the seeded
        // ones and from those of other tests.
        injury = PatientRecordTest.injury(s, oskar, null, description);
        mainPane = LogAndPainChartTest.showSignedIn(s);
        FooterPane footer = Fx.call(() -> new FooterPane(mainPane, ProblemType.Injury, false));
        footer.setPatient(oskar);
        return footer;
    }

    @Test
    void reopenedUnsavedTreatmentKeepsItsAttachmentsIntoTheSave(@TempDir Path dir) throws Exception {
        FooterPane footer = footer("Footer treatment test");
        Treatment added = new Treatment();
        added.setDate(LocalDate.now());
        added.setText("Taping");
        // Template 1073 is one of the institution's seeded treatment types, which DashboardTest
        // lists.
        added.setTemplateForTreatmentType(s.findTemplateForTreatmentType(1073));
        for (String name : new String[] {"a.txt", "b.txt"}) {
            Attachment attachment = new Attachment();
            // Each attachment points at a real file in the temporary directory, so the save can
            // upload both of them.
            attachment.setFile(PatientRecordTest.file(dir, name, name));
            attachment.setText(name);
            added.getAttachments().add(attachment);
        }
        // The treatment goes through loadTreatment and createTreatment, and the footer saves the
        // result, not the original object, so the assertion checks that both attachments survive
        // that round trip.
        Treatment reopened = Fx.call(() -> { // opened again from the footer, then DONE
            ReportTreatmentForProblemDialog dialog = new ReportTreatmentForProblemDialog(mainPane);
            dialog.loadTreatment(added);
            return dialog.createTreatment();
        });
        footer.getEntries().add(reopened);
        footer.saveChanges(injury);

        // Only treatments are requested, and index 0 is the one saved here because the injury is
        // new.
        JsonTreatment saved = s.getStuffLinkedToProblem(injury, false, true, false, false).treatments[0];
        assertEquals(2, s.getStuffLinkedToTreatment(saved).attachments.length);
    }

    @Test
    void onlySavedRowsThatAreRemovedAreDeletedOnTheServer() throws Exception {
        FooterPane footer = footer("Footer removal test");
        Notes unsaved = new Notes();
        unsaved.setDate(LocalDate.now());
        unsaved.setText("Not saved");
        // This note is created on the server first, so unlike the one above it is a saved row with
        // an id.
        Notes saved = new Notes(s.addNoteToProblem(injury, "Saved"), s);
        // saved is added first, so it takes the first row.
        Fx.run(() -> footer.getEntries().addAll(saved, unsaved));
        Stage stage = Fx.show(footer);
        // Each pass removes the top row through its ".more" menu, so two passes remove both notes;
        // the wait lets the list rebuild before the next lookup.
        for (int row = 0; row < 2; row++) {
            FxInput.waitUntil(() -> footer.lookup(".more") != null);
            FxInput.click(Fx.call(() -> footer.lookup(".more")));
            LogAndPainChartTest.choose(MedicalApp.i18n.translate("Remove_Item"));
        }
        Fx.run(stage::close);
        // Only the note that exists on the server is recorded for deletion; the unsaved one just
        // leaves the list.
        assertEquals(1, footer.getRemovedNotes().size());

        footer.saveChanges(injury);
        // The deletion can land after saveChanges returns, so the check polls until the injury has
        // no notes.
        FxInput.waitUntil(() -> s.getStuffLinkedToProblem(injury, true, false, false, false).notes.length == 0);
    }

    @Test
    void aFailedSaveOfANewRowReachesTheCaller(@TempDir Path dir) throws Exception {
        FooterPane footer = footer("Footer failure test");
        Attachment moved = new Attachment(); // its file is moved away after it was picked
        // Nothing is ever written to this path, so the file does not exist when the save tries to
        // upload it.
        moved.setFile(dir.resolve("scan.txt").toFile());
        moved.setText("scan.txt");
        Treatment treatment = new Treatment();
        treatment.setDate(LocalDate.now());
        treatment.setText("Taping");
        treatment.setTemplateForTreatmentType(s.findTemplateForTreatmentType(1073));
        treatment.getAttachments().add(moved);
        Notes note = new Notes();
        note.setDate(LocalDate.now());
        note.setText("Ice twice a day");
        JsonProblem deleted = PatientRecordTest.injury(s, oskar, null, "Deleted meanwhile");
        s.deleteProblem(deleted); // by a colleague, while the footer is open

        // setAll replaces the whole list, so each save holds exactly one new entry: the failing
        // attachment alone, then inside a treatment, and both must throw.
        for (Entry entry : new Entry[] {moved, treatment}) {
            Fx.run(() -> footer.getEntries().setAll(entry));
            assertThrows(RuntimeException.class, () -> footer.saveChanges(injury));
        }
        Fx.run(() -> footer.getEntries().setAll(note));
        // A valid note saved against the deleted injury fails on the server, and that failure also
        // reaches the caller.
        assertThrows(RuntimeException.class, () -> footer.saveChanges(deleted));
    }
}
