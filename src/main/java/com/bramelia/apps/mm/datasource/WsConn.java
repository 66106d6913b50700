/*
 * Keeps one client websocket open to the server given by the destination, with the access token in
 * the query string. It sends a ping every two minutes and schedules reconnects after a close or an
 * error. The constructor starts the first connect on the executor and the first tick after 60
 * seconds. onOpen then registers the message handler and re-sends the listener registrations, so
 * listeners set earlier carry over to each new session. Incoming text becomes a typed object,
 * using the class name in its msgType field, and handle routes it to the matching listener on the
 * executor. destroy sets a flag that every reconnect and tick path checks, so after it the
 * connection stays closed.
 */
package com.bramelia.apps.mm.datasource;

import com.bramelia.comps.data.wsmsg.toclient.PatientEvent;
import com.bramelia.comps.data.wsmsg.toclient.PingFromServer;
import com.bramelia.comps.data.wsmsg.toclient.SelfReportingEvent;
import com.bramelia.comps.data.wsmsg.toserver.AddPatientListener;
import com.bramelia.comps.data.wsmsg.toserver.AddSelfReportingListener;
import com.bramelia.comps.data.wsmsg.toserver.PingToServer;
import com.bramelia.comps.util.JsonUtils;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.websocket.OnMessage;

import org.glassfish.tyrus.client.ClientManager;

/**
 * Acts both as the endpoint passed to the client container and as the whole-message handler for
 * its own session, so one instance holds the session, flags and listeners across every reconnect.
 */
public class WsConn extends Endpoint implements MessageHandler.Whole {
    private String _token;
    private ServerDestination _destination;
    private Session _session;
    /**
     * Set only by destroy and never cleared; connect, onClose, onError, reconnectSoon and the tick
     * chain all check it.
     */
    private boolean _destroyed;
    /**
     * True while a reconnect is scheduled, so repeated close, error or tick calls in that wait add
     * their callbacks but do not schedule a second attempt.
     */
    private boolean _reconnecting;

    WsConn(String token, ServerDestination destination) {
        this._token = token;
        this._destination = destination;
        // The first keep-alive check runs 60 seconds after construction; tickAfter then repeats it
        // every 120 seconds.
        tickAfter(60);
        // Connect runs on the executor so the constructor returns before the handshake; a failure
        // in this first attempt is thrown inside that task.
        DataUtils.getExe().submit(() -> connect());
    }


    /**
     * The URI is the destination's websocket URL with the token added as the AccessToken query
     * parameter, so URL U and token T give U?AccessToken=T. Any failure, including a malformed URI
     * or a refused handshake, is printed and rethrown unchecked, which lets the reconnect task run
     * its failure callbacks.
     */
    private void connect() {
        // A destroyed connection (logout) stays closed, even when a reconnect was already due.
        if (_destroyed || (_session != null && _session.isOpen())) return;
        String serverPath = _destination.getWsUrl();
        String uri =   serverPath + "?AccessToken=" + _token;
        try {
            // A new client manager is created on every attempt.
            ClientManager container = ClientManager.createClient();
            container.connectToServer(this, new URI(uri));
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs once the handshake succeeds. Stored listeners are passed back through their setters so
     * each new session sends its Add...Listener messages again, not only the first one.
     */
    public void onOpen(Session session, EndpointConfig endpointConfig) {
        this._session = session;
        // Whole text messages for this session arrive in onMessage.
        session.addMessageHandler(String.class, this);
        if (session != null && _csl != null) _csl.websocketsConnected();
        // _session was set above, so the setter sends at once instead of deferring.
        if (_srl != null) setSelfReportingListener(_srl);
        if (_pl != null) setPatientListener(_pl);
    }

    /**
     * Clears the session so isOpen and sendMessage treat it as gone. Unless destroyed, a reconnect
     * is scheduled in 15 seconds and the status listener hears of a network problem.
     */
    @Override
    public void onClose(Session session, CloseReason closeReason) {
        _session = null;
        if (!_destroyed) {
            reconnectSoon();
            if (_csl != null) _csl.websocketsDisconnected(DisconnectionReason.NetworkProblem);
        }
    }

    /**
     * Handled the same way as a close.
     */
    @Override
    public void onError(Session session, Throwable t) {
        if (t!= null) t.printStackTrace();
        _session = null;
        if (!_destroyed) {
            reconnectSoon();
            if (_csl != null) _csl.websocketsDisconnected(DisconnectionReason.NetworkProblem);
        }

    }

    private void reconnectSoon() {
        reconnectSoon(15, null, null);
    }

    private boolean isOpen() {
        return _session != null && _session.isOpen();
    }

    /**
     * Callbacks queued by callers of reconnectSoon for the next attempt. They are concurrent sets
     * because callers add to them while the scheduled task iterates and clears them.
     */
    private Set<Runnable> _waitingForSuccess = ConcurrentHashMap.newKeySet();
    private Set<Runnable> _waitingForFailure = ConcurrentHashMap.newKeySet();

    /**
     * Queues the callbacks even when no attempt follows, then returns without scheduling if
     * destroyed, already open or already pending. The task connects unless open, then runs the
     * success callbacks, or the failure callbacks on an exception, and always clears both sets and
     * the pending flag. Callbacks queued while the session is open wait for a later attempt.
     */
    public void reconnectSoon(int seconds, Runnable onSuccess, Runnable onError) {
        if (onError != null) _waitingForFailure.add(onError);
        if (onSuccess != null) _waitingForSuccess.add(onSuccess);
        if (_destroyed || (_session != null && _session.isOpen())) return;
        if (_reconnecting) return;

        _reconnecting = true;

        DataUtils.getTimer().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isOpen()) connect();
                    for (Runnable r : _waitingForSuccess) r.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    for (Runnable r : _waitingForFailure) r.run();
                } finally {
                    _reconnecting = false;
                    _waitingForFailure.clear();
                    _waitingForSuccess.clear();
                }
                // Makes the retry a loop: after a failed connect another attempt follows in 15
                // seconds, and once the session is open this call returns at once and the loop
                // ends.
                reconnectSoon();
            }
        }, seconds, TimeUnit.SECONDS);
    }

    /**
     * The finally block reschedules every 120 seconds even when tick throws; the chain stops only
     * after destroy.
     */
    private void tickAfter(int seconds) {
        DataUtils.getTimer().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    tick();
                } finally {
                    if (!_destroyed) tickAfter(120);
                }
            }
        }, seconds, TimeUnit.SECONDS);
    }

    /**
     * Starts a reconnect when the session is missing or closed, and otherwise sends a ping. A
     * session that is still set but closed falls through to sendMessage, which reports a network
     * problem.
     */
    private void tick() {
        if (!isOpen()) reconnectSoon();
        if (_session == null) return;
        sendMessage(new PingToServer());
    }

    /**
     * Finds the class name by text search, not by parsing: for {"msgType":"a.b.C",...} start moves
     * past the 11-character search string to the first letter of a.b.C, and end stops at the next
     * quote. Messages without the field are printed and dropped. A failed class lookup or parse is
     * printed and leaves incoming null, so nothing is handled.
     */
    @OnMessage
    public void onMessage(Object data) {
        String message = String.valueOf(data);

        // The msgType field carries the fully qualified class name of the payload
        String search = "\"msgType\":\"";
        int start = message.indexOf(search);
        if (start == -1) {
            System.err.println("What is being sent from ws: " + message);
            return;
        }

        start += search.length();
        int end = message.indexOf("\"", start);
        String className = message.substring(start, end);
        Object incoming = null;
        try {
            incoming = JsonUtils.gson().fromJson(message, Class.forName(className));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (incoming != null) {
            Object toHandle = incoming;
            // Handling goes to the executor so listener code runs off the receive callback, and
            // any exception it throws is printed rather than returned to the container.
            DataUtils.getExe().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(toHandle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The flag is set before closing so the resulting onClose schedules no reconnect. Listeners
     * then hear Logout, and the status and self-reporting listeners are dropped.
     */
    public void destroy() {
        _destroyed = true;
        if (_session != null && _session.isOpen()) {
            try {
                _session.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (_csl != null) _csl.websocketsDisconnected(DisconnectionReason.Logout);
        _csl = null;
        _srl = null;
    }


    /**
     * Does nothing when there is no session. A closed session, a missing remote or a failed send
     * is reported to the status listener as a network problem instead of being thrown. Non-string
     * messages become the fully qualified class name directly followed by their JSON, with no
     * separator.
     */
    private void sendMessage(Object message) {
        try {
            if (_session == null) return;
            if (!_session.isOpen()) {
                if (_csl != null) _csl.websocketsDisconnected(DisconnectionReason.NetworkProblem);
                return;
            }

            if (_session.getBasicRemote() == null) {
                System.err.println("Does it make any sense that _session.getBasicRemote() is null in web sockets?");
                if (_csl != null) _csl.websocketsDisconnected(DisconnectionReason.NetworkProblem);
                return;
            }
            // Objects are sent as their class name followed by their JSON form
            if (!(message instanceof String)) {
                 message = message.getClass().getName() + JsonUtils.toJson(message);
            }

            // Sends from the tick timer and from the listener setters may overlap, so writes to
            // the basic remote are serialised on the session.
            synchronized (_session) {
                _session.getBasicRemote().sendText((String)message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (_csl != null) _csl.websocketsDisconnected(DisconnectionReason.NetworkProblem);
        }
    }


    /**
     * Manual run that connects, prints self-reporting events and connection changes, and calls
     * tick every 10 seconds on top of the built-in timer.
     */
    public static void main(String[] args) throws Exception {
        WsConn conn = new WsConn("ACCESS_TOKEN_PLACEHOLDER", ServerDestination.AwsSidelineTest);
        conn.setSelfReportingListener(new SelfReportingListener() {
            @Override
            public void selfReportingEvent(SelfReportingEvent sre) {
                System.out.println(JsonUtils.toJson(sre));
            }
        });
        conn.setConnectionStatusListener(new ConnectionStatusListener() {
            @Override
            public void websocketsDisconnected(DisconnectionReason dr) {
                System.out.println("WS Disconnected: " + dr);
            }

            @Override
            public void websocketsConnected() {
                System.out.println("WS Connected");
            }
        });

        while (true) {
            Thread.sleep(10000);
            conn.tick();
        }
    }

    /**
     * Of these, this class only reports NetworkProblem and Logout.
     */
    public enum DisconnectionReason { IdleTooLong, Logout, NetworkProblem }
    public interface ConnectionStatusListener { void websocketsDisconnected(DisconnectionReason dr); void websocketsConnected();}
    public interface SelfReportingListener { void selfReportingEvent(SelfReportingEvent sre); }
    public interface PatientListener { void patientChangedElsewhere(Long id); }
    private SelfReportingListener _srl;
    private ConnectionStatusListener _csl;
    private PatientListener _pl;


    /**
     * Before a session exists, the call reschedules itself every second until onOpen has set one.
     * It then stores the listener and sends the request for self-reporting events. Passing null
     * clears the listener and sends nothing.
     */
    public void setSelfReportingListener(SelfReportingListener srl) {
        if (_session == null) {
            DataUtils.getTimer().schedule(new Runnable() {
                @Override
                public void run() {
                    setSelfReportingListener(srl);
                }
            }, 1, TimeUnit.SECONDS);
            return;
        }
        if (_srl != null && _srl != srl) System.err.println("OK so SelfReportingListener is being added more than once. Perhaps we should change this to addListener(..), and wrap it in a weak reference? Or add+remove()");
        _srl = srl;
        if (srl != null) sendMessage(new AddSelfReportingListener());
    }
    /**
     * Takes effect at once and needs no session; replacing a different listener is only logged.
     */
    public void setConnectionStatusListener(ConnectionStatusListener csl) {
        if (_csl != null && _csl != csl) System.err.println("OK so ConnectionStatusListener is being added more than once. Perhaps we should change this to addListener(..), and wrap it in a weak reference? Or add+remove()");
        _csl = csl;
    }

    /**
     * Uses the same one-second deferral as setSelfReportingListener, then requests patient events.
     */
    public void setPatientListener(PatientListener pl) {
        if (_session == null) {
            DataUtils.getTimer().schedule(new Runnable() {
                @Override
                public void run() {
                    setPatientListener(pl);
                }
            }, 1, TimeUnit.SECONDS);
            return;
        }
        if (_pl != null && _pl != pl) System.err.println("OK so PatientListener is being added more than once. Perhaps we should change this to addListener(..), and wrap it in a weak reference? Or add+remove()");
        _pl = pl;
        if (pl != null) sendMessage(new AddPatientListener());
    }

    /**
     * Pings are received and dropped; unknown types are logged by class name only.
     */
    private void handle(Object incoming) {
        if (incoming instanceof PingFromServer) { // Nothing to do there
        } else if (incoming instanceof SelfReportingEvent) {
            if (_srl != null) _srl.selfReportingEvent((SelfReportingEvent)incoming);
        } else if (incoming instanceof PatientEvent) {
            // The listener receives only the event's patient field, as a Long.
            if (_pl != null) _pl.patientChangedElsewhere(((PatientEvent)incoming).patient);
        } else System.err.println("WS: " + incoming.getClass().getName());
    }
}
