package stubserver;

import com.bramelia.comps.util.JsonUtils;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the back-end server, which can't be had here: the servlet at /MedicalServlet.
 * POST ?jsonclass=<request class> carries the request's JSON, gzip-compressed by the client (plain
 * JSON is taken too, e.g. from curl) with the access token in Authorization; the reply is always
 * HTTP 200 with a GeneralServerReply whose error fields tell what went wrong. Other URLs
 * (?name=value, GET or POST) go to the raw handlers.
 */
public class MedicalServlet extends HttpServlet {

    private final MedicalServerStub stub;

    MedicalServlet(MedicalServerStub stub) {
        this.stub = stub;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String jsonClass = param(req, "jsonclass");
        if (jsonClass != null)
            json(jsonClass, req, resp);
        else
            raw(stub.handlers.posts, req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        raw(stub.handlers.gets, req, resp);
    }

    private void json(String jsonClass, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        byte[] body = req.getInputStream().readAllBytes();
        Call call = null;
        try {
            Handlers.JsonEntry entry = stub.handlers.json.get(jsonClass);
            if (entry == null)
                throw Fail.api("Unknown request class " + jsonClass);
            call = new Call(stub, check(entry.access(), req), servletUrl(req));
            Object request = JsonUtils.GSON.fromJson(text(body), entry.requestClass());
            if (request == null)
                throw Fail.api("Empty request");
            synchronized (stub.store) {
                entry.handler().handle(request, call);
            }
        } catch (Fail f) {
            call = errorCall(call, req);
            if (f.forUser)
                call.reply.errorForCallingUser = f.getMessage();
            else
                call.reply.errorForCallingProgrammer = f.getMessage();
        } catch (JsonParseException e) {
            call = errorCall(call, req);
            call.reply.errorForCallingProgrammer = "Unreadable " + jsonClass + ": " + e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            call = errorCall(call, req);
            call.reply.internalError = e.toString();
        }
        resp.setStatus(200);
        resp.setContentType("application/json; charset=utf-8");
        resp.getOutputStream().write(JsonUtils.toJson(call.reply).getBytes(StandardCharsets.UTF_8));
    }

    /** A clean reply for an error: nothing half-filled by the handler goes back. */
    private Call errorCall(Call call, HttpServletRequest req) {
        return new Call(stub, call == null ? null : call.session, servletUrl(req));
    }

    private void raw(Map<String, Handlers.RawEntry> handlers, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        for (Map.Entry<String, Handlers.RawEntry> e : handlers.entrySet()) {
            String value = param(req, e.getKey());
            if (value == null)
                continue;
            try {
                Call call = new Call(stub, check(e.getValue().access(), req), servletUrl(req));
                synchronized (stub.store) {
                    e.getValue().handler().handle(value, call, req, resp);
                }
            } catch (Fail f) {
                resp.sendError(f.forUser ? 403 : 400, f.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
                resp.sendError(500, ex.toString());
            }
            return;
        }
        resp.sendError(404, "Nothing here");
    }

    /** The caller's session if the access level allows the call, else Fail. */
    private Sessions.Session check(Handlers.Access access, HttpServletRequest req) {
        Sessions.Session s = stub.sessions.get(req.getHeader("Authorization"));
        if (access == Handlers.Access.ANYONE)
            return s;
        if (s == null)
            throw Fail.user("Not signed in, or the session has expired: please sign in again");
        if (access == Handlers.Access.SIGNED_IN)
            return s;
        if (s.institution == null)
            throw Fail.api("No institution selected");
        if (access == Handlers.Access.PATIENT_DATA && !s.mfaOk)
            throw Fail.user("The MFA code is needed first");
        return s;
    }

    /** The body as text; the client gzips it (while labelling it UTF-8), so gunzip when it starts with gzip's magic. */
    private static String text(byte[] body) throws IOException {
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b)
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        return new String(body, StandardCharsets.UTF_8);
    }

    /** A parameter of the query string only (a form-encoded body, as curl sends by default, is not read as parameters). */
    static String param(HttpServletRequest req, String name) {
        String query = req.getQueryString();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (key.equals(name))
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        return null;
    }

    private static String servletUrl(HttpServletRequest req) {
        return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getRequestURI();
    }
}
