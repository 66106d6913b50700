package stubserver;

import com.bramelia.comps.MedicalConstants.ProblemType;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonGroup;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPain;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonPatientSummary;
import com.bramelia.comps.data.json.JsonPreferences;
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
import com.bramelia.comps.data.servermsg.GeneralServerReply;
import com.bramelia.comps.data.servermsg.SrGetGroups;
import com.bramelia.comps.data.servermsg.SrGetPatientDetails;
import com.bramelia.comps.data.servermsg.SrGetPatientSummaries;
import com.bramelia.comps.data.servermsg.SrGetPatients;
import com.bramelia.comps.data.servermsg.SrGetRealUser;
import com.bramelia.comps.data.servermsg.SrGetTemplates;
import com.bramelia.comps.data.servermsg.SrSavePrefs;
import com.bramelia.comps.data.servermsg.SrSaveTemplate;
import com.bramelia.comps.util.JsonUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.Handlers.Access;

/**
 * Stand-in for the back-end server, which can't be had here: groups, athletes and their
 * summaries and details, users, templates and preferences, all scoped to the caller's selected
 * institution.
 */
public class DataHandlers {

    public static final List<Class<? extends JsonGenericTemplate>> TEMPLATE_CLASSES = List.of(JsonTemplateForInjury.class,
            JsonTemplateForIllness.class, JsonTemplateForInjuryType.class, JsonTemplateForInjuryClassification.class,
            JsonTemplateForIllnessClassification.class, JsonTemplateForInjuryMechanism.class, JsonTemplateForActivity.class,
            JsonTemplateForTreatmentType.class, JsonTemplateForTrainingStatus.class);

    public static void register(Handlers h) {
        h.on(SrGetGroups.class, DataHandlers::getGroups);
        h.on(SrGetPatientSummaries.class, DataHandlers::getPatientSummaries);
        h.on(SrGetPatientDetails.class, DataHandlers::getPatientDetails);
        h.on(SrGetPatients.class, DataHandlers::getPatients);
        h.on(SrGetRealUser.class, DataHandlers::getRealUser);
        h.on(SrGetTemplates.class, Access.INSTITUTION, DataHandlers::getTemplates);
        h.on(SrSaveTemplate.class, DataHandlers::saveTemplate);
        h.on(SrSavePrefs.class, Access.INSTITUTION, DataHandlers::savePrefs);
    }

    /** Visible groups of the institution, each listing its live athletes. */
    static void getGroups(SrGetGroups req, Call c) {
        c.reply.groups = c.store.groups.all().filter(g -> Objects.equals(g.institution, c.institution()) && !g.group.hidden)
                .map(g -> withLivePatients(c, g.group)).toArray(JsonGroup[]::new);
    }

    private static JsonGroup withLivePatients(Call c, JsonGroup g) {
        JsonGroup copy = JsonUtils.jsonCopy(g);
        copy.patients = livePatients(c, g).map(p -> p.id).toArray(Long[]::new);
        return copy;
    }

    private static Stream<JsonPatient> livePatients(Call c, JsonGroup g) {
        return g.patients == null ? Stream.empty()
                : Stream.of(g.patients).map(c.store.patients::get).filter(p -> p != null && !p.isDeleted);
    }

    static void getPatientSummaries(SrGetPatientSummaries req, Call c) {
        Store.Group g = req.group == null ? null : c.store.groups.get(req.group.id);
        if (g == null || !Objects.equals(g.institution, c.institution()))
            throw Fail.user("Group not found");
        c.reply.summaries = livePatients(c, g.group).map(p -> summary(c.store, p)).toArray(JsonPatientSummary[]::new);
    }

    static void getPatientDetails(SrGetPatientDetails req, Call c) {
        JsonPatient p = c.patient(req.id);
        LocalDate from = req.from == null ? LocalDate.MIN : day(req.from, req.getZone());
        LocalDate to = req.to == null ? LocalDate.MAX : day(req.to, req.getZone());
        c.reply.summaries = new JsonPatientSummary[] {summary(c.store, p)};
        List<JsonProblem> problems = c.store.problemsOf(p.id).stream().filter(e -> within(e, from, to)).collect(Collectors.toList());
        if (req.withInjuries)
            c.reply.injuries = problems.stream().filter(e -> e.problemType == ProblemType.Injury).toArray(JsonProblem[]::new);
        if (req.withIllnesses)
            c.reply.illnesses = problems.stream().filter(e -> e.problemType == ProblemType.Illness).toArray(JsonProblem[]::new);
        if (req.withNotes)
            c.reply.notes = c.store.notesOf(p.id).stream().filter(e -> within(e, from, to)).toArray(JsonNotes[]::new);
        if (req.withTreatments)
            c.reply.treatments = c.store.treatmentsOf(p.id).stream().filter(e -> within(e, from, to)).toArray(JsonTreatment[]::new);
        if (req.withPain)
            c.reply.pain = c.store.painOf(p.id).stream()
                    .filter(e -> e.theTime == null || !e.theTime.toLocalDate().isBefore(from) && !e.theTime.toLocalDate().isAfter(to))
                    .toArray(JsonPain[]::new);
    }

    private static LocalDate day(long epochMs, ZoneId zone) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(epochMs), zone == null ? ZoneId.systemDefault() : zone);
    }

    private static boolean within(HealthCareEvent e, LocalDate from, LocalDate to) {
        LocalDate t = e.getTheTime();
        return t == null || !t.isBefore(from) && !t.isAfter(to);
    }

    /**
     * The patient's state for the dashboard: open problems (not resolved, with a training status)
     * worst first (severity, then later return to training, then newer); those not Green affect
     * training; the latest treatment and note.
     */
    public static JsonPatientSummary summary(Store store, JsonPatient p) {
        Comparator<JsonProblem> worstFirst = Comparator
                .comparing((JsonProblem e) -> store.trainingStatus(e.trainingStatus).severity)
                .thenComparing(e -> e.returnToTraining, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(e -> e.theTime, Comparator.nullsFirst(Comparator.naturalOrder())).reversed();
        List<JsonProblem> open = store.problemsOf(p.id).stream()
                .filter(e -> e.resolvedOn == null && store.trainingStatus(e.trainingStatus) != null && store.trainingStatus(e.trainingStatus).severity != null)
                .sorted(worstFirst).collect(Collectors.toList());
        JsonPatientSummary s = new JsonPatientSummary();
        s.patient = p;
        s.theWorstThingRightNow = open.isEmpty() ? null : open.get(0);
        s.theWorstInjuryRightNow = open.stream().filter(e -> e.problemType == ProblemType.Injury).findFirst().orElse(null);
        s.theWorstIllnessRightNow = open.stream().filter(e -> e.problemType == ProblemType.Illness).findFirst().orElse(null);
        s.returnToTraining = s.theWorstThingRightNow == null ? null : s.theWorstThingRightNow.returnToTraining;
        s.allProblemsEffectingTraining = open.stream()
                .filter(e -> store.trainingStatus(e.trainingStatus).severity != JsonTemplateForTrainingStatus.Severity.Green)
                .toArray(JsonProblem[]::new);
        Comparator<HealthCareEvent> newest = Comparator.comparing(HealthCareEvent::getTheTime, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(HealthCareEvent::getFirstSaved, Comparator.nullsFirst(Comparator.naturalOrder()));
        s.latestTreatment = store.treatmentsOf(p.id).stream().max(newest).orElse(null);
        s.latestNote = store.notesOf(p.id).stream().max(newest).orElse(null);
        return s;
    }

    /** The requested patients of the institution, deleted ones too (old references must resolve). */
    static void getPatients(SrGetPatients req, Call c) {
        c.reply.patients = req.ids == null ? new JsonPatient[0]
                : Stream.of(req.ids).map(id -> c.store.patients.get(id))
                        .filter(p -> p != null && Objects.equals(p.institution, c.institution())).toArray(JsonPatient[]::new);
    }

    static void getRealUser(SrGetRealUser req, Call c) {
        Store.User u = c.store.users.get(req.id);
        if (u == null)
            throw Fail.user("User not found");
        c.reply.realUser = JsonUtils.jsonCopy(u.realUser);
    }

    static void getTemplates(SrGetTemplates req, Call c) {
        putTemplates(c, templateClass(req.className));
    }

    private static Class<? extends JsonGenericTemplate> templateClass(String name) {
        return TEMPLATE_CLASSES.stream().filter(cls -> cls.getName().equals(name)).findFirst()
                .orElseThrow(() -> Fail.api("Not a template class: " + name));
    }

    /** Puts all templates of the class the institution sees (global, own, own deleted) into the reply's array for that class. */
    public static void putTemplates(Call c, Class<? extends JsonGenericTemplate> cls) {
        List<? extends JsonGenericTemplate> list = c.store.templatesOf(cls, c.institution());
        setArray(c.reply, cls, list.toArray((Object[]) Array.newInstance(cls, 0)));
    }

    private static void setArray(GeneralServerReply reply, Class<?> componentType, Object[] array) {
        try {
            for (Field f : GeneralServerReply.class.getDeclaredFields())
                if (f.getType().isArray() && f.getType().getComponentType() == componentType)
                    f.set(reply, array);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates or updates a template of the caller's institution (admins only); the reply holds just the saved one. */
    static void saveTemplate(SrSaveTemplate req, Call c) {
        c.requireAdmin();
        Class<? extends JsonGenericTemplate> cls = templateClass(req.className);
        JsonGenericTemplate t = req.json == null ? null : JsonUtils.GSON.fromJson(req.json, cls);
        if (t == null)
            throw Fail.api("Template missing");
        Long id = req.id != null ? req.id : t.id;
        if (t.name == null || t.name.isBlank())
            t.name = req.name;
        if (t.name == null || t.name.isBlank())
            throw Fail.user("The name is missing");
        if (t instanceof JsonTemplateForTrainingStatus && ((JsonTemplateForTrainingStatus) t).severity == null)
            throw Fail.user("A training status needs a severity");
        if (id == null) {
            t.id = c.store.newId();
            t.registeredBy = c.me();
        } else {
            JsonGenericTemplate old = c.store.templates.get(id);
            if (old == null || old.getClass() != cls || !Objects.equals(old.institution, c.institution()))
                throw Fail.user("Only your institution's own templates can be changed");
            t.id = id;
            t.registeredBy = old.registeredBy;
        }
        t.institution = c.institution();
        t.changedBy = c.me();
        t.isDeleted = false;
        c.store.templates.put(t);
        c.reply.squezeIntoSomeArray(t);
    }

    /** Stores preferences of the caller's institution and/or the caller; nothing is echoed. */
    static void savePrefs(SrSavePrefs req, Call c) {
        JsonPreferences p = req.data;
        if (p == null || p.theType == null || p.institution == null && p.realUser == null)
            throw Fail.api("Preferences need a type and an owner");
        if (p.institution != null && p.institution != c.institution() || p.realUser != null && p.realUser != c.me())
            throw Fail.api("Not your preferences");
        p.calculateId();
        p.saved = new Date();
        p.savedBy = c.me();
        c.store.prefs.put(Store.prefsKey(p), p);
    }
}
