package stubserver;

/**
 * Stand-in for the back-end server, which can't be had here: an error a handler reports. It goes
 * into the reply's errorForCallingUser (shown to the user) or errorForCallingProgrammer (a request
 * the client should not have sent); anything else thrown becomes internalError. HTTP stays 200.
 */
public class Fail extends RuntimeException {

    public final boolean forUser;

    private Fail(String message, boolean forUser) {
        super(message);
        this.forUser = forUser;
    }

    public static Fail user(String message) {
        return new Fail(message, true);
    }

    public static Fail api(String message) {
        return new Fail(message, false);
    }
}
