/*
 * Posts the stored bytes through HttpConnection.writeAndRead as the task that runWithTimeout hands
 * to ConnectionTimer, keeping the response for getData.
 */
package com.solrator.toolkit.util.net;

import java.net.HttpURLConnection;

class HttpPostSender implements HttpSender {
    
    private byte [] postData;
    private HttpURLConnection post;
    private Exception e;
    private byte [] data;
    final HttpConnection httpConnection;
    
    public HttpPostSender(HttpConnection conn, HttpURLConnection post, byte[] data) {
        this.httpConnection = conn;
        this.e = null;
        this.post = post;
        postData = data;
    }
    
    public void run() {
        try {
            data = httpConnection.writeAndRead(post, postData);
        } catch (Exception e) {
            // A non-200 status or a response over the byte limit lands here, leaving data null;
            // the cause is kept for getError.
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
