package stubserver;

import jakarta.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;

/**
 * Stand-in for the medical back-end server, which can't be had here: a small working replacement
 * on localhost (port 8080 by default, -Dport=N otherwise) serving what the client calls, HTTP JSON
 * at /MedicalServlet and websockets at /websockets/main. Its data is kept in memory, loaded from
 * the seed file (seed.json) at each start; every reply is computed from that data and the
 * requests. Embedded Jetty 11 does the HTTP and websocket work.
 */
public class MedicalServerStub {

    public final Store store = Store.fromSeed();
    public final Sessions sessions = new Sessions();
    public final Events events = new Events();
    public final Handlers handlers = new Handlers();
    private final Server server = new Server();

    private MedicalServerStub() {
        // Each group of handlers registers itself here, one line each.
        SignInHandlers.register(handlers);
        DataHandlers.register(handlers);
        SelfReportHandlers.register(handlers);
        RecordHandlers.register(handlers);
    }

    /** Starts a stand-in with fresh seed data on localhost:port (0 = any free port). */
    public static MedicalServerStub start(int port) throws Exception {
        MedicalServerStub stub = new MedicalServerStub();
        ServerConnector connector = new ServerConnector(stub.server);
        connector.setHost("localhost");
        connector.setPort(port);
        stub.server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new MedicalServlet(stub)), "/MedicalServlet");
        JakartaWebSocketServletContainerInitializer.configure(context, (servletContext, container) -> {
            // The client pings every 120 s.
            container.setDefaultMaxSessionIdleTimeout(30 * 60 * 1000L);
            container.addEndpoint(ServerEndpointConfig.Builder.create(WsEndpoint.class, "/websockets/main")
                    .configurator(new ServerEndpointConfig.Configurator() {
                        @Override
                        public <T> T getEndpointInstance(Class<T> endpointClass) {
                            return endpointClass.cast(new WsEndpoint(stub));
                        }
                    }).build());
        });
        stub.server.setHandler(context);
        stub.server.start();
        return stub;
    }

    /** The port it listens on. */
    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        MedicalServerStub stub = start(Integer.getInteger("port", 8080));
        System.out.println("Medical server stand-in on http://localhost:" + stub.port() + "/MedicalServlet and ws://localhost:"
                + stub.port() + "/websockets/main");
        stub.server.join();
    }
}
