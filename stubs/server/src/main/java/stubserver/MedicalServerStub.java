package stubserver;

/** Stand-in for the medical back-end server (placeholder until the server is written). */
public class MedicalServerStub {

    public static void main(String[] args) {
    }
}
