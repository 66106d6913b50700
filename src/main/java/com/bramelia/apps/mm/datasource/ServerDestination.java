/*
 * Lists the servers the client can use, each giving the HTTP servlet URL and the WebSocket URL,
 * and lets system properties override the chosen destination. RealServer uses TLS schemes, while
 * the other two use plain http and ws.
 */
package com.bramelia.apps.mm.datasource;

public enum ServerDestination {

    RealServer {
        @Override
        public String getUrl() {
            return "https://medserver.example/MedicalServer/MedicalServlet";
        }
        @Override
        public String getWsUrl() {
            return "wss://medserver.example/MedicalServer/websockets/main";
        }
    },
    AwsSidelineTest {
        @Override
        public String getUrl() {
            return "http://medtest.example/MedicalServer/MedicalServlet";
        }
        @Override
        public String getWsUrl() {
            return "ws://medtest.example/MedicalServer/websockets/main";
        }
    },
    Localhost8080 {
        @Override
        public String getUrl() {
            return "http://localhost:8080/MedicalServlet";
        }
        @Override
        public String getWsUrl() {
            return "ws://localhost:8080/websockets/main";
        }
    };

    /**
     * The base URL to which ConnToServer appends its query parameters for posts, uploads and
     * downloads.
     */
    public abstract String getUrl();
    public abstract String getWsUrl();

    /**
     * The test server with -Ddeveloper=true, localhost:8080 with -Dlocalhost=true (which wins),
     * else the given destination.
     */
    public static ServerDestination fromSystemProperties(ServerDestination fallback) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
        // or other value leaves the fallback.
        ServerDestination server = fallback;
        if(Boolean.getBoolean("developer"))
            server = ServerDestination.AwsSidelineTest;
        if(Boolean.getBoolean("localhost"))
            server = ServerDestination.Localhost8080;
        return server;
    }
}
