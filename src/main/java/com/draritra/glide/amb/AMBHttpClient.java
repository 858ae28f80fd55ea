package com.draritra.glide.amb;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.Origin;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows for HTTP communication with the AMB endpoint to retrieve cookies and do log in,
 * log out, and handshaking.
 */
public class AMBHttpClient extends HttpClient {

    /** The logger instance */
    private static final Logger LOGGER = LoggerFactory.getLogger(AMBHttpClient.class);
    /** Default HTTP exchange timeout in milliseconds */
    protected static final long DEFAULT_HTTP_EXCHANGE_TIMEOUT = 12000;
    /** Authentication type */
    private static final String BASIC_AUTH_TYPE = "Basic";
    /** REST endpoint that starts a server session */
    private static final String SESSION_START = "api/now/amb/session/start";
    /** Session finish endpoint */
    private static final String SESSION_FINISH = "api/now/amb/session/finish";
    /** Header sent with login requests */
    private static final String X_END_USER_HEADER = "X-End-User";
    /** Server URI */
    private final String fServerURI;
    /** Cookie receiving target */
    private final WeakReference<IAMBCookieReceiver> fCookieReceiver;
    /** Indicates whether the client is connected */
    private boolean fIsConnected = false;
    /** Timeout in milliseconds for receiving HTTP responses from AMB. Default: 12 seconds */
    private long fHttpExchangeTimeout = DEFAULT_HTTP_EXCHANGE_TIMEOUT;

    /**
     * @deprecated Use {@link Builder} instead.
     */
    @Deprecated
    public AMBHttpClient(String serverURI, IAMBCookieReceiver cookieReceiver ) {
        this(serverURI, cookieReceiver, DEFAULT_HTTP_EXCHANGE_TIMEOUT, null, null, null, null);
    }

    /**
     * private constructor
     *
     * @param serverURI ServiceNow server URI
     * @param cookieReceiver cookie receiving client
     * @param initialHttpExchangeTimeout Timeout in milliseconds for receiving HTTP responses from AMB
     * @param proxyURI Proxy URI
     * @param proxyUsername Proxy username
     * @param proxyPassword Proxy password
     * @param sslContextFactory {@link SslContextFactory}
     */
    private AMBHttpClient(String serverURI, IAMBCookieReceiver cookieReceiver, long initialHttpExchangeTimeout,
            URI proxyURI, String proxyUsername, String proxyPassword, SslContextFactory sslContextFactory) {
        super(sslContextFactory);

        this.fServerURI = serverURI.endsWith("/") ? serverURI : serverURI + "/";
        // A weak reference, so this client does not keep the receiver alive. Once the receiver is
        // collected, Set-Cookie headers are ignored.
        this.fCookieReceiver = new WeakReference<>(cookieReceiver);
        // 0 means "use the default": 0 becomes 12000 ms, and other values are kept.
        // setHttpExchangeTimeout does not apply this replacement.
        this.fHttpExchangeTimeout = (initialHttpExchangeTimeout == 0L) ? DEFAULT_HTTP_EXCHANGE_TIMEOUT : initialHttpExchangeTimeout;

        // Credentials are applied only with a non-blank proxy URI and when both the username and
        // the password are non-null.
        if (proxyURI != null && StringUtil.isNotBlank(proxyURI.toString())) {
            setProxy(proxyURI);
            if (proxyUsername != null && proxyPassword != null) {
                setProxyAuthentication(proxyURI, proxyUsername, proxyPassword);
            }
        }
    }

    /**
     * Set the timeout in ms for receiving responses from the AMB.
     *
     * @param timeout the timeout in ms
     */
    public void setHttpExchangeTimeout(long timeout) {
        this.fHttpExchangeTimeout = timeout;
    }

    /**
     * Get the http timeout.
     *
     * @return the HTTP exchange timeout in milliseconds
     */
    public long getHttpExchangeTimeout() {
        return this.fHttpExchangeTimeout;
    }

    /**
     * Calls {@link AMBHttpClient#login(String, String, Map)} with a {@code null} {@code Map}
     *
     * @param username ServiceNow instance server username
     * @param password ServiceNow instance server password
     */
    public void login(String username, String password) throws Exception {
        login(username, password, null);
    }

    /**
     * Sends a login HTTP request accompanied by user credentials.
     *
     * @param username ServiceNow instance server username
     * @param password ServiceNow instance server password
     * @param extraParams Extra query parameters
     */
    public void login(String username, String password, Map<String, String> extraParams) throws Exception {
        // Without extra parameters this is plain concatenation; the constructor makes the server
        // URI end in "/".
        String loginURL = fServerURI + SESSION_START;
        if (extraParams != null) {
            loginURL = buildFullURL(SESSION_START, extraParams);
        }// end if

        // Authorization credentials
        String auth = username + ':' + password;
        // getBytes uses the platform default charset, so non-ASCII credentials may encode
        // differently between platforms. For example, "admin:pw" becomes "YWRtaW46cHc=".
        auth = Base64.getEncoder().encodeToString(auth.getBytes());

        Request request = newRequest(loginURL)
                .header(X_END_USER_HEADER, "true")
                .timeout(fHttpExchangeTimeout, TimeUnit.MILLISECONDS)
                .method(HttpMethod.POST)
                .header("Authorization", BASIC_AUTH_TYPE + ' ' + auth)
                .onResponseSuccess(r -> setIsConnected(r, true))
                .onResponseHeader((r, h) -> setCookiesInClient(h));
        try {
            // Send and timeout failures are logged, not rethrown. Callers see them only through
            // isConnected staying false.
            request.send();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        } // end try
    }// end of login

    /**
     * Converts a map of query parameters to a query string.
     *
     * @param url path relative to the ServiceNow instance server URL
     * @param urlParams Query parameters
     *
     * @return String Query parameter string
     */
    private String buildFullURL(String url, Map<String, String> urlParams) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder(fServerURI);

        // The constructor makes the base URI end in "/"; stripping a leading slash avoids "//" after it.
        url = url.startsWith("/") ? url.substring(1) : url;
        result.append(url);
        result.append("?");
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            // '&' precedes every pair except the first. For example, {a=1, b="x y"} gives
            // "...start?a=1&b=x+y". Keys are not encoded, and a null value throws. An empty map
            // leaves a trailing "?".
            if (result.charAt(result.length() - 1) != '?') {
                result.append('&');
            }// end of if
            result.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
        }// end of for

        return result.toString();
    }// end of buildFullURL

    /**
     * Logs out the currently logged in session.
     */
    void logout() {
        String logoutURL = fServerURI + SESSION_FINISH;

        Request request = newRequest(logoutURL)
                .method(HttpMethod.POST)
                .timeout(fHttpExchangeTimeout, TimeUnit.MILLISECONDS)
                .onResponseSuccess(r -> setIsConnected(r, false))
                .onResponseHeader((r, h) -> setCookiesInClient(h));

        try {
            request.send();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        } // end try
    }// end of logout

    /**
     * Set the proxy.
     *
     * @param proxyURI proxy URI
     */
    public void setProxy(URI proxyURI) {
        // Replaces every configured proxy, so only one is active at a time. A URI without a port
        // uses the default port of its scheme.
        getProxyConfiguration().getProxies().clear();
        Origin.Address address = new Origin.Address(proxyURI.getHost(), normalizePort(proxyURI.getScheme(), proxyURI.getPort()) );
        boolean secure = HttpScheme.HTTPS.asString().equalsIgnoreCase(proxyURI.getScheme());
        HttpProxy proxy = new HttpProxy(address, secure );
        getProxyConfiguration().getProxies().add(proxy );
    }

    /**
     * Set the proxy authentication.
     *
     * @param proxyURI proxy URI
     * @param username proxy username
     * @param password proxy password
     */
    public void setProxyAuthentication(URI proxyURI, String username, String password) {
        AuthenticationStore authStore = getAuthenticationStore();
        // This clears all stored authentications and results, not only those for this proxy.
        authStore.clearAuthentications();
        authStore.clearAuthenticationResults();
        authStore.addAuthentication(new BasicAuthentication(proxyURI, Authentication.ANY_REALM, username, password));
    }

    /**
     * Return a list of proxy configurations to allow verification of the authentication credentials.
     *
     * @return a list of proxy configurations
     */
    public List<ProxyConfiguration.Proxy> getProxies() {
        return getProxyConfiguration().getProxies();
    }

    /**
     * Return the proxy authentication configuration to allow verification of the authentication credentials.
     *
     * @param proxyURI proxy URI
     * @return the proxy authentication configuration matching the given proxy URI
     */
    public Authentication getProxyAuthentication(URI proxyURI) {
        return getAuthenticationStore().findAuthentication(BASIC_AUTH_TYPE, proxyURI, Authentication.ANY_REALM);
    }

    /**
     * Whether the user is logged in.
     *
     * @return whether the user is logged in or not
     */
    protected boolean isConnected() {
        return fIsConnected;
    }

    /**
     * Read the set-cookie headers from the given HttpField and update
     * the cookie store of the {@link AMBClient}.
     *
     * @param header HttpField
     * @return always true
     */
    protected boolean setCookiesInClient(HttpField header) {
        IAMBCookieReceiver cookieReceiver = fCookieReceiver.get();
        // Matches only the exact header name "Set-Cookie". The header text, including its name, is
        // passed to HttpCookie.parse, which accepts that prefix.
        if (cookieReceiver != null && HttpHeader.SET_COOKIE.toString().equals(header.getName())) {
            HttpCookie.parse(header.toString()).stream().forEach(cookie -> cookieReceiver.addCookie(cookie));
        } // end if

        // Returning true lets the header be processed as usual.
        return true;
    }// end of setCookiesInClient

    /**
     * Set the state of connection only if successfully logged in or out.
     *
     * @param response HTTP response
     * @param value boolean value to be set as fIsConnected
     */
    private void setIsConnected(Response response, boolean value) {
        int status = response.getStatus();
        // Any other status, including 204 and redirects, leaves the flag unchanged.
        if (status == 200 || status == 201) {
            fIsConnected = value;
        } // end if
    } // end of setIsConnected

    /**
     * Builder for AMBHttpClient
     */
    public static class Builder {
        /** Server URI */
        private String fServerURI;
        /** Timeout in milliseconds for receiving HTTP responses from AMB */
        private long fInitialHttpExchangeTimeout;
        /** Cookie receiving client */
        private IAMBCookieReceiver fCookieReceiver;
        /** Proxy URI */
        private URI fProxyURI;
        /** Proxy username */
        private String fProxyUsername;
        /** Proxy password */
        private String fProxyPassword;
        /** AMB client SSL context factory */
        private SslContextFactory fSslContextFactory;

        /**
         * Constructor
         *
         * @param serverURI server URI
         */
        public Builder(String serverURI) {
            this.fServerURI = serverURI;
        }

        /**
         * Set the initial HTTP exchange timeout
         *
         * @param initialHttpExchangeTimeout Timeout in milliseconds for receiving HTTP responses from AMB
         * @return {@link Builder}
         */
        public Builder setInitialHttpExchangeTimeout(long initialHttpExchangeTimeout) {
            this.fInitialHttpExchangeTimeout = initialHttpExchangeTimeout;
            return this;
        }

        /**
         * Set the proxy URI
         *
         * @param proxyURI proxy URI
         * @return {@link Builder}
         */
        public Builder setProxyURI(URI proxyURI) {
            this.fProxyURI = proxyURI;
            return this;
        }

        /**
         * Set the proxy credentials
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
         * @param sslContextFactory {@link SslContextFactory}
         * @return {@link Builder}
         */
        public Builder setSslContextFactory(SslContextFactory sslContextFactory) {
            this.fSslContextFactory = sslContextFactory;
            return this;
        }

        /**
         * Set the cookie receiving client
         *
         * @param cookieReceiver cookie receiving client
         * @return {@link Builder}
         */
        public Builder setCookieReceiver(IAMBCookieReceiver cookieReceiver) {
            this.fCookieReceiver = cookieReceiver;
            return this;
        }

        /**
         * Builds an {@link AMBHttpClient}
         *
         * @return {@link AMBHttpClient}
         */
        public AMBHttpClient build() {
            // A timeout left unset arrives as 0 and becomes the default.
            return new AMBHttpClient(fServerURI, fCookieReceiver, fInitialHttpExchangeTimeout, fProxyURI, fProxyUsername, fProxyPassword, fSslContextFactory);
        }
    }
}// end of class
