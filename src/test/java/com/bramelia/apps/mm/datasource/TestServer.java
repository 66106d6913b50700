/*
 * Starts the stub server on port 8080 at most once per JVM and hands every test class the same
 * instance.
 */
package com.bramelia.apps.mm.datasource;

import stubserver.MedicalServerStub;

/**
 * Test helper: starts the server stand-in (stubs/server, a stand-in for the back-end server that
 * can't be had here) once per test JVM on localhost:8080, where ServerDestination.Localhost8080
 * points. Its data is the seed's at the first call and then changes with every test's requests.
 */
public final class TestServer {

    private static MedicalServerStub stub;

    private TestServer() {
    }

    /**
     * synchronized, so test classes running at once cannot start two servers on one port.
     */
    public static synchronized MedicalServerStub ensureStarted() throws Exception {
        if (stub == null)
            stub = MedicalServerStub.start(8080);
        return stub;
    }
}
