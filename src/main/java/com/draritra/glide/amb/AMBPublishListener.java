package com.draritra.glide.amb;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

/**
 * Listener for the result of publishing a message to a channel.
 */
public abstract class AMBPublishListener implements ClientSessionChannel.MessageListener {

    @Override
    public void onMessage(ClientSessionChannel channel, Message message) {
        // A null message reports failure instead of throwing, so the listener only ever sees true
        // or false.
        onMessage(channel.getChannelId().toString(), message != null && message.isSuccessful());
    }

    /**
     * Receives the channel id and success status of publishing.
     *
     * @param channel published channel
     * @param success success/failure indicator
     */
    public abstract void onMessage(String channel, boolean success);
}// end of class
