package com.bramelia.apps.mm.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.bramelia.comps.data.json.JsonSelfReporting;
import com.bramelia.comps.data.servermsg.SrSaveNote;
import com.bramelia.comps.data.wsmsg.toclient.SelfReportingEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubserver.MedicalServerStub;

/** Websocket events from the server stand-in reaching the client's WsConn listeners. */
class WebSocketEventsTest {

    static MedicalServerStub stub;

    @BeforeAll
    static void server() throws Exception {
        stub = TestServer.ensureStarted();
    }

    /** Waits until the server has taken this session's listener registration (WsConn retries each second until connected). */
    static void awaitListening(boolean forSelfReports) throws Exception {
        String token = ConnToServer.getInstance(ServerDestination.Localhost8080)._accessToken;
        for (int i = 0; i < 100 && !stub.events.isListening(token, forSelfReports); i++)
            Thread.sleep(100);
        assertTrue(stub.events.isListening(token, forSelfReports));
    }

    /** Posts a form as the XPS platform does: plain JSON, no token. */
    static void postForm(long xpsPatient, long xpsClub, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerDestination.Localhost8080.getUrl()
                + "?jsonclass=com.bramelia.comps.data.servermsg.SrFormFromXps").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"xpsFormId\":77,\"formDate\":\"2025-01-31\",\"formName\":\"Daily\",\"xpsPatient\":" + xpsPatient
                    + ",\"xpsClub\":" + xpsClub + ",\"data\":{\"bc\":[],\"obs\":[{\"id\":1,\"t\":\"Sleep quality\",\"tid\":11,\"v\":\"" + value
                    + "\"}]}}").getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(!reply.contains("error"), reply);
    }

    @Test
    void postedSelfReportReachesTheListenerAndItsReadStateToo() throws Exception {
        ServerSession s = DashboardTest.anna();
        BlockingQueue<SelfReportingEvent> events = new LinkedBlockingQueue<>();
        s.getWsConn().setSelfReportingListener(events::add);
        awaitListening(true);

        postForm(6407, 5200, "1/5"); // the ski team's athlete: not for FC Stubville's listeners
        postForm(6401, 5100, "2/5");
        SelfReportingEvent created = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(created);
        assertEquals(401, created.patient);
        assertNull(created.readByOrNull);
        JsonSelfReporting sr = s.findSelfReporting(created.selfReportingEntry);
        assertEquals("2/5", sr.json.info[0].xpsValue);

        assertEquals(11L, s.setRead(sr, true).readBy);
        assertEquals(11L, events.poll(10, TimeUnit.SECONDS).readByOrNull);
        assertNull(s.setRead(s.findSelfReporting(sr.id), false).readTime);
        assertNull(events.poll(10, TimeUnit.SECONDS).readByOrNull);
    }

    /** Opens a plain websocket with this token; frames and the close reason go to the queue. */
    static BlockingQueue<String> open(String token, String frame) throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        ClientManager.createClient().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) got::add);
                session.getAsyncRemote().sendText(frame);
            }

            @Override
            public void onClose(Session session, CloseReason reason) {
                got.add("closed " + reason.getCloseCode().getCode());
            }
        }, URI.create(ServerDestination.Localhost8080.getWsUrl() + "?AccessToken=" + token));
        return got;
    }

    @Test
    void onlyKnownTokensConnectAndPingsAreAnswered() throws Exception {
        assertEquals("closed 1008", open("0123abcd", "com.bramelia.comps.data.wsmsg.toserver.PingToServer{}").poll(10, TimeUnit.SECONDS));
        DashboardTest.anna();
        String token = ConnToServer.getInstance(ServerDestination.Localhost8080)._accessToken;
        String pong = open(token, "com.bramelia.comps.data.wsmsg.toserver.PingToServer{}").poll(10, TimeUnit.SECONDS);
        assertEquals("{\"msgType\":\"com.bramelia.comps.data.wsmsg.toclient.PingFromServer\"}", pong);
    }

    @Test
    void savedChangeReachesThePatientListener() throws Exception {
        assumeTrue(stub.handlers.handles(SrSaveNote.class), "SrSaveNote comes with the rest of part 2");
        ServerSession s = DashboardTest.anna();
        BlockingQueue<Long> events = new LinkedBlockingQueue<>();
        s.getWsConn().setPatientListener(events::add);
        awaitListening(false);
        s.addNoteToPatient(s.findPatient(404), "Slept well");
        assertEquals(404L, events.poll(10, TimeUnit.SECONDS));
    }
}
