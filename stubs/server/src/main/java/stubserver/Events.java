package stubserver;

import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.wsmsg.toclient.OutgoingBase;
import com.bramelia.comps.data.wsmsg.toclient.PatientEvent;
import com.bramelia.comps.data.wsmsg.toclient.SelfReportingEvent;
import com.bramelia.comps.util.JsonUtils;

import jakarta.websocket.Session;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the back-end server, which can't be had here: the open websocket connections and
 * the events pushed to them. Handlers call patientChanged after any change of a patient's record
 * and selfReportingChanged after a self-report is created or its read state changes; each goes to
 * every connection of that institution that asked for that kind of event.
 */
public class Events {

    /** One open websocket, for the session whose token opened it. */
    static class Conn {
        final Session ws;
        final Sessions.Session session;
        volatile boolean patients, selfReports;

        Conn(Session ws, Sessions.Session session) {
            this.ws = ws;
            this.session = session;
        }
    }

    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();

    void add(Conn c) {
        conns.add(c);
    }

    void remove(Conn c) {
        conns.remove(c);
    }

    /** Sends PatientEvent to the institution's connections with a patient listener. */
    public void patientChanged(long institution, long patient) {
        PatientEvent e = new PatientEvent();
        e.patient = patient;
        for (Conn c : conns)
            if (c.patients && Objects.equals(c.session.institution, institution))
                send(c, e);
    }

    /** Sends SelfReportingEvent to the institution's connections with a self-reporting listener. */
    public void selfReportingChanged(long institution, JsonSelfReporting sr) {
        SelfReportingEvent e = new SelfReportingEvent();
        e.patient = sr.patient;
        e.selfReportingEntry = sr.id;
        e.readByOrNull = sr.readBy;
        for (Conn c : conns)
            if (c.selfReports && Objects.equals(c.session.institution, institution))
                send(c, e);
    }

    /** Whether a connection opened with this token asked for patient events (or self-reporting events); for tests. */
    public boolean isListening(String token, boolean forSelfReports) {
        return conns.stream().anyMatch(c -> c.session.token.equals(token) && (forSelfReports ? c.selfReports : c.patients));
    }

    static void send(Conn c, OutgoingBase message) {
        if (c.ws.isOpen())
            c.ws.getAsyncRemote().sendText(JsonUtils.toJson(message));
    }
}
