package stubserver;

import com.bramelia.comps.data.json.JsonEmployment;
import com.bramelia.comps.data.json.JsonPatient;
import com.bramelia.comps.data.servermsg.GeneralServerReply;

import java.util.Objects;

/**
 * Stand-in for the back-end server, which can't be had here: one request being handled, with the
 * caller's session (null only for Access.ANYONE without a token), the data, the events and the
 * reply the handler fills.
 */
public class Call {

    public final Store store;
    public final Sessions sessions;
    public final Events events;
    public final Sessions.Session session;
    public final GeneralServerReply reply = new GeneralServerReply();
    /** Absolute URL of the servlet as the caller reached it, for URLs handed to the client. */
    public final String servletUrl;

    Call(MedicalServerStub stub, Sessions.Session session, String servletUrl) {
        this.store = stub.store;
        this.sessions = stub.sessions;
        this.events = stub.events;
        this.session = session;
        this.servletUrl = servletUrl;
    }

    /** The caller's RealUser id. */
    public long me() {
        return session.realUser;
    }

    public Store.User user() {
        return store.users.get(session.realUser);
    }

    /** The caller's selected institution. */
    public long institution() {
        if (session == null || session.institution == null)
            throw Fail.api("No institution selected");
        return session.institution;
    }

    /** The caller's employment in the selected institution. */
    public JsonEmployment employment() {
        JsonEmployment e = store.employment(me(), institution());
        if (e == null)
            throw Fail.user("You are not employed at this institution");
        return e;
    }

    public boolean isAdmin() {
        JsonEmployment e = employment();
        return e.extra != null && e.extra.isAdmin;
    }

    public void requireAdmin() {
        if (!isAdmin())
            throw Fail.user("Only administrators may do this");
    }

    /** A live patient of the selected institution, else Fail. */
    public JsonPatient patient(Long id) {
        JsonPatient p = store.patients.get(id);
        if (p == null || p.isDeleted || !Objects.equals(p.institution, institution()))
            throw Fail.user("Athlete not found");
        return p;
    }
}
