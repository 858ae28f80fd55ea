package com.draritra.glide.amb;

import java.net.HttpCookie;

/**
 * Denotes an object that can receive session cookies from Glide's AMB
 */
public interface IAMBCookieReceiver {

    /**
     * Receive cookie
     *
     * @param cookie an HttpCookie cookie to use
     */
    void addCookie(HttpCookie cookie);
}
