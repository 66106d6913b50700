package stubserver;

import com.bramelia.comps.MedicalConstants.ProblemType;
import com.bramelia.comps.data.json.HealthCareEvent;
import com.bramelia.comps.data.json.JsonNotes;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonProblem;
import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.json.JsonTreatment;
import com.bramelia.comps.data.servermsg.SrGetEventLog;
import com.bramelia.comps.data.servermsg.SrGetEventLog.EventLogType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the back-end server, which can't be had here: the event log. Injuries, illnesses,
 * notes, treatments and self-reports of one athlete or of a group's athletes, optionally of one
 * type, newest first, a page at a time. The page id tells where the next page starts (the last
 * event's sort key), so events saved between two pages neither repeat nor vanish from the pages
 * still to come; it is null after the last page.
 */
public class EventLogHandlers {

    static final int DEFAULT_PAGE_SIZE = 50;

    public static void register(Handlers h) {
        h.on(SrGetEventLog.class, EventLogHandlers::getEventLog);
    }

    /** Where an event sorts: day, first save and id, each newest (largest) first. */
    record Key(long day, long firstSaved, long id) {

        static final Comparator<Key> NEWEST_FIRST = Comparator.comparingLong(Key::day).thenComparingLong(Key::firstSaved)
                .thenComparingLong(Key::id).reversed();

        static Key of(HealthCareEvent e) {
            return new Key(e.getTheTime().toEpochDay(), e.getFirstSaved() == null ? 0 : e.getFirstSaved().getTime(), idOf(e));
        }

        String pageId() {
            return day + "_" + firstSaved + "_" + id;
        }

        static Key parse(String pageId) {
            try {
                String[] parts = pageId.split("_");
                return new Key(Long.parseLong(parts[0]), Long.parseLong(parts[1]), Long.parseLong(parts[2]));
            } catch (RuntimeException e) {
                throw Fail.api("Unknown pageId " + pageId);
            }
        }
    }

    static long idOf(HealthCareEvent e) {
        if (e instanceof JsonProblem)
            return ((JsonProblem) e).id;
        if (e instanceof JsonNotes)
            return ((JsonNotes) e).id;
        if (e instanceof JsonTreatment)
            return ((JsonTreatment) e).id;
        return ((JsonSelfReporting) e).id;
    }

    public static void getEventLog(SrGetEventLog req, Call c) {
        Set<Long> patients = patients(req, c);
        EventLogType type = req.filteredType;
        List<HealthCareEvent> all = new ArrayList<>();
        if (type == null || type == EventLogType.Injuries || type == EventLogType.Illnesses)
            c.store.problems.all().filter(p -> patients.contains(p.patient))
                    .filter(p -> type == null || (type == EventLogType.Injuries) == (p.problemType == ProblemType.Injury)).forEach(all::add);
        if (type == null || type == EventLogType.Notes)
            c.store.notes.all().filter(n -> patients.contains(n.patient)).forEach(all::add);
        if (type == null || type == EventLogType.Treatments)
            c.store.treatments.all().filter(t -> patients.contains(t.patient)).forEach(all::add);
        if (type == null || type == EventLogType.SelfReporting)
            c.store.selfReportings.all().filter(s -> patients.contains(s.patient)).forEach(all::add);

        Key after = req.pageId == null ? null : Key.parse(req.pageId);
        int size = req.maxResults < 1 ? DEFAULT_PAGE_SIZE : req.maxResults;
        List<HealthCareEvent> rest = all.stream().filter(e -> e.getTheTime() != null)
                .filter(e -> after == null || Key.NEWEST_FIRST.compare(Key.of(e), after) > 0)
                .sorted(Comparator.comparing(Key::of, Key.NEWEST_FIRST)).collect(Collectors.toList());
        List<HealthCareEvent> page = rest.subList(0, Math.min(size, rest.size()));

        c.reply.pageId = rest.size() > size ? Key.of(page.get(page.size() - 1)).pageId() : null;
        c.reply.injuries = of(page, JsonProblem.class).filter(p -> p.problemType == ProblemType.Injury).toArray(JsonProblem[]::new);
        c.reply.illnesses = of(page, JsonProblem.class).filter(p -> p.problemType != ProblemType.Injury).toArray(JsonProblem[]::new);
        c.reply.notes = of(page, JsonNotes.class).toArray(JsonNotes[]::new);
        c.reply.treatments = of(page, JsonTreatment.class).toArray(JsonTreatment[]::new);
        c.reply.selfReportings = of(page, JsonSelfReporting.class).toArray(JsonSelfReporting[]::new);
    }

    private static <T> Stream<T> of(List<HealthCareEvent> events, Class<T> cls) {
        return events.stream().filter(cls::isInstance).map(cls::cast);
    }

    /** The athlete asked for (he wins over the group) or the group's live athletes, all of the caller's institution. */
    private static Set<Long> patients(SrGetEventLog req, Call c) {
        if (req.patientId != null)
            return Set.of(c.patient(req.patientId).id);
        Store.Group g = req.group == null ? null : c.store.groups.get(req.group.id);
        if (g == null || !Objects.equals(g.institution, c.institution()))
            throw Fail.user("Group not found");
        return g.group.patients == null ? Set.of()
                : Stream.of(g.group.patients).map(c.store.patients::get).filter(p -> p != null && !p.isDeleted)
                        .map((JsonPatient p) -> p.id).collect(Collectors.toSet());
    }
}
