/*
 * Runs a GET through HttpConnection.sendGet as the task that runWithTimeout hands to
 * ConnectionTimer, keeping the response bytes for getData.
 */
package com.solrator.toolkit.util.net;

import java.net.HttpURLConnection;

class HttpGetSender implements HttpSender {
    
    private HttpURLConnection post;
    private Exception e;
    private byte [] data;
    final HttpConnection httpConnection;
    
    public HttpGetSender(HttpConnection httpConnection, HttpURLConnection conn) {
        this.httpConnection = httpConnection;
        this.e = null;
        post = conn;
    }
    
    public void run() {    
        try {
            data = httpConnection.sendGet(post);
        } catch (Exception e) {
            // On failure data stays null, which runWithTimeout turns into an IOException; the
            // cause is kept for getError.
            this.e = e;
        }
    }
    
    Exception getError() {
        return e;
    }
    
    public byte [] getData() {
        return data;
    }
}
