/*
 * Stand-in for an install-attribution service, which is not rebuilt: there is no attribution here,
 * so the listener gets install data with an empty channel and data.
 */
package com.fm.openinstall;

public class OpenInstall {
    /** asks for the install data */
    public static void getInstall(InstallListener listener) {
        listener.onInstall(new InstallData("", ""));
    }
}
