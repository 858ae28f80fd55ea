/*
 * These tests run AMBClient and AMBHttpClient against one InstanceServer, which starts on a free
 * port for the whole class and knows one user and password. Clients made through connected() are
 * recorded in fClients, so the @After hook disconnects them even when an assertion fails. Received
 * and Published turn listener callbacks into blocking queues, so a test can wait for the next
 * callback for up to 5 seconds. Each test checks one path: login cookies, logout and login again,
 * publish and subscribe, unsubscribe, resubscription, request URLs, use before connect, or proxy
 * settings.
 */
package com.draritra.glide.amb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.Channel;
import org.cometd.client.BayeuxClient;
import org.eclipse.jetty.client.api.Request;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import instanceserver.InstanceServer;

/**
 * Tests of {@link AMBClient} against the stand-in instance server.
 */
public class AMBClientTest {

    /** User known to the stand-in */
    private static final String USER = "admin";
    /** That user's password */
    private static final String PASSWORD = "secret";
    /** Server URI that only a proxy can reach */
    private static final String BEHIND_PROXY = "http://amb.invalid";
    /** Stand-in instance server */
    private static InstanceServer sServer;
    /** Its port */
    private static int sPort;
    /** Its URI, without the trailing slash */
    private static String sServerURI;
    /** Clients to disconnect after each test */
    private final List<AMBClient> fClients = new ArrayList<>();

    /** Starts the stand-in. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick any free port, and start() returns the one it took, so no
        // fixed port can clash.
        sServer = new InstanceServer(0, USER, PASSWORD);
        sPort = sServer.start();
        // This URI has no trailing slash; the test at 208 appends one, so both forms get covered.
        sServerURI = "http://localhost:" + sPort;
    }

    /** Stops the stand-in. */
    @AfterClass
    public static void stopServer() throws Exception {
        sServer.stop();
    }

    /** Disconnects the clients of the test. */
    @After
    public void disconnectClients() {
        // This runs for every recorded client, including one the test already disconnected (198)
        // and one whose login failed (308).
        fClients.forEach(AMBClient::disconnect);
    }

    /**
     * Keeps a client for disconnecting, connects it and waits for its Bayeux connection.
     *
     * @param amb client
     * @return the client
     */
    private AMBClient connected(AMBClient amb) {
        fClients.add(amb);
        amb.connect(USER, PASSWORD);
        // Waiting up to 5000 ms for CONNECTED means later subscribe and publish calls meet a
        // handshaken Bayeux session; the test fails if that state is not reached in time.
        assertTrue(amb.fBayeuxClient.waitFor(5000, BayeuxClient.State.CONNECTED));
        return amb;
    }

    /**
     * @return a connected client
     */
    private AMBClient connected() {
        return connected(new AMBClient.Builder(sServerURI).build());
    }

    /**
     * @param text message text
     * @return message data
     */
    private static Map<String, Object> data(String text) {
        return Collections.singletonMap("msg", text);
    }

    /** Queues what a subscription receives, as "channel data". */
    private static class Received extends AMBSubscribeChannelListener {
        /** What arrived */
        private final BlockingQueue<String> fMessages = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(String channel, Map<String, Object> message) {
            // An unbounded LinkedBlockingQueue means add never blocks the delivering thread; the
            // map prints as e.g. {msg=yo}, giving "/message/a {msg=yo}".
            fMessages.add(channel + " " + message);
        }

        /** @return the next arrival, null when none comes within 5 s */
        String next() throws InterruptedException {
            // poll returns null on timeout instead of throwing, so a missing callback shows up as
            // an assertEquals mismatch against null.
            return fMessages.poll(5, TimeUnit.SECONDS);
        }
    }

    /** Queues publish results, as "channel success". */
    private static class Published extends AMBPublishListener {
        /** What arrived */
        private final BlockingQueue<String> fResults = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(String channel, boolean success) {
            fResults.add(channel + " " + success);
        }

        /** @return the next result, null when none comes within 5 s */
        String next() throws InterruptedException {
            return fResults.poll(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void connectHandsTheLoginCookieToBayeuxAndDisconnectEndsTheSession() {
        AMBClient amb = connected();
        assertTrue(amb.isConnected());
        // connected() already waited for CONNECTED, and the server refuses a Bayeux handshake
        // without a live JSESSIONID. That handshake, together with this cookie, shows the login
        // cookie reached Bayeux.
        assertEquals("JSESSIONID", amb.getClientCookies().get(0).getName());

        amb.disconnect();
        assertFalse(amb.isConnected());
        assertTrue(amb.fBayeuxClient.isDisconnected());
        assertFalse(amb.getHttpClient().isConnected());
        assertTrue(amb.getHttpClient().isStopped());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void logoutAloneEndsTheSessionAndStopsTheHttpClientAndConnectLogsInAgain() {
        // The deprecated constructor is used with a trailing slash.
        AMBClient amb = connected(new AMBClient(sServerURI + "/"));
        amb.logout();
        assertFalse(amb.getHttpClient().isConnected());
        assertTrue(amb.getHttpClient().isStopped());

        // This adds amb to fClients a second time, so teardown disconnects it twice.
        connected(amb);
        assertTrue(amb.getHttpClient().isConnected());
        assertEquals("JSESSIONID", amb.getClientCookies().get(0).getName());
    }

    @Test
    public void subscriberReceivesWhatAnotherClientPublishes() throws InterruptedException {
        AMBClient subscriber = connected();
        AMBClient publisher = connected();
        Received received = new Received();
        Received subscribed = new Received();
        // The third listener receives the /meta/subscribe reply, which, as asserted, comes with a
        // null data map.
        subscriber.subscribe("/message/a", received, subscribed);
        assertEquals("/meta/subscribe null", subscribed.next());

        Published published = new Published();
        publisher.publish("/message/a", data("yo"), published);
        // The publish result arrives on the publishing client, separately from the delivery
        // checked on the next line.
        assertEquals("/message/a true", published.next());
        assertEquals("/message/a {msg=yo}", received.next());
    }

    @Test
    public void unsubscribedListenerGetsNoMoreMessages() throws InterruptedException {
        AMBClient subscriber = connected();
        AMBClient publisher = connected();
        Received received = new Received();
        Received other = new Received();
        Received done = new Received();
        subscriber.subscribe("/message/a", received, done);
        subscriber.subscribe("/message/b", other, done);
        // done gets three replies: two subscribes and this unsubscribe. The loop below drains all
        // three, so the unsubscribe has taken effect before anything is published.
        subscriber.unsubscribe("/message/a", received, done);
        for (int i = 0; i < 3; i++) {
            assertNotNull(done.next());
        }

        Published published = new Published();
        publisher.publish("/message/a", data("gone"), published);
        assertEquals("/message/a true", published.next());
        // Delivered in order: once b's message is in, a's would have been too.
        publisher.publish("/message/b", data("after"));
        assertEquals("/message/b {msg=after}", other.next());
        // poll without a timeout checks at once; by the ordering argument above, a message for
        // "/message/a" would already be queued.
        assertNull(received.fMessages.poll());
    }

    @Test
    public void subscriptionsAreSentAgainAfterTheServerDropsTheBayeuxSession() throws InterruptedException {
        AMBClient subscriber = connected();
        Received received = new Received();
        Received subscribeReplies = new Received();
        // A listener on the raw META_SUBSCRIBE channel counts every subscribe reply, including any
        // resubscription that is not made through subscribe().
        subscriber.fBayeuxClient.getChannel(Channel.META_SUBSCRIBE).addListener(subscribeReplies);
        subscriber.subscribe("/message/a", received);
        assertNotNull(subscribeReplies.next());

        // The held long poll is answered and the session is expired. A second subscribe reply
        // (266), and delivery on the old listener (269), show that the subscription was sent again
        // after the new handshake.
        sServer.dropBayeuxSessions();
        assertNotNull(subscribeReplies.next());

        // This publisher is never stored, but connected() still records it for teardown.
        connected().publish("/message/a", data("again"));
        assertEquals("/message/a {msg=again}", received.next());
    }

    @Test
    public void loginAndLogoutWorkWithoutATrailingSlashAndLoginPutsExtraParametersOnTheStartURL() throws Exception {
        // The HTTP client is used directly. The request listener records each URI at onBegin, so
        // the queue holds them in send order.
        AMBHttpClient http = new AMBHttpClient.Builder(sServerURI).build();
        BlockingQueue<URI> sent = new LinkedBlockingQueue<>();
        http.getRequestListeners().add(new Request.Listener.Adapter() {
            @Override
            public void onBegin(Request request) {
                sent.add(request.getURI());
            }
        });
        http.start();
        try {
            http.login(USER, PASSWORD);
            assertTrue(http.isConnected());
            http.logout();
            assertFalse(http.isConnected());
            assertEquals(URI.create(sServerURI + "/api/now/amb/session/start"), sent.poll());
            assertEquals(URI.create(sServerURI + "/api/now/amb/session/finish"), sent.poll());

            // Form encoding turns the space into + and & into %26, so the value cannot split into
            // a second parameter.
            http.login(USER, PASSWORD, Collections.singletonMap("sysparm", "a b&c"));
            assertTrue(http.isConnected());
            assertEquals(URI.create(sServerURI + "/api/now/amb/session/start?sysparm=a+b%26c"), sent.poll());
        } finally {
            http.stop();
        }
    }

    @Test
    public void usingTheClientBeforeConnectOrWithAWrongPasswordFails() {
        AMBClient amb = new AMBClient.Builder(sServerURI).build();
        Received listener = new Received();
        assertThrows(IllegalStateException.class, () -> amb.subscribe("/message/a", listener));
        assertThrows(IllegalStateException.class, () -> amb.unsubscribe("/message/a", listener));
        assertThrows(IllegalStateException.class, () -> amb.publish("/message/a", data("no")));

        fClients.add(amb);
        // With the wrong password the server answers 401 and the client stays disconnected; it is
        // still recorded, so teardown covers it.
        amb.connect(USER, "wrong");
        assertFalse(amb.isConnected());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void requestsGoThroughTheProxyWithCredentialsOnlyWhenBothAreGiven() throws Exception {
        // The proxy is this same local server. BEHIND_PROXY uses the reserved .invalid domain,
        // which never resolves, so a successful connect shows requests went through the proxy.
        URI proxy = URI.create("http://localhost:" + sPort);
        AMBClient viaBuilder = connected(new AMBClient.Builder(BEHIND_PROXY)
                .setProxy("localhost", sPort, false).setProxyCredentials("proxyuser", "proxypass").build());
        assertTrue(viaBuilder.isConnected());
        assertNotNull(viaBuilder.getProxyAuthentication(proxy));

        AMBClient deprecated = new AMBClient(BEHIND_PROXY);
        // A user with a null password adds the proxy (324) but registers no proxy authentication
        // (325).
        deprecated.setProxy("localhost", sPort, "proxyuser", null);
        assertTrue(connected(deprecated).isConnected());
        assertEquals(1, deprecated.getProxies().size());
        assertNull(deprecated.getProxyAuthentication(proxy));

        // With port 0 no proxy is set up, and the credentials given are not registered either.
        AMBClient noPort = connected(new AMBClient.Builder(sServerURI)
                .setProxy("localhost", 0, false).setProxyCredentials("proxyuser", "proxypass").build());
        assertTrue(noPort.getProxies().isEmpty());
        assertNull(noPort.getProxyAuthentication(proxy));

        // A host containing a space is rejected as soon as setProxy is called, before build.
        assertThrows(AMBClient.ProxyBuilderException.class,
                () -> new AMBClient.Builder(sServerURI).setProxy("no host", 8080, false));
    }
}// end of class
