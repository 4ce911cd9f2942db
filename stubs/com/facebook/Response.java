package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x request response (see Session): null error on success.
 */
public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
