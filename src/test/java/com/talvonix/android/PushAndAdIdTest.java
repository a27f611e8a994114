/*
 * Tests how push tokens and the advertising id reach the log server. A token refreshed before init
 * is sent once with the user id and marked sent. A token that came before registration goes out
 * once a user id exists, and a failed token upload is retried on FIIDService's timer. A token
 * handed to the push service is stored. An advertising id that differs from the stored one is sent
 * and saved, while an unavailable one leaves the stored id as it was.
 */
package com.talvonix.android;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talvonix.server.LogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PushAndAdIdTest extends SdkWorld {

    @Test
    public void aRefreshedTokenIsSentOnceForTheUser() throws Exception {
        registeredEarlier("u-earlier");
        TalvoNix.onTokenRefresh("token-1");

        TalvoNix.init(app, KEY, "Organic");
        JSONObject sent = awaitRequests(LogServer.TOKEN, 1).get(0).body;
        // A second init, followed by a short pause, must not send the token again, because
        // sendFcmtrue is now set in Config and saved as 1.
        TalvoNix.init(app, KEY, "Organic");
        Thread.sleep(300);

        assertEquals("token-1/u-earlier", sent.getString("token") + "/" + sent.getString("user"));
        assertEquals(1, server.received(LogServer.TOKEN).size());
        assertTrue(Config.getInstance().sendFcmtrue);
        assertEquals("[1]", column("select sendFcmtrue from AgentConfig").toString());
    }

    @Test
    public void registrationSendsATokenThatCameBeforeIt() throws Exception {
        TalvoNix.init(app, KEY, "Organic");
        TalvoNix.onTokenRefresh("token-2");
        // The referrer broadcast lets registration go ahead, after which the earlier token-2 is
        // sent with the new user id u1.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        referrer.putExtra("referrer", URLEncoder.encode("utm_source=news", "UTF-8"));
        new InstallReceiver().onReceive(app, referrer);

        List<LogServer.Request> tokens = awaitRequests(LogServer.TOKEN, 1);

        assertEquals("token-2", tokens.get(0).body.getString("token"));
        assertEquals("u1", tokens.get(0).body.getString("user"));
    }

    @Test
    public void aFailedTokenUploadIsRetriedUntilItIsSent() throws Exception {
        // fcmCountElse is static, so it is changed only inside try and put back to 30 in finally
        // to keep later tests unaffected.
        FIIDService.fcmCountElse = 1;
        try {
            registeredEarlier("u-earlier");
            TalvoNix.onTokenRefresh("token-4");
            // The first token upload fails with 500; once failures are switched off, a second
            // TOKEN request is awaited as the retry.
            server.failWith(500);
            TalvoNix.init(app, KEY, "Organic");
            awaitRequests(LogServer.TOKEN, 1);
            server.failWith(0);

            awaitRequests(LogServer.TOKEN, 2);

            // A java.util.Timer runs one task at a time, so this task, queued on timerelse with no
            // delay, finishes only after any retry task already running on that timer; the test
            // allows 10 seconds.
            final CountDownLatch retriesEnded = new CountDownLatch(1);
            FIIDService.timerelse.schedule(new TimerTask() {
                @Override
                public void run() {
                    retriesEnded.countDown();
                }
            }, 0);
            assertTrue(retriesEnded.await(10, TimeUnit.SECONDS));
            assertTrue(Config.getInstance().sendFcmtrue);
        } finally {
            FIIDService.fcmCountElse = 30;
        }
    }

    @Test
    public void thePushServicesNewTokenIsStored() throws Exception {
        registeredEarlier("u-earlier");

        // Calling onNewToken directly stores token-3 in Config and AgentConfig and sets
        // uninstallFlag.
        Robolectric.buildService(FIIDService.class).create().get().onNewToken("token-3");

        assertEquals("token-3", Config.getInstance().fcmToken);
        assertTrue(Config.getInstance().uninstallFlag);
        assertEquals("[token-3]", column("select fcmToken from AgentConfig").toString());
    }

    @Test
    public void aChangedAdvertisingIdIsSentAndStored() throws Exception {
        registeredEarlier("u-earlier");
        // The stored id old-ad-id differs from the id AdvertisingIdClient returns, so init is
        // expected to send a GAID request with that id and the user, and to overwrite the stored
        // value.
        Config.getInstance().advertisingID = "old-ad-id";
        DBUtils.getInstance().saveConfig(Config.getInstance());
        String current = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();

        TalvoNix.init(app, KEY, "Organic");

        JSONObject sent = awaitRequests(LogServer.GAID, 1).get(0).body;
        assertEquals(current + "/u-earlier", sent.getString("gaid") + "/" + sent.getString("user"));
        assertEquals(current, Config.getInstance().advertisingID);
        assertEquals("[" + current + "]", column("select gaid from AgentConfig").toString());
    }

    @Test
    public void aFailedAdvertisingIdCheckKeepsTheStoredId() throws Exception {
        registeredEarlier("u-earlier");
        String stored = Config.getInstance().advertisingID;
        // setAvailable is static, so it is restored in finally. While the id is unavailable, init
        // is expected to set advertisingIDchk to "0" and send nothing.
        AdvertisingIdClient.setAvailable(false);
        try {
            TalvoNix.init(app, KEY, "Organic");
            await("the advertising id check", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "0".equals(Config.getInstance().advertisingIDchk);
                }
            });
        } finally {
            AdvertisingIdClient.setAvailable(true);
        }

        assertEquals(stored, Config.getInstance().advertisingID);
        assertTrue(server.received(LogServer.GAID).isEmpty());
    }
}
