/*
 * Stand-in for an install-attribution service's install data: the channel and the data.
 */
package com.fm.openinstall;

public class InstallData {
    final String channel;
    final String data;

    public InstallData(String channel, String data) {
        this.channel = channel;
        this.data = data;
    }

    public String getChannel() {
        return channel;
    }

    public String getData() {
        return data;
    }
}
