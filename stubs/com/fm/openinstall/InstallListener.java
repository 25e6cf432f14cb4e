/*
 * Stand-in for an install-attribution service's listener.
 */
package com.fm.openinstall;

public interface InstallListener {
    void onInstall(InstallData installData);
}
