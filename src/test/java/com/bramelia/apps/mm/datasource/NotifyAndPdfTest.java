/*
 * Exercises staff notification and the health-summary PDF through ServerSession, plus the notify
 * dialog reached after a treatment is saved in a shown MainPane. Recipient names are compared as
 * one sorted, comma-joined string, so the server's order does not matter. A sent chat is read back
 * from the stub's chat store, where the last entry is the one just sent. pdfText saves a patient's
 * report to a temporary file, checks the PDF signature and pulls the text out with PDFBox, so
 * tests can search it for the strings they expect.
 */
package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.apps.mm.Fx;
import com.bramelia.apps.mm.FxInput;
import com.bramelia.apps.mm.MainPane;
import com.bramelia.apps.mm.datasource.ServerSession.RecipientsForChat;
import com.bramelia.comps.data.XpsChatReceiver;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;
import com.bramelia.comps.data.json.JsonXpsTrainer;
import com.bramelia.comps.data.servermsg.SrSaveXpsChat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.MedicalServerStub;

/**
 * Notifying staff and the health summary PDF through ServerSession against the server stand-in,
 * and the notify dialog that follows a treatment saved in a shown MainPane. Of the seeded record
 * they change only athlete 403's important information; athlete 405 gets a treatment.
 */
class NotifyAndPdfTest {

    static MedicalServerStub stub;

    @BeforeAll
    static void server() throws Exception {
        stub = TestServer.ensureStarted();
    }

    static String names(Object[] receivers) {
        // String.valueOf accepts any receiver, and sorting means "Sara Strength" and "Peter Holm"
        // always give "Peter Holm, Sara Strength".
        return Arrays.stream(receivers).map(String::valueOf).sorted().collect(Collectors.joining(", "));
    }

    @Test
    void staffOfTheAthletesTeamsAreNotified(@TempDir Path dir) throws Exception {
        ServerSession s = DashboardTest.anna();
        JsonPatient emil = s.findPatient(405); // U19 only
        RecipientsForChat recipients = s.getTrainersForAthleteInThisInstitution(emil, false, true);
        assertEquals("Peter Holm, Sara Strength", names(recipients.trainers)); // not Anna herself, not First Team's coach
        assertEquals("Medical team", names(recipients.groups));

        // The file is uploaded first, and the id it returns is what the chat refers to.
        String fileId = s.uploadChatAttachment(Files.writeString(dir.resolve("plan.txt"), "Rest two days").toFile());
        // The receivers mix a trainer, a group and the athlete himself, all passed as
        // XpsChatReceiver.
        s.sendXpsChat(new XpsChatReceiver[] {recipients.trainers[0], recipients.groups[0], emil}, emil, "No sprints this week", false,
                new String[] {fileId});
        // The last chat in the store is this one, since it is read right after the send.
        SrSaveXpsChat sent = stub.store.chats.get(stub.store.chats.size() - 1);
        assertEquals("No sprints this week", sent.message);
        assertEquals(405L, sent.patient.id);
        assertArrayEquals(new String[] {fileId}, sent.attachmentIds);

        // Id 9013 picks a trainer who is listed for athlete 401 but not for Emil.
        JsonXpsTrainer carl = Arrays.stream(s.getTrainersForAthleteInThisInstitution(s.findPatient(401), false, true).trainers)
                .filter(t -> t.xpsId == 9013).findFirst().get();
        // A chat about Emil to that trainer is refused, and so is an attachment id that was never
        // uploaded.
        assertThrows(Exception.class, () -> s.sendXpsChat(new XpsChatReceiver[] {carl}, emil, "Hello", false, new String[0]));
        assertThrows(Exception.class, () -> s.sendXpsChat(recipients.trainers, emil, "Hello", false, new String[] {"12345"}));
    }

    @Test
    void treatmentSavedInItsDialogAsksWhomToNotifyFromTheFxThread() throws Exception {
        ServerSession s = DashboardTest.anna();
        MainPane mainPane = LogAndPainChartTest.showSignedIn(s);
        List<String> offFx = Collections.synchronizedList(new ArrayList<>()); // the busy state drives the scene's wait cursor
        // The listener records the name of every thread that changes the busy property off the FX
        // application thread, and the test expects none.
        Fx.run(() -> mainPane.busyProperty().addListener(it -> {
            if (!Platform.isFxApplicationThread())
                offFx.add(Thread.currentThread().getName());
        }));
        JsonPatient emil = s.findPatient(405);
        Fx.run(() -> mainPane.reportTreatmentForPatient(emil));
        // The combo box whose items contain FAKE_ADD is the treatment-type box, so waiting for it
        // means the types have loaded.
        FxInput.waitUntil(() -> mainPane.lookupAll(".report-treatment-dialog .combo-box").stream()
                .anyMatch(c -> ((ComboBox<?>) c).getItems().contains(JsonTemplateForTreatmentType.FAKE_ADD)));
        Fx.run(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<JsonTemplateForTreatmentType> type = (ComboBox<JsonTemplateForTreatmentType>) mainPane.lookupAll(".report-treatment-dialog .combo-box")
                    .stream().filter(c -> ((ComboBox<?>) c).getItems().contains(JsonTemplateForTreatmentType.FAKE_ADD)).findFirst().get();
            // The first treatment type and a text are set, which is enough for DONE to save.
            type.setValue(type.getItems().get(0));
            ((TextArea) mainPane.lookup(".report-treatment-dialog .text-area")).setText("Calf massage");
        });
        FxInput.click(Fx.call(() -> mainPane.lookupAll(".report-treatment-dialog .button").stream()
                .filter(b -> "DONE".equals(((Labeled) b).getText())).findFirst().get()));

        // The notify dialog stands for the end of the save, after which any busy changes off the
        // FX thread have been recorded.
        FxInput.waitUntil(() -> mainPane.lookup(".notify-staff-dialog") != null);
        assertEquals(List.of(), offFx);
        // All dialogs are hidden before the window is closed.
        Fx.run(mainPane.getDialogPane()::hideAllDialogs);
        LogAndPainChartTest.close(mainPane);
    }

    static String pdfText(ServerSession s, long patient, Path dir) throws Exception {
        File pdf = dir.resolve(patient + ".pdf").toFile();
        s.saveReportAsPdf(s.findPatient(patient), pdf);
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        // The first four bytes, read as ISO-8859-1, must be the PDF signature "%PDF" before the
        // file is parsed.
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
        try (PDDocument doc = Loader.loadPDF(bytes)) {
            // The text of every page is extracted, so page footers and the contents of all pages
            // are searched.
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void pdfShowsTheAthletesRecords(@TempDir Path dir) throws Exception {
        ServerSession s = DashboardTest.anna();
        String erik = pdfText(s, 401, dir);
        for (String expected : List.of("Health Summary", "Erik Larsen", "FC Stubville", "Penicillin allergy", "Injuries", "S93.4 Sprain of ankle",
                "Rolled ankle in match", "Swelling reduced", "Ankle mobilisation", "Pain: 7", "S43.0 Dislocated shoulder", "No registered illnesses",
                "Page 1 / 1"))
            assertTrue(erik.contains(expected), expected + " in\n" + erik);
    }

    @Test
    void pdfBreaksPagesAndReplacesWhatHelveticaCannotShow(@TempDir Path dir) throws Exception {
        ServerSession s = DashboardTest.anna();
        // The text mixes characters outside Helvetica's set with a tab, then adds 120 more lines
        // so the important information runs onto a second page.
        String longText = "Nøtter, Dvořák, 漢\tend\n" + String.join("\n", Collections.nCopies(120, "line"));
        s.updateImportantInformation(s.findPatient(403), longText);
        String lukas = pdfText(s, 403, dir);
        // The expected text keeps ø and á, turns ř into r, and replaces the ideograph with "?" and
        // the tab with a space.
        assertTrue(lukas.contains("Nøtter, Dvorák, ? end"), lukas);
        // "Page 2 / " without a total keeps the check independent of how many pages the lines
        // fill.
        assertTrue(lukas.contains("Page 2 / "), lukas);
        // The concussion must still be listed, so the long text does not push the record out of
        // the PDF.
        assertTrue(lukas.contains("S06.0 Concussion"), lukas);
    }
}
