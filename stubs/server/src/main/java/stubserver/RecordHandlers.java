package stubserver;

import com.bramelia.comps.MedicalConstants.ProblemType;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPain;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonTemplateForActivity;
import com.bramelia.comps.data.json.JsonTemplateForIllness;
import com.bramelia.comps.data.json.JsonTemplateForIllnessClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjury;
import com.bramelia.comps.data.json.JsonTemplateForInjuryClassification;
import com.bramelia.comps.data.json.JsonTemplateForInjuryMechanism;
import com.bramelia.comps.data.json.JsonTemplateForInjuryType;
import com.bramelia.comps.data.json.JsonTemplateForTrainingStatus;
import com.bramelia.comps.data.json.JsonTemplateForTreatmentType;
import com.bramelia.comps.data.json.JsonTreatment;
import com.bramelia.comps.data.servermsg.SrDeletionRequest;
import com.bramelia.comps.data.servermsg.SrGetPain;
import com.bramelia.comps.data.servermsg.SrGetProblem;
import com.bramelia.comps.data.servermsg.SrGetProblemDetails;
import com.bramelia.comps.data.servermsg.SrGetTreatmentDetails;
import com.bramelia.comps.data.servermsg.SrSaveNote;
import com.bramelia.comps.data.servermsg.SrSavePain;
import com.bramelia.comps.data.servermsg.SrSaveProblem;
import com.bramelia.comps.data.servermsg.SrSaveTreatment;
import com.bramelia.comps.data.servermsg.SrUpdateImportantInformation;
import com.bramelia.comps.util.JsonUtils;

import java.util.Date;
import java.util.Objects;

/**
 * Stand-in for the back-end server, which can't be had here: an athlete's record. Saves and reads
 * of injuries and illnesses (problems), pain, treatments and notes, deletions and the important
 * information. Every change is pushed as PatientEvent to the institution's other clients.
 * Registers part 2's other handler groups too (attachments, event log, chat, PDF).
 */
public class RecordHandlers {

    public static void register(Handlers h) {
        h.on(SrSaveProblem.class, RecordHandlers::saveProblem);
        h.on(SrGetProblem.class, RecordHandlers::getProblem);
        h.on(SrGetProblemDetails.class, RecordHandlers::getProblemDetails);
        h.on(SrSavePain.class, RecordHandlers::savePain);
        h.on(SrGetPain.class, RecordHandlers::getPain);
        h.on(SrSaveTreatment.class, RecordHandlers::saveTreatment);
        h.on(SrGetTreatmentDetails.class, RecordHandlers::getTreatmentDetails);
        h.on(SrSaveNote.class, RecordHandlers::saveNote);
        h.on(SrDeletionRequest.class, RecordHandlers::delete);
        h.on(SrUpdateImportantInformation.class, RecordHandlers::updateImportantInformation);
        // Part 2's other groups, one file each.
        AttachmentHandlers.register(h);
        EventLogHandlers.register(h);
        ChatHandlers.register(h);
        PdfHandlers.register(h);
    }

    // ----- lookups: live records of the caller's institution, else Fail -----

    static JsonProblem problem(Call c, Long id) {
        JsonProblem p = c.store.problems.get(id);
        if (p == null)
            throw Fail.user("Injury or illness not found");
        c.patient(p.patient);
        return p;
    }

    static JsonTreatment treatment(Call c, Long id) {
        JsonTreatment t = c.store.treatments.get(id);
        if (t == null)
            throw Fail.user("Treatment not found");
        c.patient(t.patient);
        return t;
    }

    /** A template of that class the institution sees (global or its own, deleted ones too), else Fail; null for a null id. */
    static <T extends JsonGenericTemplate> T template(Call c, Long id, Class<T> cls, String what) {
        if (id == null)
            return null;
        JsonGenericTemplate t = c.store.templates.get(id);
        if (t == null || t.getClass() != cls || t.institution != null && t.institution != c.institution())
            throw Fail.user(what + " not found");
        return cls.cast(t);
    }

    // ----- injuries and illnesses -----

    /**
     * Creates or updates a problem. The id is nevv's, else old's (edits from the report dialogs
     * send a fresh nevv without id). An update takes the editable fields from nevv, and the
     * resolved date only when nevv carries the id (resolve/unresolve and status updates); the
     * report dialogs' nevv has none, so the stored one stays. No check of old against the stored
     * state: status updates send the changed problem as old too.
     */
    static void saveProblem(SrSaveProblem req, Call c) {
        JsonProblem nevv = req.nevv;
        if (nevv == null)
            throw Fail.api("nevv missing");
        Long id = nevv.id != null ? nevv.id : req.old == null ? null : req.old.id;
        Date now = new Date();
        JsonProblem p;
        if (id == null) {
            if (nevv.problemType == null)
                throw Fail.api("The problem type is missing");
            p = new JsonProblem();
            p.id = c.store.newId();
            p.problemType = nevv.problemType;
            p.patient = c.patient(nevv.patient).id;
            p.registeredBy = c.me();
            p.firstSaved = now;
            p.resolvedOn = nevv.resolvedOn;
        } else {
            // A copy, so a refused change leaves the stored problem as it was.
            p = JsonUtils.jsonCopy(problem(c, id));
            if (nevv.id != null)
                p.resolvedOn = nevv.resolvedOn;
        }
        p.theTime = nevv.theTime;
        p.problemDescription = nevv.problemDescription;
        p.returnToTraining = nevv.returnToTraining;
        p.trainingStatus = nevv.trainingStatus;
        p.dashboardComment = nevv.dashboardComment;
        p.problemTemplate = nevv.problemTemplate;
        p.illnessClassification = nevv.illnessClassification;
        p.injuryClassification = nevv.injuryClassification;
        p.injuryType = nevv.injuryType;
        p.injuryActivity = nevv.injuryActivity;
        p.injuryAction = nevv.injuryAction;
        p.bodyChart = nevv.bodyChart;
        if (p.theTime == null)
            throw Fail.user("The date is missing");
        if (p.dashboardComment != null && p.dashboardComment.length() > JsonProblem.DASHBOARD_COMMENT_MAX_LENGTH)
            throw Fail.user("The status comment is longer than " + JsonProblem.DASHBOARD_COMMENT_MAX_LENGTH + " characters");
        template(c, p.trainingStatus, JsonTemplateForTrainingStatus.class, "Training status");
        if (p.problemType == ProblemType.Injury) {
            p.cachedName = nameOf(template(c, p.problemTemplate, JsonTemplateForInjury.class, "Injury"));
            template(c, p.injuryType, JsonTemplateForInjuryType.class, "Injury type");
            template(c, p.injuryClassification, JsonTemplateForInjuryClassification.class, "Classification");
            template(c, p.injuryActivity, JsonTemplateForActivity.class, "Activity");
            template(c, p.injuryAction, JsonTemplateForInjuryMechanism.class, "Action");
        } else {
            p.cachedName = nameOf(template(c, p.problemTemplate, JsonTemplateForIllness.class, "Illness"));
            template(c, p.illnessClassification, JsonTemplateForIllnessClassification.class, "Classification");
        }
        p.lastEditedBy = c.me();
        p.lastSaved = now;
        c.store.problems.put(p);
        putProblem(c, p);
        c.events.patientChanged(c.institution(), p.patient);
    }

    /** The display name the client shows, "<code> <name>" (its own toString, which translates nothing). */
    private static String nameOf(JsonGenericTemplate problemTemplate) {
        if (problemTemplate == null)
            throw Fail.user("The diagnosis is missing");
        return problemTemplate.toString();
    }

    /** Puts the problem into the reply's array for its type. */
    private static void putProblem(Call c, JsonProblem p) {
        if (p.problemType == ProblemType.Injury)
            c.reply.injuries = new JsonProblem[] {p};
        else
            c.reply.illnesses = new JsonProblem[] {p};
    }

    static void getProblem(SrGetProblem req, Call c) {
        putProblem(c, problem(c, req.id));
    }

    /** The requested kinds linked to the problem, each an array (empty rather than absent); attachments whose bytes arrived. */
    static void getProblemDetails(SrGetProblemDetails req, Call c) {
        JsonProblem p = problem(c, req.id);
        if (req.withNotes)
            c.reply.notes = c.store.notes.all().filter(n -> Objects.equals(n.problem, p.id)).toArray(JsonNotes[]::new);
        if (req.withTreatments)
            c.reply.treatments = c.store.treatments.all().filter(t -> Objects.equals(t.problem, p.id)).toArray(JsonTreatment[]::new);
        if (req.withPain)
            c.reply.pain = painOf(c, p.id);
        if (req.withAttachments)
            c.reply.attachments = AttachmentHandlers.uploaded(c, a -> Objects.equals(a.problem, p.id));
    }

    // ----- pain -----

    /** Creates or updates a pain entry of a problem (the id is nevv's, else old's). */
    static void savePain(SrSavePain req, Call c) {
        JsonPain nevv = req.nevv;
        if (nevv == null)
            throw Fail.api("nevv missing");
        Long id = nevv.id != null ? nevv.id : req.old == null ? null : req.old.id;
        Date now = new Date();
        JsonPain p;
        if (id == null) {
            p = new JsonPain();
            p.id = c.store.newId();
            p.problem = problem(c, nevv.problem).id;
            p.registeredBy = c.me();
            p.firstSaved = now;
        } else {
            p = c.store.pain.get(id);
            if (p == null)
                throw Fail.user("Pain entry not found");
        }
        JsonProblem problem = problem(c, p.problem);
        if (nevv.theTime == null)
            throw Fail.user("The time of the pain is missing");
        p.theTime = nevv.theTime;
        p.painLevel = nevv.painLevel;
        p.lastEditedBy = c.me();
        p.lastSaved = now;
        c.store.pain.put(p);
        c.reply.pain = new JsonPain[] {p};
        c.events.patientChanged(c.institution(), problem.patient);
    }

    static void getPain(SrGetPain req, Call c) {
        c.reply.pain = painOf(c, problem(c, req.problemId).id);
    }

    private static JsonPain[] painOf(Call c, long problem) {
        return c.store.pain.all().filter(p -> Objects.equals(p.problem, problem)).toArray(JsonPain[]::new);
    }

    // ----- treatments -----

    /** Creates or updates a treatment; nevv never has the id, edits carry it in old. */
    static void saveTreatment(SrSaveTreatment req, Call c) {
        JsonTreatment nevv = req.nevv;
        if (nevv == null)
            throw Fail.api("nevv missing");
        Long id = nevv.id != null ? nevv.id : req.old == null ? null : req.old.id;
        Date now = new Date();
        JsonTreatment t;
        if (id == null) {
            t = new JsonTreatment();
            t.id = c.store.newId();
            t.patient = c.patient(nevv.patient).id;
            t.registeredBy = c.me();
            t.firstSaved = now;
        } else {
            t = treatment(c, id);
        }
        if (nevv.theTime == null)
            throw Fail.user("The date is missing");
        if (template(c, nevv.treatmentType, JsonTemplateForTreatmentType.class, "Treatment type") == null)
            throw Fail.user("The treatment type is missing");
        if (nevv.problem != null && !Objects.equals(problem(c, nevv.problem).patient, t.patient))
            throw Fail.api("The injury or illness is another athlete's");
        t.theTime = nevv.theTime;
        t.problem = nevv.problem;
        t.treatmentType = nevv.treatmentType;
        t.treatmentDescription = nevv.treatmentDescription;
        t.lastEditedBy = c.me();
        t.lastSaved = now;
        c.store.treatments.put(t);
        c.reply.treatments = new JsonTreatment[] {t};
        c.events.patientChanged(c.institution(), t.patient);
    }

    static void getTreatmentDetails(SrGetTreatmentDetails req, Call c) {
        JsonTreatment t = treatment(c, req.id);
        if (req.withAttachments)
            c.reply.attachments = AttachmentHandlers.uploaded(c, a -> Objects.equals(a.treatment, t.id));
    }

    // ----- notes -----

    /**
     * A new note (no id) is the patient's or the problem's: it gets its time (now) and, for a
     * problem note, the problem's patient. An edit changes only the text.
     */
    static void saveNote(SrSaveNote req, Call c) {
        JsonNotes in = req.notes;
        if (in == null)
            throw Fail.api("notes missing");
        if (in.theText == null || in.theText.isBlank())
            throw Fail.user("The note is empty");
        Date now = new Date();
        JsonNotes n;
        if (in.id == null) {
            n = new JsonNotes();
            n.id = c.store.newId();
            if (in.problem != null) {
                JsonProblem p = problem(c, in.problem);
                if (in.patient != null && !Objects.equals(in.patient, p.patient))
                    throw Fail.api("The injury or illness is another athlete's");
                n.problem = p.id;
                n.patient = p.patient;
            } else {
                n.patient = c.patient(in.patient).id;
            }
            n.theTime = now;
            n.registeredBy = c.me();
            n.firstSaved = now;
        } else {
            n = c.store.notes.get(in.id);
            if (n == null)
                throw Fail.user("Note not found");
            c.patient(n.patient);
        }
        n.theText = in.theText;
        n.lastEditedBy = c.me();
        n.lastSaved = now;
        c.store.notes.put(n);
        c.reply.notes = new JsonNotes[] {n};
        c.events.patientChanged(c.institution(), n.patient);
    }

    // ----- deletions and important information -----

    /**
     * Deletes the one record the request carries: patient data vanishes from every reply (kept
     * aside in the store), a template of the caller's own institution is marked deleted (admins
     * only) and still listed. A problem with notes, treatments, pain or (uploaded) attachments is
     * refused, as the client refuses it.
     */
    static void delete(SrDeletionRequest req, Call c) {
        long patient;
        if (req.problem != null) {
            JsonProblem p = problem(c, req.problem.id);
            if (c.store.notes.all().anyMatch(n -> Objects.equals(n.problem, p.id))
                    || c.store.treatments.all().anyMatch(t -> Objects.equals(t.problem, p.id))
                    || c.store.pain.all().anyMatch(e -> Objects.equals(e.problem, p.id))
                    || AttachmentHandlers.uploaded(c, a -> Objects.equals(a.problem, p.id)).length > 0)
                throw Fail.user("Remove its notes, treatments, pain entries and attachments first");
            c.store.problems.delete(p.id);
            patient = p.patient;
        } else if (req.treatment != null) {
            JsonTreatment t = treatment(c, req.treatment.id);
            c.store.treatments.delete(t.id);
            patient = t.patient;
        } else if (req.notes != null) {
            JsonNotes n = c.store.notes.get(req.notes.id);
            if (n == null)
                throw Fail.user("Note not found");
            patient = c.patient(n.patient).id;
            c.store.notes.delete(n.id);
        } else if (req.pain != null) {
            JsonPain p = c.store.pain.get(req.pain.id);
            if (p == null)
                throw Fail.user("Pain entry not found");
            patient = problem(c, p.problem).patient;
            c.store.pain.delete(p.id);
        } else if (req.attachment != null) {
            patient = AttachmentHandlers.patientOf(c, AttachmentHandlers.attachment(c, req.attachment.id));
            c.store.attachments.delete(req.attachment.id);
        } else if (req.template != null) {
            JsonGenericTemplate t = c.store.templates.get(req.template.id);
            if (t == null || !Objects.equals(t.institution, c.institution()))
                throw Fail.user("Only your institution's own templates can be deleted");
            c.requireAdmin();
            t.isDeleted = true;
            t.changedBy = c.me();
            return;
        } else {
            throw Fail.api("Nothing to delete");
        }
        c.events.patientChanged(c.institution(), patient);
    }

    static void updateImportantInformation(SrUpdateImportantInformation req, Call c) {
        JsonPatient p = c.patient(req.patient);
        p.importantInformation = req.importantInformation;
        c.reply.patients = new JsonPatient[] {p};
        c.events.patientChanged(c.institution(), p.id);
    }
}
