package example;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.draritra.glide.amb.AMBClient;
import com.draritra.glide.amb.AMBPublishListener;
import com.draritra.glide.amb.AMBSubscribeChannelListener;

/**
 * Example of a caller: connects, subscribes to a channel, publishes one message to it, prints what
 * arrives, then unsubscribes and disconnects.
 */
public class AMBExample {

    /**
     * Runs the example.
     *
     * @param args server URL, user, password, channel, message text
     * @throws InterruptedException when interrupted while waiting for the message
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length != 5) {
            System.err.println("usage: AMBExample <server URL> <user> <password> <channel> <message>");
            System.exit(2);
        }
        String channel = args[3];
        AMBClient amb = new AMBClient.Builder(args[0]).build();
        amb.connect(args[1], args[2]);
        System.out.println("connected: " + amb.isConnected());
        if (amb.isConnected()) {
            // Both the message and the publish result are waited for.
            CountDownLatch done = new CountDownLatch(2);
            AMBSubscribeChannelListener listener = new AMBSubscribeChannelListener() {
                @Override
                public void onMessage(String channel, Map<String, Object> message) {
                    System.out.println("received on " + channel + ": " + message);
                    done.countDown();
                }
            };
            amb.subscribe(channel, listener);
            Map<String, Object> data = new HashMap<>();
            data.put("msg", args[4]);
            amb.publish(channel, data, new AMBPublishListener() {
                @Override
                public void onMessage(String channel, boolean success) {
                    System.out.println("published on " + channel + ": " + success);
                    done.countDown();
                }
            });
            if (!done.await(10, TimeUnit.SECONDS)) {
                System.out.println("timed out waiting for the message");
            }
            amb.unsubscribe(channel, listener);
        }
        amb.disconnect();
        System.out.println("connected: " + amb.isConnected());
    }
}// end of class
