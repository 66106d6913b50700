package stubserver;

import com.bramelia.comps.data.enums.MfaStatus;
import com.bramelia.comps.data.json.JsonAttachment;
import com.bramelia.comps.data.json.JsonEmployment;
import com.bramelia.comps.data.json.JsonGenericTemplate;
import com.bramelia.comps.data.json.JsonGroup;
import com.bramelia.comps.data.json.JsonInstitution;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPain;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonPreferences;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonRealUser;
import com.bramelia.comps.data.json.JsonSelfReporting;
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
import com.bramelia.comps.data.json.JsonXpsGroupForTrainerChat;
import com.bramelia.comps.data.json.JsonXpsTrainer;
import com.bramelia.comps.data.servermsg.SrSaveXpsChat;
import com.bramelia.comps.util.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the back-end server, which can't be had here: its whole data, kept in memory and
 * loaded at start from the seed file (seed.json beside this class). Entities are the client's own
 * JSON classes; what they lack (passwords, group to institution links, ...) is in small holder
 * classes here. Handlers run one at a time (the servlet locks the store), so no other locking.
 */
public class Store {

    /** A sign-in: the user the client sees plus what only the server knows. */
    public static class User {
        public JsonRealUser realUser;
        public String login;
        public String password;
        public boolean mustChangePassword;
        /** NotUsed, NeedToInitialize (not enrolled yet) or CodeNeeded (enrolled). */
        public MfaStatus mfa = MfaStatus.NotUsed;
        /** The code SrDoMfa accepts for this user. */
        public String mfaCode;
    }

    /** A group and the institution it belongs to (the client never sees that link). */
    public static class Group {
        public Long institution;
        public JsonGroup group;
    }

    /** A trainer the XPS platform knows, in an institution, for the groups (teams) listed. */
    public static class Trainer {
        public Long institution;
        public Long[] groups;
        public JsonXpsTrainer trainer;
    }

    /** An XPS chat group of an institution, for the groups (teams) listed. */
    public static class ChatGroup {
        public Long institution;
        public Long[] groups;
        public JsonXpsGroupForTrainerChat chat;
    }

    /** Live rows by id, in insertion order; deleted ones are kept aside and never returned. */
    public static class Table<T> {
        private final Function<T, Long> idOf;
        public final LinkedHashMap<Long, T> rows = new LinkedHashMap<>();
        public final LinkedHashMap<Long, T> deleted = new LinkedHashMap<>();

        Table(Function<T, Long> idOf) {
            this.idOf = idOf;
        }

        /** The live row, or null if unknown or deleted. */
        public T get(Long id) {
            return id == null ? null : rows.get(id);
        }

        public T put(T row) {
            rows.put(idOf.apply(row), row);
            return row;
        }

        public void delete(Long id) {
            T row = rows.remove(id);
            if (row != null)
                deleted.put(id, row);
        }

        public Stream<T> all() {
            return new ArrayList<>(rows.values()).stream();
        }

        void load(T[] seed) {
            if (seed != null)
                for (T row : seed)
                    put(row);
        }
    }

    /** The seed file's shape: arrays of entities, dates may be written "@D-10" (today minus 10 days). */
    static class Seed {
        String tosVersion, ppVersion;
        JsonInstitution[] institutions;
        User[] users;
        JsonEmployment[] employments;
        Group[] groups;
        JsonPatient[] patients;
        JsonTemplateForTrainingStatus[] trainingStatusTemplates;
        JsonTemplateForInjuryType[] injuryTypes;
        JsonTemplateForInjuryClassification[] injuryClassifications;
        JsonTemplateForIllnessClassification[] illnessClassifications;
        JsonTemplateForActivity[] activityTemplates;
        JsonTemplateForInjuryMechanism[] injuryMechanisms;
        JsonTemplateForTreatmentType[] treatmentTypes;
        JsonTemplateForInjury[] injuryTemplates;
        JsonTemplateForIllness[] illnessTemplates;
        JsonProblem[] problems;
        JsonTreatment[] treatments;
        JsonNotes[] notes;
        JsonPain[] pain;
        JsonAttachment[] attachments;
        /** Attachment id (as text) to its content, as text. */
        Map<String, String> attachmentTexts;
        JsonSelfReporting[] selfReportings;
        JsonPreferences[] prefs;
        Trainer[] trainers;
        ChatGroup[] chatGroups;
    }

    /** The latest legal versions; users who accepted older ones are asked again. */
    public String tosVersion, ppVersion;

    public final Table<JsonInstitution> institutions = new Table<>(i -> i.id);
    public final Table<User> users = new Table<>(u -> u.realUser.id);
    public final Table<JsonEmployment> employments = new Table<>(e -> e.id);
    public final Table<Group> groups = new Table<>(g -> g.group.id);
    public final Table<JsonPatient> patients = new Table<>(p -> p.id);
    /** All 9 template classes in one table: template ids are unique across the classes. */
    public final Table<JsonGenericTemplate> templates = new Table<>(t -> t.id);
    public final Table<JsonProblem> problems = new Table<>(p -> p.id);
    public final Table<JsonTreatment> treatments = new Table<>(t -> t.id);
    public final Table<JsonNotes> notes = new Table<>(n -> n.id);
    public final Table<JsonPain> pain = new Table<>(p -> p.id);
    public final Table<JsonAttachment> attachments = new Table<>(a -> a.id);
    /** Attachment id to its bytes, once uploaded. */
    public final Map<Long, byte[]> attachmentBytes = new HashMap<>();
    /** Chat attachments by "userId/clientId" (the client makes the ids up). */
    public final Map<String, byte[]> chatAttachmentBytes = new HashMap<>();
    public final List<SrSaveXpsChat> chats = new ArrayList<>();
    /** Generated PDFs by id. */
    public final Map<Long, byte[]> pdfs = new HashMap<>();
    public final Table<JsonSelfReporting> selfReportings = new Table<>(s -> s.id);
    /** Preferences by prefsKey(type, institution, realUser). */
    public final Map<String, JsonPreferences> prefs = new LinkedHashMap<>();
    public final List<Trainer> trainers = new ArrayList<>();
    public final List<ChatGroup> chatGroups = new ArrayList<>();

    private final AtomicLong nextId = new AtomicLong(100_000);

    /** A new id for any kind of entity (one counter for all, so ids never clash across kinds). */
    public long newId() {
        return nextId.incrementAndGet();
    }

    /** A fresh store holding the seed file's data. */
    public static Store fromSeed() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            return fromSeed(new String(Objects.requireNonNull(in, "seed.json").readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static Store fromSeed(String json) {
        Seed seed = JsonUtils.GSON.fromJson(relativeDates(json), Seed.class);
        Store s = new Store();
        s.tosVersion = seed.tosVersion;
        s.ppVersion = seed.ppVersion;
        s.institutions.load(seed.institutions);
        s.users.load(seed.users);
        s.employments.load(seed.employments);
        s.groups.load(seed.groups);
        s.patients.load(seed.patients);
        for (JsonGenericTemplate[] kind : new JsonGenericTemplate[][] {seed.trainingStatusTemplates, seed.injuryTypes,
                seed.injuryClassifications, seed.illnessClassifications, seed.activityTemplates, seed.injuryMechanisms,
                seed.treatmentTypes, seed.injuryTemplates, seed.illnessTemplates})
            s.templates.load(kind);
        s.problems.load(seed.problems);
        s.treatments.load(seed.treatments);
        s.notes.load(seed.notes);
        s.pain.load(seed.pain);
        s.attachments.load(seed.attachments);
        if (seed.attachmentTexts != null)
            seed.attachmentTexts.forEach((id, text) -> s.attachmentBytes.put(Long.valueOf(id), text.getBytes(StandardCharsets.UTF_8)));
        s.selfReportings.load(seed.selfReportings);
        if (seed.prefs != null)
            for (JsonPreferences p : seed.prefs)
                s.prefs.put(prefsKey(p), p);
        if (seed.trainers != null)
            s.trainers.addAll(Arrays.asList(seed.trainers));
        if (seed.chatGroups != null)
            s.chatGroups.addAll(Arrays.asList(seed.chatGroups));
        return s;
    }

    private static final Pattern RELATIVE_DATE = Pattern.compile("\"@D([+-]\\d+)?\"");

    /** "@D", "@D-10", "@D+14" become today (minus/plus days) at noon, as epoch millis: readable as LocalDate, Date and ZonedDateTime. */
    static String relativeDates(String json) {
        Matcher m = RELATIVE_DATE.matcher(json);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1)));
            m.appendReplacement(sb, String.valueOf(day.atTime(LocalTime.NOON).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ----- lookups shared by the handlers -----

    public User userByLogin(String login) {
        return users.all().filter(u -> u.login.equalsIgnoreCase(login.trim())).findFirst().orElse(null);
    }

    /** The live employment of a user in an institution, or null. */
    public JsonEmployment employment(long realUser, long institution) {
        return employments.all().filter(e -> !e.isDeleted && Objects.equals(e.realUser, realUser) && Objects.equals(e.institution, institution))
                .findFirst().orElse(null);
    }

    /** The institutions a user works in (live employments, institutions not deleted). */
    public List<JsonInstitution> institutionsOf(long realUser) {
        return employments.all().filter(e -> !e.isDeleted && Objects.equals(e.realUser, realUser))
                .map(e -> institutions.get(e.institution)).filter(i -> i != null && !i.isDeleted).collect(Collectors.toList());
    }

    /** Templates of a class the institution sees: global ones and its own, soft-deleted ones too. */
    public <T extends JsonGenericTemplate> List<T> templatesOf(Class<T> cls, long institution) {
        return templates.all().filter(t -> t.getClass() == cls && (t.institution == null || t.institution == institution))
                .map(cls::cast).collect(Collectors.toList());
    }

    public JsonTemplateForTrainingStatus trainingStatus(Long id) {
        return templates.get(id) instanceof JsonTemplateForTrainingStatus ? (JsonTemplateForTrainingStatus) templates.get(id) : null;
    }

    public static String prefsKey(JsonPreferences p) {
        return p.theType + "/" + p.institution + "/" + p.realUser;
    }

    /** Live problems of a patient. */
    public List<JsonProblem> problemsOf(long patient) {
        return problems.all().filter(p -> Objects.equals(p.patient, patient)).collect(Collectors.toList());
    }

    public List<JsonTreatment> treatmentsOf(long patient) {
        return treatments.all().filter(t -> Objects.equals(t.patient, patient)).collect(Collectors.toList());
    }

    /** Live notes of a patient, problem notes included. */
    public List<JsonNotes> notesOf(long patient) {
        return notes.all().filter(n -> Objects.equals(n.patient, patient)).collect(Collectors.toList());
    }

    /** Live pain entries of the patient's live problems. */
    public List<JsonPain> painOf(long patient) {
        List<Long> ids = problemsOf(patient).stream().map(p -> p.id).collect(Collectors.toList());
        return pain.all().filter(p -> ids.contains(p.problem)).collect(Collectors.toList());
    }
}
