package stubserver;

import com.bramelia.comps.data.json.JsonAttachment;
import com.bramelia.comps.data.servermsg.SrInitiateAttachmentUpload;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.function.Predicate;

import stubserver.Handlers.Access;

/**
 * Stand-in for the back-end server, which can't be had here: attachments of injuries, illnesses
 * and treatments. SrInitiateAttachmentUpload registers one, then POST ?uploadattachment=<id>
 * brings its raw bytes and GET ?downloadattachment=<id> returns them. Chat attachments arrive by
 * POST ?uploadchatattachment=<id> with an id the client makes up; SrSaveXpsChat refers to them.
 */
public class AttachmentHandlers {

    static final long MAX_ATTACHMENT_BYTES = 100L * 1024 * 1024;
    static final long MAX_CHAT_ATTACHMENT_BYTES = 200L * 1024 * 1024;

    public static void register(Handlers h) {
        h.on(SrInitiateAttachmentUpload.class, AttachmentHandlers::initiateUpload);
        h.post("uploadattachment", Access.PATIENT_DATA, AttachmentHandlers::upload);
        h.get("downloadattachment", Access.PATIENT_DATA, AttachmentHandlers::download);
        h.post("uploadchatattachment", Access.PATIENT_DATA, AttachmentHandlers::uploadChat);
    }

    /** A live attachment of a live problem or treatment of the caller's institution, else Fail. */
    static JsonAttachment attachment(Call c, Long id) {
        JsonAttachment a = c.store.attachments.get(id);
        if (a == null)
            throw Fail.user("Attachment not found");
        patientOf(c, a);
        return a;
    }

    /** The patient the attachment belongs to, through its problem or treatment. */
    static long patientOf(Call c, JsonAttachment a) {
        return a.problem != null ? RecordHandlers.problem(c, a.problem).patient : RecordHandlers.treatment(c, a.treatment).patient;
    }

    /** Live attachments matching the filter whose bytes have arrived. */
    static JsonAttachment[] uploaded(Call c, Predicate<JsonAttachment> filter) {
        return c.store.attachments.all().filter(a -> filter.test(a) && c.store.attachmentBytes.containsKey(a.id)).toArray(JsonAttachment[]::new);
    }

    /** Registers an attachment of exactly one problem or treatment; its bytes come with the upload. */
    static void initiateUpload(SrInitiateAttachmentUpload req, Call c) {
        JsonAttachment in = req.capsule;
        if (in == null || (in.problem == null) == (in.treatment == null))
            throw Fail.api("An attachment belongs to exactly one injury, illness or treatment");
        JsonAttachment a = new JsonAttachment();
        a.id = c.store.newId();
        a.problem = in.problem;
        a.treatment = in.treatment;
        patientOf(c, a);
        // The client stores the download under this name: no folders.
        String name = in.name == null ? "" : in.name.substring(Math.max(in.name.lastIndexOf('/'), in.name.lastIndexOf('\\')) + 1).trim();
        if (name.isEmpty() || name.equals("..") || name.equals("."))
            throw Fail.user("The attachment needs a file name");
        a.name = name;
        a.mime = in.mime;
        a.saved = new Date();
        a.savedBy = c.me();
        c.store.attachments.put(a);
        c.reply.attachments = new JsonAttachment[] {a};
    }

    /** The bytes of an attachment the caller registered; once. */
    static void upload(String value, Call c, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JsonAttachment a = attachment(c, id(value));
        if (!a.savedBy.equals(c.me()))
            throw Fail.user("Only the one who added the attachment can upload it");
        if (c.store.attachmentBytes.containsKey(a.id))
            throw Fail.user("This attachment has been uploaded already");
        c.store.attachmentBytes.put(a.id, body(req, MAX_ATTACHMENT_BYTES));
        c.events.patientChanged(c.institution(), patientOf(c, a));
        resp.setStatus(200);
    }

    static void download(String value, Call c, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JsonAttachment a = attachment(c, id(value));
        byte[] bytes = c.store.attachmentBytes.get(a.id);
        if (bytes == null)
            throw Fail.user("The attachment has not been uploaded yet");
        resp.setStatus(200);
        resp.setContentType(a.mime != null ? a.mime : "application/octet-stream");
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
    }

    /** A chat attachment, kept under the caller and the client's id until SrSaveXpsChat names it. */
    static void uploadChat(String value, Call c, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        c.store.chatAttachmentBytes.put(chatKey(c, String.valueOf(id(value))), body(req, MAX_CHAT_ATTACHMENT_BYTES));
        resp.setStatus(200);
    }

    static String chatKey(Call c, String clientId) {
        return c.me() + "/" + clientId;
    }

    private static long id(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw Fail.api("Not an id: " + value);
        }
    }

    /** The raw request body, refused when larger than max. */
    private static byte[] body(HttpServletRequest req, long max) throws IOException {
        if (req.getContentLengthLong() > max)
            throw Fail.user("The file is larger than " + max / 1024 / 1024 + " MB");
        try (InputStream in = req.getInputStream()) {
            byte[] bytes = in.readNBytes((int) Math.min(max + 1, Integer.MAX_VALUE - 8));
            if (bytes.length > max)
                throw Fail.user("The file is larger than " + max / 1024 / 1024 + " MB");
            return bytes;
        }
    }
}
