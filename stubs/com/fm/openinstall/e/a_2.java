/*
 * Stand-in for an install-attribution service's install data: the channel and the data.
 */
package com.fm.openinstall.e;

public class a_2 {
    final String channel;
    final String data;

    public a_2(String channel, String data) {
        this.channel = channel;
        this.data = data;
    }

    public String getChannel() {
        return channel;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "channel=" + channel + ", data=" + data;
    }
}
