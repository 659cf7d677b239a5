/*
 * Adds a boolean current() query to the channel plugin host contract.
 */
package app.tv;

import xiao.bu.tv.jar.ChannelPlugin;

public interface ChannelHost extends ChannelPlugin.Host {
    boolean current();
}
