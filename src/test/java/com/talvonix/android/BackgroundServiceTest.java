/*
 * Checks that both background entry points upload stored events once a user id is known: the
 * started LogService and the AppJobService job. It also checks that LogService registers the
 * install when no user id has been stored yet.
 */
package com.talvonix.android;

import com.talvonix.server.LogServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class BackgroundServiceTest extends SdkWorld {

    @Test
    public void theLogServiceUploadsForAKnownUser() throws Exception {
        startRegistered();
        TalvoNix.onEvent("open");

        Robolectric.buildService(LogService.class).create().startCommand(0, 1);

        assertEquals("open", awaitRequests(LogServer.LOG, 1).get(0).body
                .getJSONArray("events").getJSONObject(0).getString("name"));
    }

    @Test
    public void theJobServiceUploadsForAKnownUser() throws Exception {
        startRegistered();
        TalvoNix.onEvent("open");

        // onStartJob, called with null parameters, must return false, which tells the system no
        // work is left for the job, yet the upload still reaches the server afterwards.
        assertFalse(Robolectric.buildService(AppJobService.class).create().get().onStartJob(null));

        assertEquals(1, awaitRequests(LogServer.LOG, 1).get(0).body.getJSONArray("events").length());
    }

    @Test
    public void theLogServiceRegistersWhenNoUserIdIsKnownYet() throws Exception {
        // The first registration try is made to fail with status 500 and is awaited before
        // failures are switched off. This way the user id u1 can only come from the registration
        // that LogService starts.
        server.failWith(500);
        TalvoNix.init(app, KEY, "Organic");
        awaitRequests(LogServer.REGISTER, 1); // the first try, after the wait for a referrer
        server.failWith(0);

        Robolectric.buildService(LogService.class).create().startCommand(0, 1);

        await("the user id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "u1".equals(Config.getInstance().userId);
            }
        });
    }
}
