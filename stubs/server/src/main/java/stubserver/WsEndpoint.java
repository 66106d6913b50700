/*
 * Admits a websocket only for a known AccessToken session, registers it with the stub's events
 * until close, and reads each frame's leading class name to answer pings or turn on patient and
 * self-report pushes.
 */
package stubserver;

import com.bramelia.comps.data.wsmsg.toclient.OutgoingError;
import com.bramelia.comps.data.wsmsg.toclient.PingFromServer;
import com.bramelia.comps.data.wsmsg.toserver.AddPatientListener;
import com.bramelia.comps.data.wsmsg.toserver.AddSelfReportingListener;
import com.bramelia.comps.data.wsmsg.toserver.PingToServer;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the back-end server, which can't be had here: the websocket at /websockets/main.
 * Opened with ?AccessToken=<token> (unknown tokens are closed at once); takes frames
 * "<class name><json>" (PingToServer, AddPatientListener, AddSelfReportingListener) and pushes the
 * events of Events.
 */
public class WsEndpoint extends Endpoint {

    private final MedicalServerStub stub;
    private Events.Conn conn;

    WsEndpoint(MedicalServerStub stub) {
        this.stub = stub;
    }

    @Override
    public void onOpen(Session ws, EndpointConfig config) {
        List<String> tokens = ws.getRequestParameterMap().get("AccessToken");
        Sessions.Session session = stub.sessions.get(tokens == null || tokens.isEmpty() ? null : tokens.get(0));
        if (session == null) {
            try {
                ws.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Unknown access token"));
            } catch (IOException ignored) {
            }
            return;
        }
        conn = new Events.Conn(ws, session);
        stub.events.add(conn);
        ws.addMessageHandler(String.class, (MessageHandler.Whole<String>) this::onText);
    }

    private void onText(String frame) {
        int json = frame.indexOf('{');
        String type = json < 0 ? frame.trim() : frame.substring(0, json).trim();
        if (type.equals(PingToServer.class.getName()))
            Events.send(conn, new PingFromServer());
        else if (type.equals(AddPatientListener.class.getName()))
            conn.patients = true;
        else if (type.equals(AddSelfReportingListener.class.getName()))
            conn.selfReports = true;
        else
            Events.send(conn, new OutgoingError("Unknown message " + type));
    }

    @Override
    public void onClose(Session ws, CloseReason reason) {
        if (conn != null)
            stub.events.remove(conn);
    }
}
