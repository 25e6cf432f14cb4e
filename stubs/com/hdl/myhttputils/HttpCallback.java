/*
 * Stand-in for an HTTP helper library's callback, called on the main thread.
 */
package com.hdl.myhttputils;

public interface HttpCallback {
    /** the response body, a String */
    void onSucceed(Object str);

    /** the request failed */
    void onFailed(Throwable throwable);
}
