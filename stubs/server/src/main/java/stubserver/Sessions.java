package stubserver;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the back-end server, which can't be had here: the signed-in sessions, by access
 * token. A token is made at SrAuthenticate and simply abandoned later (the client never logs out).
 */
public class Sessions {

    /** One sign-in. The institution is set by SrSelectInstitution. */
    public static class Session {
        public final String token;
        public final long realUser;
        public Long institution;
        /** True once the user needs no MFA code or has given the right one. */
        public boolean mfaOk;

        Session(String token, long realUser) {
            this.token = token;
            this.realUser = realUser;
        }
    }

    private final Map<String, Session> byToken = new ConcurrentHashMap<>();
    /** Ids of the MFA setup images handed out (the client loads the image without a token). */
    public final Set<String> mfaImages = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public Session create(long realUser) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        // Hex: the client puts the token unencoded into the websocket URL.
        Session s = new Session(HexFormat.of().formatHex(bytes), realUser);
        byToken.put(s.token, s);
        return s;
    }

    /** The session of a token, or null when the token is missing or unknown. */
    public Session get(String token) {
        return token == null ? null : byToken.get(token.trim());
    }
}
