/*
 * Pairs an HTTP status code with an IOException message, so a handler catching IOException can
 * still read the status via getStatusCode.
 */
package com.belmenia.sdk;

import java.io.IOException;

class HttpResponseException extends IOException {

    private int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
