package com.draritra.glide.amb;

import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

/**
 * Listener for messages received on a subscribed channel.
 */
public abstract class AMBSubscribeChannelListener implements ClientSessionChannel.MessageListener {

    @Override
    public void onMessage(ClientSessionChannel channel, Message message) {
        // Unlike the publish listener there is no null check here, so a null message throws
        // NullPointerException.
        onMessage(channel.getChannelId().toString(), message.getDataAsMap());
    }

    /**
     * Receives the message map.
     *
     * @param channel AMB channel
     * @param message message body
     */
    public abstract void onMessage(String channel, Map<String,Object> message);
}// end of class
