/*
 * Stand-in for an install-attribution service's listener.
 */
package com.fm.openinstall.d;

public interface a_2 {
    void b(com.fm.openinstall.e.a_2 installData);
}
