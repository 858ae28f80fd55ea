package com.draritra.glide.amb;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cometd.client.GlideBayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the way to send messages to an event subscriber or subscribe to messages from an event publisher in a
 * ServiceNow instance. It handles login, proxy login, connection, and disconnection.
 * <p>
 *     Example usage:
 *     <pre>
 *         {@code
 *         AMBClient amb = new AMBClient.Builder('http://someserver/').build();
 *
 *         amb.connect(username, password);
 *         String channel = "/message/foobar";
 *         amb.subscribe(channel, new AMBSubscribeChannelListener() {
 *             public void onMessage(String channel, Map<String, Object> msgData) {
 *                 System.out.println("Received a message on " + channel);
 *             }
 *         });
 *         Map<String, Object> data = new HashMap<String, Object>();
 *         data.put("msg", "yo");
 *         data.put("author", "Someone");
 *         amb.publish(channel, data);
 *         amb.disconnect();
 *         }
 *     </pre>
 * </p>
 */
public class AMBClient implements IAMBCookieReceiver {

    /** Logger instance */
    private static final Logger LOGGER = LoggerFactory.getLogger(AMBClient.class);
    /** AMB servlet path suffix in a server URI */
    private static final String AMB_SERVLET_PATH = "amb";
    /** Exception message when proxy fails */
    private static final String UNSUPPORTED_PROXY = "Proxy not set, incorrect host or port.";
    /** Message when not connected to server */
    private static final String NOT_CONNECTED_MESSAGE = "Not currently connected to the server. Kindly call connect.";
    /** Server URI */
    private final String fServerURI;
    /** Server AMB URI */
    private final String fAMBServerURI;
    /** AMB client SSL context factory */
    private final SslContextFactory fSslContextFactory;
    /** Indicates whether connected to server */
    private boolean fIsConnected = false;
    /** Instance storing data for communicating with AMB over HTTP */
    protected AMBHttpClient fAMBHttpClient;
    /** Blocking queue for storing received session cookies to be used */
    private final LinkedBlockingQueue<HttpCookie> fCookiesForBayeuxClient = new LinkedBlockingQueue<>(100);
    /** Proxy URI */
    private URI fProxyURI;
    /** Proxy username */
    private String fProxyUsername;
    /** Proxy password */
    private String fProxyPassword;
    /** Indicates whether the Bayeux client was initialized */
    private boolean isBayeuxClientInitialized = false;
    /** Indicates whether the HTTP client was initialized */
    private boolean httpClientInitialized = false;
    /** Timeout in milliseconds for receiving HTTP responses from AMB. Default: 12 seconds */
    private final long fInitialHttpExchangeTimeout;
    /** Instance of Bayeux client for pub/sub communication */
    protected GlideBayeuxClient fBayeuxClient;

    /**
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public AMBClient(String serverURI) {
        this(serverURI, AMBHttpClient.DEFAULT_HTTP_EXCHANGE_TIMEOUT);
    }

    /**
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public AMBClient(String serverURI, long initialHttpExchangeTimeout) {
        this(serverURI, initialHttpExchangeTimeout, null, null, null, null);
    }

    /**
     * Constructor
     *
     * @param serverURI ServiceNow server URI
     * @param initialHttpExchangeTimeout Timeout in milliseconds for receiving HTTP responses from AMB
     * @param proxyURI Proxy URI
     * @param proxyUsername Proxy username
     * @param proxyPassword Proxy password
     * @param sslContextFactory {@link SslContextFactory}
     */
    private AMBClient(String serverURI,
                      long initialHttpExchangeTimeout,
                      URI proxyURI,
                      String proxyUsername,
                      String proxyPassword,
                      SslContextFactory sslContextFactory) {
        fServerURI = serverURI.endsWith("/") ? serverURI : serverURI + "/";
        fAMBServerURI = fServerURI + AMB_SERVLET_PATH;
        fInitialHttpExchangeTimeout = initialHttpExchangeTimeout;
        fProxyURI = proxyURI;
        fProxyUsername = proxyUsername;
        fProxyPassword = proxyPassword;
        // A null factory is replaced by a default one, so the HTTP client always receives an SSL
        // context factory.
        fSslContextFactory = (sslContextFactory != null) ? sslContextFactory : new SslContextFactory();
    }

    /**
     * Connect to server and log in, then perform a Bayeux handshake with the AMB server.
     *
     * @param username ServiceNow instance server username
     * @param password ServiceNow instance server password
     */
    public void connect(String username, String password) {
        // Login happens inside this call. A failed login still leaves a Bayeux client in place, so
        // the handshake below is still attempted.
        initializeBayeuxClient(username, password); // connect and send creds to AMB
        // Skips the handshake when already connected, so calling connect twice does not start a
        // second handshake.
        if (fBayeuxClient.isConnected())
            return;
        // The handshake completes asynchronously, so connect returns before it does. On success
        // the callback re-establishes subscriptions on the server. Failures inside the callback
        // are only logged and never reach the caller.
        fBayeuxClient.handshake(null, (channel, message) -> {
            try {
                if (message.isSuccessful()) {
                    fBayeuxClient.ensureSubscriptionOnServer();
                }// end if
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }// end try
        });
    }

    /**
     * Set the proxy configuration.
     *
     * @param host proxy host address
     * @param port proxy port
     * @param username proxy username
     * @param password proxy password
     *
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public void setProxy(String host, int port, String username, String password) {
        try {
            // A null host or port 0 yields a null URI, which removes any proxy set earlier. On a
            // syntax error the previous proxy URI is kept, but the credentials below are still
            // replaced. These settings only reach an HTTP client built after this call.
            fProxyURI = Builder.buildProxyURI(host, port, false);
        } catch (ProxyBuilderException ex) {
            LOGGER.error(UNSUPPORTED_PROXY + ex.getMessage(), ex);
        }
        fProxyUsername = username;
        fProxyPassword = password;
    }

    /**
     * Provide access to the proxy configuration to allow verification of the authentication credentials.
     *
     * @return proxies configurations
     */
    List<ProxyConfiguration.Proxy> getProxies() {
        // Null until connect has built the HTTP client, and null again after logout.
        return !httpClientInitialized ? null : fAMBHttpClient.getProxies();
    }

    /**
     * Provide access to the proxy authentication configuration to allow verification of the authentication credentials.
     *
     * @param proxyURI proxy URI
     * @return authentication object
     */
    Authentication getProxyAuthentication(URI proxyURI) {
        return !httpClientInitialized ? null : fAMBHttpClient.getProxyAuthentication(proxyURI);
    }

    /**
     * Build HttpClient to be used for communication with the ServiceNow instance for Bayeux.
     *
     * @param username ServiceNow instance server username
     * @param password ServiceNow instance server password
     */
    protected void initializeBayeuxClient(String username, String password) {
        // After disconnect, or logout alone, a later connect logs in again and builds a fresh Bayeux
        // client; the Bayeux client of a logged-out HTTP client can send nothing, so it is aborted.
        if (isBayeuxClientInitialized && httpClientInitialized)
            return; // prevent re-initialization
        if (isBayeuxClientInitialized)
            fBayeuxClient.abort();
        fBayeuxClient = null;

        // This also logs in. Cookies from the login response reach addCookie while fBayeuxClient
        // is still null, so they wait in the queue.
        fAMBHttpClient = buildHttpClient(username, password);

        // Prepare the transport and set the AMBHttpClient object on itself
        Map<String, Object> options = new HashMap<>();
        // The long-polling transport sends its requests through the same HTTP client that holds
        // the login session.
        ClientTransport transport = new LongPollingTransport(options, fAMBHttpClient); // client transport

        // Prepare the bayeux client with the transport
        fBayeuxClient = getBayeuxClient(fAMBServerURI, transport);
        setBayeuxClientState();
        // This must follow getBayeuxClient. Cookies queued during login can only be handed over
        // once fBayeuxClient is set; otherwise they stay queued until the next addCookie.
        moveCookiesToBayeuxClient();
    }

    /**
     * Build instance of Glide Bayeux client.
     *
     * @param serverURI ServiceNow AMB server URI
     * @param transport Long Polling Transport
     * @return Bayeux client
     */
    protected GlideBayeuxClient getBayeuxClient(String serverURI, ClientTransport transport) {
        return new GlideBayeuxClient(serverURI, transport);
    }

    /**
     * Once the initialization is complete, set the state.
     */
    private void setBayeuxClientState() {
        if (fBayeuxClient != null) {
            isBayeuxClientInitialized = true;
        } // end if
    } // end of setBayeuxClientState

    /**
     * Get the HTTP client.
     *
     * @return HTTP client
     */
    protected AMBHttpClient getHttpClient() {
        return fAMBHttpClient;
    }

    /**
     * Builds the AMBHttpClient to be used and also logs in to create a server session.
     *
     * @param username ServiceNow instance server username
     * @param password ServiceNow instance server password
     *
     * @return AMBHttpClient
     */
    private AMBHttpClient buildHttpClient(String username, String password) {
        if (httpClientInitialized)
            return fAMBHttpClient; // prevent re-initialization
        AMBHttpClient httpClient = new AMBHttpClient.Builder(fServerURI)
                .setInitialHttpExchangeTimeout(fInitialHttpExchangeTimeout)
                .setProxyURI(fProxyURI)
                .setProxyCredentials(fProxyUsername, fProxyPassword)
                .setSslContextFactory(fSslContextFactory)
                .setCookieReceiver(this).build();
        // The flag is set before start and login. A failed login therefore still counts as
        // initialized: it is not rebuilt, and logout will still try to log out and stop it.
        setHttpClientState(httpClient);

        // Initiate connection and update cookies from AMBHttpClient
        try {
            httpClient.start();
            httpClient.login(username, password); // Call login on Http Client
            // True only if the login response had status 200 or 201. If start or login throws, the
            // value is left unchanged.
            fIsConnected = httpClient.isConnected();  // Check connection status in Http Client
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }// end try
        return httpClient;
    }// end of buildHttpClient

    /**
     * Set whether the HTTP client is ready.
     *
     * @param httpClient the ready HTTP client
     */
    private void setHttpClientState(AMBHttpClient httpClient) {
        if (httpClient != null) {
            httpClientInitialized = true;
        } // end if
    }// end of setHttpClientState

    /**
     * Disconnects from the Bayeux session. Also logs out the client
     * and stops the HTTP client.
     */
    public void disconnect() {
        try {
            // A failure here is only logged, and logout still runs in the finally block, so the
            // HTTP session is always ended and the client stopped.
            disconnectBayeux();
        } catch (Exception ex) {
            LOGGER.warn(ex.getMessage(), ex);
        } finally {
            logout();
            fIsConnected = false;
        }// end try
    }// end of disconnect

    /**
     * Logs out from the server and stops the HTTP client.
     */
    public void logout() {
        try {
            // The flag guards against a null fAMBHttpClient when connect was never called.
            if (httpClientInitialized)
                fAMBHttpClient.logout(); // perform a log out
        } catch (Exception ex) {
            LOGGER.warn(ex.getMessage(), ex);
        } finally {
            try {
                if (httpClientInitialized)
                    fAMBHttpClient.stop(); // stop the connections
                // Reached only if stop did not throw. A failing stop leaves the flag set, so a
                // later logout tries again.
                httpClientInitialized = false;
            } catch (Exception ex) {
                LOGGER.warn(ex.getMessage(), ex);
            }// end try
        }// end try
    }// end of logout

    /**
     * Disconnect from the Bayeux pub-sub session.
     */
    private void disconnectBayeux() {
        if (isBayeuxClientInitialized)
            fBayeuxClient.disconnect(5000);

        // Cleared even when no Bayeux client existed, so subscribe and publish throw until connect
        // runs again.
        isBayeuxClientInitialized = false;
    }// end of disconnectBayeux

    /**
     * Test whether connected to the server.
     *
     * @return true if connected to the server. Otherwise, false.
     */
    public boolean isConnected() {
        // Reflects the login and logout responses, not the Bayeux handshake.
        return fIsConnected;
    }

    /**
     * Get cookies currently held by Bayeux client
     *
     * @return HttpCookies
     */
    List<HttpCookie> getClientCookies() {
        // Before the first connect this returns an empty list rather than null.
        return fBayeuxClient != null ? fBayeuxClient.getCookieStore().getCookies() : Collections.emptyList();
    }

    /**
     * Adds cookie to transfer to BayeuxClient
     *
     * @param cookie that was added from HTTP response and now can be used in following Bayeux requests
     */
    @Override
    public void addCookie(HttpCookie cookie) {
        try {
            // The queue holds at most 100 cookies. The offer waits 1 ms and then drops the cookie
            // with a warning. Null cookies are ignored, and an interrupted wait is only logged.
            if (cookie != null && !fCookiesForBayeuxClient.offer(cookie, 1, TimeUnit.MILLISECONDS))
                LOGGER.warn("Couldn't add cookie because queue was full");
        } catch (Exception ex) {
            LOGGER.error("addCookie threw error: ", ex);
        }

        // This runs for every cookie. Once the Bayeux client exists, new cookies, such as those
        // from the logout response, pass straight through instead of waiting.
        moveCookiesToBayeuxClient();
    }

    /**
     * Transfers cookies from AMBClient to {@link GlideBayeuxClient}
     */
    private void moveCookiesToBayeuxClient() {
        // Transfer queued cookies to GlideBayeuxClient once it exists
        if (fBayeuxClient != null) {
            HttpCookie cookie;
            // poll does not block, so this drains only what is queued at this moment.
            while ((cookie = fCookiesForBayeuxClient.poll()) != null)
                fBayeuxClient.putCookie(cookie);
        }
    }// end of moveCookiesToBayeuxClient

    /**
     * Subscribe to messages found on the channel. To avoid memory leaks, unsubscribe the listener when finished.
     *
     * @param channel AMB channel
     *
     * @param listener subscription listener
     */
    public void subscribe(String channel, AMBSubscribeChannelListener listener) {
        // The check is for an initialized Bayeux client, not for a successful login or handshake.
        handleNotConnectedToServer();
        fBayeuxClient.getChannel(channel).subscribe(listener);
    }

    /**
     * Same as above except this will execute some additional logic after the
     * subscription is complete
     *
     * @param channel AMB channel
     * @param listener subscription listener
     * @param callback function to execute after subscription completes
     */
    public void subscribe(String channel, AMBSubscribeChannelListener listener, AMBSubscribeChannelListener callback) {
        handleNotConnectedToServer();
        fBayeuxClient.getChannel(channel).subscribe(listener, callback);
    }

    /**
     * Unsubscribe from messages found on the channel.
     *
     * @param channel AMB channel
     * @param listener subscription listener
     */
    public void unsubscribe(String channel, AMBSubscribeChannelListener listener) {
        handleNotConnectedToServer();
        fBayeuxClient.getChannel(channel).unsubscribe(listener);
    }

    /**
     * Unsubscribe from messages found on the channel.
     *
     * @param channel AMB channel
     * @param listener subscription listener
     * @param callback an callback function
     */
    public void unsubscribe(String channel, AMBSubscribeChannelListener listener, AMBSubscribeChannelListener callback) {
        handleNotConnectedToServer();
        fBayeuxClient.getChannel(channel).unsubscribe(listener, callback);
    }

    /**
     * Publish to messages to a channel.
     *
     * @param channel the channel to publish a message
     * @param data the message map
     */
    public void publish(String channel, Map<String,Object> data) {
        handleNotConnectedToServer();
        fBayeuxClient.getChannel(channel).publish(data);
    }

    /**
     * Publish a message to a channel, with a listener
     *
     * @param channel the channel to publish a message
     * @param data the message map
     * @param listener a listener
     */
    public void publish(String channel, Map<String,Object> data, AMBPublishListener listener) {
        handleNotConnectedToServer();
        fBayeuxClient.getChannel(channel).publish(data, listener);
    }

    /**
     * Convenience method for the case of not being connected to the server.
     *
     * @throws IllegalStateException If not connected to the server.
     */
    private void handleNotConnectedToServer() {
        // This is the guard shared by all subscribe, unsubscribe and publish methods.
        if (!isBayeuxClientInitialized)
            throw new IllegalStateException(NOT_CONNECTED_MESSAGE);
    }

    /**
     * Builder for AMBClient
     */
    public static class Builder {
        /** Server URI */
        private String fServerURI;
        /** Timeout in milliseconds for receiving HTTP responses from AMB */
        private long fInitialHttpExchangeTimeout;
        /** Proxy URI */
        private URI fProxyURI;
        /** Proxy username */
        private String fProxyUsername;
        /** Proxy password */
        private String fProxyPassword;
        /** AMB client SSL context factory */
        private SslContextFactory fSslContextFactory;

        /**
         * @param serverURI server URI
         */
        public Builder(String serverURI) {
            this.fServerURI = serverURI;
        }

        /**
         * Sets the initial HTTP exchange timeout
         *
         * @param initialHttpExchangeTimeout Timeout in milliseconds for receiving HTTP responses from AMB
         * @return {@link Builder}
         */
        public Builder setInitialHttpExchangeTimeout(long initialHttpExchangeTimeout) {
            // The default of 0 is replaced by 12000 ms in AMBHttpClient.
            this.fInitialHttpExchangeTimeout = initialHttpExchangeTimeout;
            return this;
        }

        /**
         * Set proxy URI
         *
         * @param proxyHost proxy host address
         * @param proxyPort proxy port
         * @param proxySecure TLS enabled proxy if true, false otherwise
         * @return {@link Builder}
         *
         * @throws ProxyBuilderException when proxy URI format is not an RFC 2396 compliant URI
         */
        public Builder setProxy(String proxyHost, int proxyPort, boolean proxySecure) throws ProxyBuilderException {
            this.fProxyURI = buildProxyURI(proxyHost, proxyPort, proxySecure);
            return this;
        }

        /**
         * Forms internal proxy URI from host and port
         *
         * @param host Proxy hostname
         * @param port Proxy port
         * @param secure TLS enabled proxy if true, false otherwise
         * @return proxy URI, possibly {@code null}
         * @throws ProxyBuilderException when proxy URI format is not an RFC 2396 compliant URI
         */
        private static URI buildProxyURI(String host, int port, boolean secure) throws ProxyBuilderException {
            // A null host or port 0 means "no proxy" and returns null instead of failing.
            if (host == null || port == 0) {
                return null;
            } else {
                try {
                    return new URI((secure ? HttpScheme.HTTPS : HttpScheme.HTTP).toString(), null, host, port, null, null, null);
                } catch (URISyntaxException uriEx) {
                    throw new ProxyBuilderException(uriEx);
                } // end try
            } // end if
        }

        /**
         * Set proxy credentials
         *
         * @param proxyUsername proxy username
         * @param proxyPassword proxy password
         * @return {@link Builder}
         */
        public Builder setProxyCredentials(String proxyUsername, String proxyPassword) {
            this.fProxyUsername = proxyUsername;
            this.fProxyPassword = proxyPassword;
            return this;
        }

        /**
         * Set the SSL context factory
         *
         * @param sslContextFactory AMB client SSL context factory
         *
         * @return {@link Builder}
         */
        public Builder setSslContextFactory(SslContextFactory sslContextFactory) {
            this.fSslContextFactory = sslContextFactory;
            return this;
        }

        /**
         * Builds an {@link AMBClient}
         *
         * @return {@link AMBClient}
         */
        public AMBClient build() {
            // Credentials are passed even without a proxy URI; AMBHttpClient ignores them in that
            // case.
            return new AMBClient(fServerURI, fInitialHttpExchangeTimeout, fProxyURI, fProxyUsername, fProxyPassword, fSslContextFactory);
        }
    }

    /**
     * Exception when when proxy URI format is not an RFC 2396 compliant URI.
     *
     * @see URISyntaxException
     */
    public static class ProxyBuilderException extends Exception {
        /**
         * Constructor
         *
         * @param cause causing exception
         */
        private ProxyBuilderException(Throwable cause) {
            super(cause);
        }
    }
}
