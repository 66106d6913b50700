package stubserver;

import com.bramelia.comps.MedicalConstants.ProblemType;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonInstitution;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPain;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTreatment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Stand-in for the back-end server, which can't be had here: renders an athlete's health summary
 * as a plain PDF with PDFBox. The athlete's name and facts, then injuries and illnesses (each with
 * its pain, notes and treatments), general treatments and general notes, headed with the labels
 * the client sent; page numbers at the foot. Helvetica (a standard font) encodes only WinAnsi
 * characters: others lose their accents or become '?'.
 */
public class HealthSummaryPdf {

    private static final PDType1Font REGULAR = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDType1Font BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private static final float MARGIN = 50, FOOT = 30, SIZE = 10, INDENT = 14;

    private final Store store;
    private final JsonPatient patient;
    private final Map<String, String> labels;
    private final SimpleDateFormat date, dateTime;
    private final ZoneId zone;

    private final PDDocument doc = new PDDocument();
    private PDPageContentStream out;
    private float y;

    HealthSummaryPdf(Store store, JsonPatient patient, Map<String, String> labels, SimpleDateFormat date, SimpleDateFormat dateTime, ZoneId zone) {
        this.store = store;
        this.patient = patient;
        this.labels = labels;
        this.date = date;
        this.dateTime = dateTime;
        this.zone = zone;
    }

    /** The PDF's bytes. */
    byte[] render() throws IOException {
        try (doc) {
            newPage();
            line(label("Health Summary"), BOLD, 18, 0);
            line(patient.toString(), BOLD, 14, 0);
            field(label("Date of birth"), format(patient.birthDay), 0);
            JsonInstitution club = store.institutions.get(patient.institution);
            field(label("Club / Organization"), club == null ? null : club.name, 0);
            field(label("Important medical information"), patient.importantInformation, 0);

            List<JsonProblem> problems = store.problemsOf(patient.id);
            problems.sort(Comparator.comparing((JsonProblem p) -> p.theTime, Comparator.nullsLast(Comparator.reverseOrder())));
            problems(label("Injuries"), label("Date of injury"), label("No registered injuries"),
                    problems.stream().filter(p -> p.problemType == ProblemType.Injury).collect(Collectors.toList()));
            problems(label("Illnesses"), label("Date of illness"), label("No registered illnesses"),
                    problems.stream().filter(p -> p.problemType != ProblemType.Injury).collect(Collectors.toList()));

            heading(label("General Treatments"));
            List<JsonTreatment> general = treatmentsOf(null);
            if (general.isEmpty())
                line(label("No registered general treatments"), REGULAR, SIZE, 0);
            general.forEach(t -> treatment(t, 0));
            heading(label("General Notes"));
            List<JsonNotes> notes = notesOf(null);
            if (notes.isEmpty())
                line(label("No registered general notes"), REGULAR, SIZE, 0);
            notes.forEach(n -> note(n, 0));
            out.close();

            pageNumbers();
            doc.getDocumentInformation().setTitle(clean(label("Health Summary") + " " + patient));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            doc.save(bytes);
            return bytes.toByteArray();
        }
    }

    private void problems(String heading, String dateLabel, String none, List<JsonProblem> problems) {
        heading(heading);
        if (problems.isEmpty())
            line(none, REGULAR, SIZE, 0);
        for (JsonProblem p : problems) {
            gap(4);
            line(p.toString(), BOLD, 11, 0);
            field(dateLabel, format(p.theTime), INDENT);
            field(label("Classification"), name(p.problemType == ProblemType.Injury ? p.injuryClassification : p.illnessClassification), INDENT);
            field(label("Type"), name(p.injuryType), INDENT);
            field(label("Activity"), name(p.injuryActivity), INDENT);
            field(label("Action"), name(p.injuryAction), INDENT);
            field(label("Return to training"), format(p.returnToTraining), INDENT);
            field(label("Resolved"), p.resolvedOn == null ? null : date.format(p.resolvedOn), INDENT);
            field(label("Reported by"), user(p.registeredBy), INDENT);
            field(label("Last edited by"), user(p.lastEditedBy), INDENT);
            field(label("Description"), p.problemDescription, INDENT);
            List<JsonPain> pain = store.pain.all().filter(e -> Objects.equals(e.problem, p.id) && e.theTime != null)
                    .sorted(Comparator.comparing(JsonPain::getTheTime)).collect(Collectors.toList());
            if (!pain.isEmpty())
                field(label("Pain"), pain.stream().map(e -> level(e.painLevel) + " (" + dateTime.format(Date.from(e.theTime.toInstant())) + ")")
                        .collect(Collectors.joining(", ")), INDENT);
            notesOf(p.id).forEach(n -> note(n, INDENT));
            treatmentsOf(p.id).forEach(t -> treatment(t, INDENT));
        }
    }

    private void treatment(JsonTreatment t, float indent) {
        String what = name(t.treatmentType);
        String text = (what == null ? "" : what) + (t.treatmentDescription == null || t.treatmentDescription.isBlank() ? "" : ": " + t.treatmentDescription);
        field(label("Treatment") + " " + format(t.theTime), text + " (" + label("Reported by") + " " + user(t.registeredBy) + ")", indent);
    }

    private void note(JsonNotes n, float indent) {
        field(label("Note") + " " + (n.theTime == null ? "" : dateTime.format(n.theTime)), n.theText + " (" + label("Reported by") + " " + user(n.registeredBy) + ")", indent);
    }

    /** The patient's live treatments of that problem (null: general ones), newest first. */
    private List<JsonTreatment> treatmentsOf(Long problem) {
        return store.treatmentsOf(patient.id).stream().filter(t -> Objects.equals(t.problem, problem))
                .sorted(Comparator.comparing((JsonTreatment t) -> t.theTime, Comparator.nullsLast(Comparator.reverseOrder()))).collect(Collectors.toList());
    }

    private List<JsonNotes> notesOf(Long problem) {
        return store.notesOf(patient.id).stream().filter(n -> Objects.equals(n.problem, problem))
                .sorted(Comparator.comparing((JsonNotes n) -> n.theTime, Comparator.nullsLast(Comparator.reverseOrder()))).collect(Collectors.toList());
    }

    // ----- values -----

    private String label(String english) {
        return labels.getOrDefault(english, english);
    }

    private String format(LocalDate day) {
        return day == null ? null : date.format(Date.from(day.atStartOfDay(zone).toInstant()));
    }

    private String name(Long template) {
        JsonGenericTemplate t = template == null ? null : store.templates.get(template);
        return t == null ? null : t.name;
    }

    private String user(Long realUser) {
        Store.User u = realUser == null ? null : store.users.get(realUser);
        return u == null ? "?" : u.realUser.toString();
    }

    private static String level(double painLevel) {
        return painLevel == Math.rint(painLevel) ? String.valueOf((long) painLevel) : String.valueOf(painLevel);
    }

    // ----- layout -----

    private void newPage() {
        try {
            if (out != null)
                out.close();
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            out = new PDPageContentStream(doc, page);
            y = page.getMediaBox().getHeight() - MARGIN;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private float width() {
        return PDRectangle.A4.getWidth() - 2 * MARGIN;
    }

    private void gap(float points) {
        y -= points;
    }

    private void heading(String text) {
        gap(10);
        line(text, BOLD, 13, 0);
    }

    /** "label: value", left out when the value is empty. */
    private void field(String label, String value, float indent) {
        if (value != null && !value.isBlank())
            line(label + ": " + value, REGULAR, SIZE, indent);
    }

    /** Writes the text wrapped to the page width, one paragraph per line of the text, starting a page when this one is full. */
    private void line(String text, PDType1Font font, float size, float indent) {
        for (String paragraph : clean(text).split("\n"))
            for (String row : wrap(paragraph, font, size, width() - indent)) {
                if (y - size * 1.3f < MARGIN + FOOT)
                    newPage();
                y -= size * 1.3f;
                show(row, font, size, MARGIN + indent, y);
            }
    }

    private void show(String text, PDType1Font font, float size, float x, float atY) {
        try {
            out.beginText();
            out.setFont(font, size);
            out.newLineAtOffset(x, atY);
            out.showText(text);
            out.endText();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Splits at spaces (and inside words longer than a row) so each row fits the width. */
    static List<String> wrap(String text, PDType1Font font, float size, float width) {
        List<String> rows = new ArrayList<>();
        StringBuilder row = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = row.length() == 0 ? word : row + " " + word;
            if (width(candidate, font, size) <= width) {
                row.setLength(0);
                row.append(candidate);
                continue;
            }
            if (row.length() > 0)
                rows.add(row.toString());
            row.setLength(0);
            for (char ch : word.toCharArray()) {
                if (row.length() > 0 && width(row.toString() + ch, font, size) > width) {
                    rows.add(row.toString());
                    row.setLength(0);
                }
                row.append(ch);
            }
        }
        rows.add(row.toString());
        return rows;
    }

    private static float width(String text, PDType1Font font, float size) {
        try {
            return font.getStringWidth(text) / 1000 * size;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** "Page n / total" at the foot of every page, written once the total is known. */
    private void pageNumbers() throws IOException {
        int total = doc.getNumberOfPages();
        for (int i = 0; i < total; i++)
            try (PDPageContentStream foot = new PDPageContentStream(doc, doc.getPage(i), PDPageContentStream.AppendMode.APPEND, true)) {
                String text = clean(label("Page") + " " + (i + 1) + " / " + total);
                foot.beginText();
                foot.setFont(REGULAR, 9);
                foot.newLineAtOffset(PDRectangle.A4.getWidth() - MARGIN - width(text, REGULAR, 9), MARGIN - 10);
                foot.showText(text);
                foot.endText();
            }
    }

    /**
     * The text with only what Helvetica can show: tabs become spaces, other control characters
     * (but line breaks) go, characters outside WinAnsi lose their accents or become '?'.
     */
    static String clean(String text) {
        StringBuilder b = new StringBuilder();
        text.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ').codePoints().forEach(cp -> {
            if (cp == '\n' || !Character.isISOControl(cp))
                b.append(cp == '\n' || encodable(new String(Character.toChars(cp))) ? new String(Character.toChars(cp)) : plain(cp));
        });
        return b.toString();
    }

    /** The character without its accents if Helvetica can show that, else '?'. */
    private static String plain(int cp) {
        String base = Normalizer.normalize(new String(Character.toChars(cp)), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return !base.isEmpty() && encodable(base) ? base : "?";
    }

    private static boolean encodable(String s) {
        try {
            REGULAR.encode(s);
            BOLD.encode(s);
            return true;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }
}
