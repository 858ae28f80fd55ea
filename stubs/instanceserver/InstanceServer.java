/*
 * Stand-in for the instance server, which cannot be had here. It is no part of the library: it is built
 * for the tests and the example only. A Jetty server with a CometD server at /amb/* and the two REST
 * endpoints that the library calls: POST /api/now/amb/session/start checks Basic credentials against the
 * user and password given at start (200 with a session cookie, else 401), and
 * POST /api/now/amb/session/finish ends that session (200). A Bayeux handshake without a live session
 * cookie is refused.
 */
package instanceserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.BayeuxServerImpl;
import org.cometd.server.CometDServlet;
import org.cometd.server.DefaultSecurityPolicy;
import org.cometd.server.ServerSessionImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in instance server: session REST endpoints and a CometD server at /amb.
 */
public class InstanceServer {

    /** Logger instance */
    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceServer.class);
    /** Name of the session cookie */
    private static final String SESSION_COOKIE = "JSESSIONID";
    /** Jetty server */
    private final Server fServer;
    /** Bayeux server behind /amb */
    private final BayeuxServerImpl fBayeux = new BayeuxServerImpl();
    /** Session ids of the users logged in */
    private final Set<String> fLiveSessions = ConcurrentHashMap.newKeySet();
    /** The one user's name */
    private final String fUser;
    /** The one user's password */
    private final String fPassword;

    /**
     * Constructor
     *
     * @param port port to listen on, 0 for any free one
     * @param user user name that logs in
     * @param password that user's password
     */
    public InstanceServer(int port, String user, String password) {
        fUser = user;
        fPassword = password;
        fServer = new Server(new InetSocketAddress("localhost", port));
        fBayeux.setSecurityPolicy(new DefaultSecurityPolicy() {
            @Override
            public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
                String sessionId = server.getContext().getCookie(SESSION_COOKIE);
                return sessionId != null && fLiveSessions.contains(sessionId);
            }
        });
        ServletContextHandler context = new ServletContextHandler(fServer, "/");
        context.setAttribute(BayeuxServer.ATTRIBUTE, fBayeux);
        ServletHolder cometd = new ServletHolder(new CometDServlet());
        cometd.setInitOrder(1);
        context.addServlet(cometd, "/amb/*");
        context.addServlet(new ServletHolder(new SessionServlet()), "/api/now/amb/session/*");
    }

    /**
     * Starts the server.
     *
     * @return the port it listens on
     * @throws Exception when Jetty cannot start
     */
    public int start() throws Exception {
        fServer.start();
        return ((ServerConnector) fServer.getConnectors()[0]).getLocalPort();
    }

    /**
     * Stops the server.
     *
     * @throws Exception when Jetty cannot stop
     */
    public void stop() throws Exception {
        fServer.stop();
    }

    /**
     * Expires every Bayeux session, as a server does that has lost track of its clients: their next
     * connect is told to handshake again.
     */
    public void dropBayeuxSessions() {
        for (ServerSession session : fBayeux.getSessions()) {
            fBayeux.removeServerSession(session, true);
            ((ServerSessionImpl) session).flush(); // answers the held long poll
        }
    }

    /**
     * Answers session start and finish.
     */
    private class SessionServlet extends HttpServlet {

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            LOGGER.info("POST {}{}", request.getRequestURI(), request.getQueryString() == null ? "" : "?" + request.getQueryString());
            if ("/start".equals(request.getPathInfo())) {
                if (!(fUser + ':' + fPassword).equals(credentials(request.getHeader("Authorization")))) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"instance\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                String sessionId = UUID.randomUUID().toString();
                fLiveSessions.add(sessionId);
                Cookie cookie = new Cookie(SESSION_COOKIE, sessionId);
                cookie.setPath("/");
                response.addCookie(cookie);
            } else if ("/finish".equals(request.getPathInfo())) {
                for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
                    if (SESSION_COOKIE.equals(cookie.getName())) {
                        fLiveSessions.remove(cookie.getValue());
                    }
                }
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }

        /**
         * Decodes a Basic Authorization header.
         *
         * @param header the header, possibly null
         * @return "user:password", or null when it is no Basic header
         */
        private String credentials(String header) {
            if (header == null || !header.startsWith("Basic ")) {
                return null;
            }
            return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        }
    }// end of SessionServlet

    /**
     * Starts the stand-in.
     *
     * @param args port, user, password
     * @throws Exception when Jetty cannot start
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: InstanceServer <port> <user> <password>");
            System.exit(2);
        }
        int port = new InstanceServer(Integer.parseInt(args[0]), args[1], args[2]).start();
        LOGGER.info("Stand-in instance server on http://localhost:{}/ (Bayeux at /amb)", port);
    }
}// end of class
