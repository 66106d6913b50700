/*
 * Writes small UTF-8 catalogue files into a JUnit temporary folder, runs each reader's
 * traverseTheTree on them and compares the templates through describe. The Swedish folder readers
 * get one file per level; the others get one tab-separated file. Two tests call
 * CodeAndText.captures and ICD10ReaderI.create directly, and the last test expects malformed input
 * to throw.
 */
package com.bramelia.comps.util.icd10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForInjuryOrIllness;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each reader turns a small sample of its catalogue format into templates; the tag and type rules
 * they share are checked on their own.
 */
class ICD10ReadersTest {

    /**
     * JUnit gives each test its own fresh folder, so the tests can reuse file names.
     */
    @TempDir
    Path dir;

    @Test
    void slovakReaderTagsEachEntryWithTheGroupsAroundIt() throws Exception {
        // The header and range rows make no templates. Each code is tagged with every range that
        // encloses it, widest first, so S93.4 gets only S00-T98.
        File file = write("slk.txt",
                "Kód\tNázov",
                "A00-B99\tInfekčné choroby",
                "A00-A09\tČrevné infekčné choroby",
                "A09.0\tGastroenteritída",
                "S00-T98\tPoranenia",
                "S93.4\tVyvrtnutie členka");

        assertEquals(List.of(
                "A09.0 | Gastroenteritída | [A00-B99 Infekčné choroby, A00-A09 Črevné infekčné choroby] | illness",
                "S93.4 | Vyvrtnutie členka | [S00-T98 Poranenia] | injury"),
                describe(new ICD10ReaderSlovakia(file).traverseTheTree()));
    }

    @Test
    void spanishReaderMakesEntriesOfFlaggedRowsAndTagsOfTheOthers() throws Exception {
        // Only rows flagged 1 become templates; rows flagged 0 tag the later codes they enclose.
        // So A09 tags A09.9, while S93.4 has no enclosing row and gets no tags.
        File file = write("esp.txt",
                "codigo\tdescripcion\tnodo_final",
                "A00-B99\tCiertas enfermedades infecciosas\t0",
                "A00-A09\tEnfermedades infecciosas intestinales\t0",
                "A09\tGastroenteritis y colitis\t0",
                "A09.9\tGastroenteritis no especificada\t1",
                "S93.4\tEsguince de tobillo\t1");

        assertEquals(List.of(
                "A09.9 | Gastroenteritis no especificada | [A00-B99 Ciertas enfermedades infecciosas, "
                        + "A00-A09 Enfermedades infecciosas intestinales, A09 Gastroenteritis y colitis] | illness",
                "S93.4 | Esguince de tobillo | [] | injury"),
                describe(new ICD10ReaderSpanish(file).traverseTheTree()));
    }

    @Test
    void swedish2022ReaderTagsLeavesWithTheirChapterThenSub() throws Exception {
        Path folder = Files.createDirectory(dir.resolve("swe2022"));
        write(folder, "chapter.txt",
                "S90-S99\tSkador på fotled och fot",
                "X85-Y09\tÖvergrepp");
        write(folder, "sub.txt",
                "S93\tLuxation och distorsion i fotleden",
                "",
                "Y04\tÖvergrepp med kroppsstyrka");
        // S934 has a middle "-" column and takes its name from the last column. R509 has no
        // chapter or sub above it, so its tags are empty.
        write(folder, "leaves.txt",
                "S934\t-\tStukning av fotleden",
                "Y040\tÖvergrepp med kroppsstyrka i hemmet",
                "R509\tFeber");

        // Sub rows follow their chapter in the tags. The blank line in sub.txt is expected to
        // produce nothing.
        assertEquals(List.of(
                "S934 | Stukning av fotleden | [S90-S99 Skador på fotled och fot, S93 Luxation och distorsion i fotleden] | injury",
                "Y040 | Övergrepp med kroppsstyrka i hemmet | [X85-Y09 Övergrepp, Y04 Övergrepp med kroppsstyrka] | illness",
                "R509 | Feber | [] | illness"),
                describe(new ICD10ReaderSwedish2022(folder.toFile()).traverseTheTree()));
    }

    @Test
    void swedishFolderReaderTagsLeavesWithThreeLevelsTheLowestOptional() throws Exception {
        Path folder = Files.createDirectory(dir.resolve("swe"));
        // Each digit5 code is tagged with the digit4 row it starts with, if one exists. S930A has
        // no S930 row, so it gets only the block and digit3 tags.
        write(folder, "block.txt", "S90-S99\tSkador på fotled och fot");
        write(folder, "digit3.txt", "S93\tLuxation och distorsion i fotleden");
        write(folder, "digit4.txt", "S934\tStukning av fotleden");
        write(folder, "digit5.txt",
                "S934A\tStukning av laterala ligament",
                "S930A\tLuxation av fotleden");

        assertEquals(List.of(
                "S934A | Stukning av laterala ligament | [S90-S99 Skador på fotled och fot, "
                        + "S93 Luxation och distorsion i fotleden, S934 Stukning av fotleden] | injury",
                "S930A | Luxation av fotleden | [S90-S99 Skador på fotled och fot, S93 Luxation och distorsion i fotleden] | injury"),
                describe(new ICD10ReaderSwedishFolder(folder.toFile()).traverseTheTree()));
    }

    @Test
    void osiicsReaderMakesExternalTemplatesTaggedByTheirClassification() throws Exception {
        // The three-field "A" row is a chapter and makes no template, and the row with a blank
        // code is dropped.
        File file = write("osiics.txt",
                "Code\tDiagnosis\tBody part\tTissue\tPathology\tMedical system\tOSIICS-10\tICD-10",
                "A\tAnkle\tchapter",
                "ALJL\tAnkle lateral ligament sprain\tAnkle\u00A0\tLigament\tSprain\tNon-specific\tAJ1\tS93.4",
                "MRUX\tUpper respiratory infection\tMedical\tUnknown\tInfection\tRespiratory\tMR1\tJ06.9",
                "KJXX\tKnee ligament injury\tKnee\tLigament\t\t\t\t",
                " \tRow without a code\tKnee\tLigament\tSprain\tNon-specific\tKJ1\tS83.5");

        List<JsonTemplateForInjuryOrIllness> templates = new OSIICSReader(file).traverseTheTree();

        // Tags come from the body part, tissue, pathology and medical system columns.
        // Non-specific, Unknown and empty values are left out, and the no-break space after Ankle
        // must not reach the tag.
        assertEquals(List.of(
                "ALJL | Ankle lateral ligament sprain | [Ankle, Ligament, Sprain] | injury",
                "MRUX | Upper respiratory infection | [Medical, Infection, Respiratory] | illness",
                "KJXX | Knee ligament injury | [Knee, Ligament] | injury"),
                describe(templates));
        assertTrue(templates.stream().allMatch(t -> t.external));
    }

    @Test
    void codeAndTextCapturesARangeUpToTheCategoriesOfItsUpperBoundAndOtherwiseByPrefix() {
        // A range captures codes from its lower bound up to every sub-code of its upper category.
        // So M25.9 is in, while M26 and L99.8 are out.
        ICD10ReaderFinnishCSV.CodeAndText range = new ICD10ReaderFinnishCSV.CodeAndText("M00-M25", "Arthropathies");
        assertTrue(range.captures("M00"));
        assertTrue(range.captures("M23.2"));
        assertTrue(range.captures("M25.9"));
        assertFalse(range.captures("L99.8"));
        assertFalse(range.captures("M26"));

        // The trailing space in "M23 " must not matter: a single category captures by prefix.
        ICD10ReaderFinnishCSV.CodeAndText category = new ICD10ReaderFinnishCSV.CodeAndText("M23 ", "Internal derangement of knee");
        assertTrue(category.captures("M23.2"));
        assertFalse(category.captures("M24.0"));
    }

    @Test
    void createMakesInjuriesOfChapterXixCodesOnly() {
        // The leading space and lower case must be tolerated: T75.4 lies in S00-T98 and so is an
        // injury, while M23.2 is an illness.
        assertInstanceOf(JsonTemplateForInjury.class, ICD10ReaderI.create(" t75.4"));
        assertInstanceOf(JsonTemplateForIllness.class, ICD10ReaderI.create("M23.2"));
    }

    @Test
    void readersRejectMalformedCatalogues() throws Exception {
        // The last row has a code but empty text.
        File emptyText = write("slk.txt", "Kód\tNázov", "A00-A09\tČrevné infekčné choroby", "A09.0\t");
        assertThrows(RuntimeException.class, () -> new ICD10ReaderSlovakia(emptyText).traverseTheTree());

        Path noLeaves = Files.createDirectory(dir.resolve("noleaves"));
        write(noLeaves, "chapter.txt", "S90-S99\tSkador på fotled och fot");
        write(noLeaves, "sub.txt", "S93\tLuxation och distorsion i fotleden");
        Exception missing = assertThrows(Exception.class, () -> new ICD10ReaderSwedish2022(noLeaves.toFile()).traverseTheTree());
        assertTrue(missing.getMessage().contains("leaves.txt"), missing.getMessage());

        Path overlapping = Files.createDirectory(dir.resolve("overlapping"));
        // S93 lies inside both blocks, so the reader must fail with "is both in"; digit4.txt
        // exists but is empty.
        write(overlapping, "block.txt", "S90-S99\tSkador på fotled och fot", "S93-S94\tSkador på fotleden");
        write(overlapping, "digit3.txt", "S93\tLuxation och distorsion i fotleden");
        write(overlapping, "digit4.txt");
        write(overlapping, "digit5.txt", "S934A\tStukning av laterala ligament");
        Exception twice = assertThrows(Exception.class, () -> new ICD10ReaderSwedishFolder(overlapping.toFile()).traverseTheTree());
        assertTrue(twice.getMessage().contains("is both in"), twice.getMessage());
    }

    private File write(String name, String... lines) throws IOException {
        return write(dir, name, lines);
    }

    private static File write(Path folder, String name, String... lines) throws IOException {
        // Files.write puts each string on its own line, ending it with the platform line
        // separator, and encodes it as UTF-8 so the accented names survive.
        return Files.write(folder.resolve(name), Arrays.asList(lines), StandardCharsets.UTF_8).toFile();
    }

    /**
     * The injury check comes first, and any other kind shows as "?", so it fails the comparison in
     * plain sight.
     */
    private static List<String> describe(List<JsonTemplateForInjuryOrIllness> templates) {
        return templates.stream()
                .map(t -> t.diagnosticCode + " | " + t.name + " | " + Arrays.toString(t.tags) + " | "
                        + (t instanceof JsonTemplateForInjury ? "injury" : t instanceof JsonTemplateForIllness ? "illness" : "?"))
                .collect(Collectors.toList());
    }
}
