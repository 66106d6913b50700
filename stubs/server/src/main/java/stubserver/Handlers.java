package stubserver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the back-end server, which can't be had here: the handler registry. Each group of
 * handlers is a class with a static register(Handlers) method; MedicalServerStub calls each one.
 * A JSON handler gets the request object and the Call, fills call.reply and throws Fail for errors.
 * A raw handler serves a non-JSON URL (?name=value): uploads, downloads, images, pages.
 */
public class Handlers {

    /** What a request needs before its handler runs (checked in this order). */
    public enum Access {
        /** No token needed (SrAuthenticate, posts from XPS, public pages). */
        ANYONE,
        /** A known access token. */
        SIGNED_IN,
        /** A token with a selected institution; allowed before the MFA code (single-institution users select first). */
        INSTITUTION,
        /** A token with a selected institution and MFA done: everything about patients. */
        PATIENT_DATA
    }

    public interface Json<T> {
        void handle(T request, Call call) throws Exception;
    }

    public interface Raw {
        /** value is the URL parameter's value; write the reply to resp (errors: throw Fail, sent as 4xx text). */
        void handle(String value, Call call, HttpServletRequest req, HttpServletResponse resp) throws Exception;
    }

    record JsonEntry(Class<?> requestClass, Access access, Json<Object> handler) {
    }

    record RawEntry(Access access, Raw handler) {
    }

    final Map<String, JsonEntry> json = new HashMap<>();
    final Map<String, RawEntry> gets = new HashMap<>();
    final Map<String, RawEntry> posts = new HashMap<>();

    /** Handles POST ?jsonclass=<requestClass's name>. */
    @SuppressWarnings("unchecked")
    public <T> void on(Class<T> requestClass, Access access, Json<T> handler) {
        json.put(requestClass.getName(), new JsonEntry(requestClass, access, (Json<Object>) handler));
    }

    /** Same, for patient data (Access.PATIENT_DATA). */
    public <T> void on(Class<T> requestClass, Json<T> handler) {
        on(requestClass, Access.PATIENT_DATA, handler);
    }

    /** Handles GET ?parameter=value. */
    public void get(String parameter, Access access, Raw handler) {
        gets.put(parameter, new RawEntry(access, handler));
    }

    /** Handles POST ?parameter=value (without jsonclass). */
    public void post(String parameter, Access access, Raw handler) {
        posts.put(parameter, new RawEntry(access, handler));
    }

    public boolean handles(Class<?> requestClass) {
        return json.containsKey(requestClass.getName());
    }
}
