package stubserver;

import com.bramelia.comps.data.json.JsonInstitution;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.servermsg.SrFormFromXps;
import com.bramelia.comps.data.servermsg.SrGetSelfReporting;
import com.bramelia.comps.data.servermsg.SrSetSelfReportingRead;

import java.time.LocalDate;
import java.util.Date;
import java.util.Objects;

import stubserver.Handlers.Access;

/**
 * Stand-in for the back-end server, which can't be had here: self-reports. The XPS platform posts
 * an athlete's form (SrFormFromXps, no token, e.g. with curl); the client reads one and marks it
 * read or unread. Each creation or change is pushed as SelfReportingEvent.
 */
public class SelfReportHandlers {

    public static void register(Handlers h) {
        h.on(SrFormFromXps.class, Access.ANYONE, SelfReportHandlers::formFromXps);
        h.on(SrGetSelfReporting.class, SelfReportHandlers::getSelfReporting);
        h.on(SrSetSelfReportingRead.class, SelfReportHandlers::setRead);
    }

    /** Creates a self-report for the athlete with that XPS id in the club with that XPS id. */
    static void formFromXps(SrFormFromXps req, Call c) {
        JsonInstitution club = c.store.institutions.all().filter(i -> !i.isDeleted && Objects.equals(i.xpsId, req.xpsClub))
                .findFirst().orElseThrow(() -> Fail.api("Unknown XPS club " + req.xpsClub));
        JsonPatient p = c.store.patients.all()
                .filter(e -> !e.isDeleted && Objects.equals(e.institution, club.id) && Objects.equals(e.xpsId, req.xpsPatient))
                .findFirst().orElseThrow(() -> Fail.api("Unknown XPS athlete " + req.xpsPatient + " in club " + req.xpsClub));
        JsonSelfReporting sr = new JsonSelfReporting();
        sr.id = c.store.newId();
        sr.patient = p.id;
        sr.theTime = req.formDate != null ? req.formDate : LocalDate.now();
        sr.firstSaved = sr.lastSaved = new Date();
        sr.json = req.data != null ? req.data : new JsonSelfReporting.XpsData();
        if (sr.json.bodyCharts == null)
            sr.json.bodyCharts = new JsonSelfReporting.XpsBodyChart[0];
        if (sr.json.info == null)
            sr.json.info = new JsonSelfReporting.XpsObservation[0];
        c.store.selfReportings.put(sr);
        c.reply.selfReportings = new JsonSelfReporting[] {sr};
        c.events.selfReportingChanged(club.id, sr);
    }

    static void getSelfReporting(SrGetSelfReporting req, Call c) {
        c.reply.selfReportings = new JsonSelfReporting[] {selfReporting(c, req.id)};
    }

    /** Read: read by the caller now; unread: neither. */
    static void setRead(SrSetSelfReportingRead req, Call c) {
        if (req.read == null)
            throw Fail.api("read missing");
        JsonSelfReporting sr = selfReporting(c, req.id);
        sr.readBy = req.read ? c.me() : null;
        sr.readTime = req.read ? new Date() : null;
        c.reply.selfReportings = new JsonSelfReporting[] {sr};
        c.events.selfReportingChanged(c.institution(), sr);
    }

    /** A live self-report of an athlete of the caller's institution, else Fail. */
    private static JsonSelfReporting selfReporting(Call c, Long id) {
        JsonSelfReporting sr = c.store.selfReportings.get(id);
        if (sr == null)
            throw Fail.user("Self-report not found");
        c.patient(sr.patient);
        return sr;
    }
}
