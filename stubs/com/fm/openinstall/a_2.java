/*
 * Stand-in for an install-attribution service, which is not rebuilt: there is no attribution here,
 * so the listener gets install data with an empty channel and data.
 */
package com.fm.openinstall;

public class a_2 {
    /** asks for the install data */
    public static void a(com.fm.openinstall.d.a_2 listener) {
        listener.b(new com.fm.openinstall.e.a_2("", ""));
    }
}
