/*
 * Stand-in for an obfuscated HTTP helper's callback, called on the main thread.
 */
package com.hdl.myhttputils.a;

public interface d {
    /** the response body, a String */
    void a(Object str);

    /** the request failed */
    void a(Throwable throwable);
}
