package com.talvonix.android;

import android.os.Looper;

import com.talvonix.example.ShopActivity;
import com.talvonix.server.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example app under Robolectric against the log server stand-in and prints what the
 * server received. Registration waits 10 s for an install referrer; the flush made before it is
 * retried 20 s later.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Keep the Robolectric runner: the SDK needs an Android context, main looper and preferences,
     * and this runner supplies them.
     */
    @Test
    public void run() throws Exception {
        LogServer server = LogServer.start();
        // the SDK's upload setting points at this machine
        Config.getInstance().Base_url_update = server.url();

        Robolectric.buildActivity(ShopActivity.class).setup();

        // 60 s covers the 10 s wait for a referrer plus the 20 s retry of the early flush, with
        // room to spare.
        long end = System.currentTimeMillis() + 60000;
        while (server.received(LogServer.LOG).isEmpty() && System.currentTimeMillis() < end) {
            // The paused main looper runs posted work only when idled; without this, the SDK's
            // main-thread tasks never run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Empty if the deadline passed before registration happened.
        for (LogServer.Request r : server.received(LogServer.REGISTER)) {
            System.out.println("registered: application " + r.body.getJSONObject("application")
                    + " user id given: " + Config.getInstance().userId);
        }
        for (LogServer.Request r : server.received(LogServer.LOG)) {
            System.out.println("uploaded events: " + r.body.getJSONArray("events").toString(2));
        }
        server.stop();
    }
}
