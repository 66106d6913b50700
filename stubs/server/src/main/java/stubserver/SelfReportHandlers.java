package stubserver;

/**
 * Stand-in for the back-end server, which can't be had here: self-reports posted by the XPS
 * platform (SrFormFromXps), read and marked read or unread by the client.
 */
public class SelfReportHandlers {

    public static void register(Handlers h) {
    }
}
