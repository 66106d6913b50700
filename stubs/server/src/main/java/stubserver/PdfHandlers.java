package stubserver;

import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.servermsg.SrGetPdf;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import stubserver.Handlers.Access;

/**
 * Stand-in for the back-end server, which can't be had here: the athlete's health summary as PDF
 * (administrators only, as in the client). SrGetPdf renders it from the stored record with the
 * labels and date patterns the request carries, keeps it and answers with its URL, which GET
 * ?downloadpdf=<id> serves to a signed-in caller. The id is random, so one caller can't guess
 * another's PDF.
 */
public class PdfHandlers {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void register(Handlers h) {
        h.on(SrGetPdf.class, PdfHandlers::getPdf);
        h.get("downloadpdf", Access.PATIENT_DATA, PdfHandlers::download);
    }

    static void getPdf(SrGetPdf req, Call c) throws IOException {
        c.requireAdmin();
        JsonPatient p = c.patient(req.patient);
        ZoneId zone = req.getZone() == null ? ZoneId.systemDefault() : req.getZone();
        Locale locale = req.language == null ? Locale.getDefault() : new Locale(req.language);
        HealthSummaryPdf summary = new HealthSummaryPdf(c.store, p, labels(req.translations),
                format(req.dateFormatPattern, "yyyy-MM-dd", locale, zone), format(req.dateTimeFormatPattern, "yyyy-MM-dd HH:mm", locale, zone), zone);
        long id = RANDOM.nextLong() & Long.MAX_VALUE;
        c.store.pdfs.put(id, summary.render());
        c.reply.pdfUrl = c.servletUrl + "?downloadpdf=" + id;
    }

    /** The pairs [english, translated, ...] as a map; a missing or blank translation is left out (the English text is used). */
    static Map<String, String> labels(String[] translations) {
        Map<String, String> labels = new HashMap<>();
        if (translations != null)
            for (int i = 0; i + 1 < translations.length; i += 2)
                if (translations[i] != null && translations[i + 1] != null && !translations[i + 1].isBlank())
                    labels.put(translations[i], translations[i + 1]);
        return labels;
    }

    /** The client's SimpleDateFormat pattern, or the fallback when it has none or an unreadable one. */
    private static SimpleDateFormat format(String pattern, String fallback, Locale locale, ZoneId zone) {
        SimpleDateFormat f;
        try {
            f = new SimpleDateFormat(pattern == null || pattern.isBlank() ? fallback : pattern, locale);
        } catch (IllegalArgumentException e) {
            f = new SimpleDateFormat(fallback, locale);
        }
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f;
    }

    static void download(String value, Call c, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        byte[] pdf;
        try {
            pdf = c.store.pdfs.get(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            throw Fail.api("Not an id: " + value);
        }
        if (pdf == null)
            throw Fail.user("PDF not found");
        resp.setStatus(200);
        resp.setContentType("application/pdf");
        resp.setContentLength(pdf.length);
        resp.getOutputStream().write(pdf);
    }
}
