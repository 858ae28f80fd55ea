/*
 * Extends the Bayeux client so its channels can resend their subscriptions on demand. newChannel
 * builds each channel as a GlideSessionChannel, which exposes the inherited subscribe send, and
 * ensureSubscriptionOnServer walks the known channels and calls it for each listener.
 */
package org.cometd.client;

import java.util.Map;
import java.util.logging.Logger;

import org.cometd.bayeux.ChannelId;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.transport.ClientTransport;
import org.cometd.common.AbstractClientSession;

public class GlideBayeuxClient extends BayeuxClient
{
    private Logger LOGGER = Logger.getLogger(GlideBayeuxClient.class.getCanonicalName());

    public GlideBayeuxClient(String url, ClientTransport transport)
    {
        super(url, transport);
    }

    public void resetSubscriptions()
    {
    }

    public void ensureSubscriptionOnServer()
    {
        for(Map.Entry<String, AbstractClientSession.AbstractSessionChannel> entry : getChannels().entrySet()) {
            // The cast relies on newChannel having created the channel objects this client tracks.
            GlideSessionChannel channel = (GlideSessionChannel) entry.getValue();
            for(ClientSessionChannel.MessageListener listener : channel.getSubscribers()) {
                // One subscribe message goes out per listener, so a channel with two listeners
                // sends two, each with no callback.
                channel.sendSubscribeToServer(listener, null);
                LOGGER.info(String.format("Re-subscribing to channel: %s", entry.getKey()));
            }
        }
    }

    @Override
    protected AbstractSessionChannel newChannel(ChannelId channelId)
    {
        return new GlideSessionChannel(channelId);
    }

    private class GlideSessionChannel extends BayeuxClient.BayeuxClientChannel
    {
        protected GlideSessionChannel(ChannelId channelId)
        {
            super(channelId);
        }

        /**
         * Public wrapper that lets the outer client reach the inherited sendSubscribe.
         */
        public void sendSubscribeToServer(MessageListener listener, MessageListener callback)
        {
            sendSubscribe(listener, callback);
        }
    }
}
