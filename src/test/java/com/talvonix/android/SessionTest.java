/*
 * Robolectric tests of how the SDK follows a user through screens: each test starts from the reset
 * SDK that SdkWorld builds, drives activities through their lifecycle or reports it by hand
 * through TalvoNix or PAgent, and then reads the SDK's own tables (AgentSession, AgentFlow,
 * AgentWindow) or the upload that reached LogServer. A session row counts as closed here once its
 * send column is above zero. Both the real sleeps and the main looper's idle calls matter, because
 * a check can depend on elapsed wall time as well as on messages posted to the looper.
 */
package com.talvonix.android;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.talvonix.server.LogServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends SdkWorld {

    /**
     * Two bare activities; their names are what the flow assertions expect to see, as "Main" and
     * "Main$Cart".
     */
    public static class Main extends Activity {
    }

    public static class Cart extends Activity {
    }

    /**
     * The flow of the newest AgentFlow row by flowId. With no rows it gives "" rather than
     * failing, so an assertion still reports a clear mismatch.
     */
    private String lastFlow() {
        List<String> flows = column("select fcontent from AgentFlow order by flowId");
        return flows.isEmpty() ? "" : flows.get(flows.size() - 1);
    }

    /**
     * Session ids whose send column is above zero, which these tests treat as closed sessions.
     */
    private List<String> closedSessions() {
        return column("select sessionId from AgentSession where send > 0");
    }

    @Test
    public void activitiesOpenASessionFollowTheFlowAndCloseIt() throws Exception {
        startRegistered();

        // setup() takes the activity through create, start and resume, so by the next line the SDK
        // has already opened one session and written the flow "Main".
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        assertEquals(1, column("select sessionId from AgentSession").size());
        assertEquals("Main", lastFlow());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // By the time the first activity is shown, the SDK is expected to have scheduled a job,
        // and the first pending one must have id 1000.
        assertEquals(1000, jobs.getAllPendingJobs().get(0).getId());

        ActivityController<Cart> cart = Robolectric.buildActivity(Cart.class).setup();
        // A second activity appends its name to the flow after '$'. setCurrentScreen replaces that
        // last step with the given name, and removeCurrentScreen drops it again, which leaves
        // "Main".
        assertEquals("Main$Cart", lastFlow());
        TalvoNix.setCurrentScreen(cart.get(), "Checkout");
        assertEquals("Main$Checkout", lastFlow());
        TalvoNix.removeCurrentScreen(cart.get(), "Checkout");
        assertEquals("Main", lastFlow());

        // While any activity is still alive, no session may close. Only after both are destroyed
        // does exactly one closed row appear.
        assertTrue(closedSessions().isEmpty());
        cart.pause().stop().destroy();
        main.pause().stop().destroy();
        assertEquals(1, closedSessions().size());
    }

    @Test
    public void aBackgroundLongerThanTheTimeoutClosesTheSession() throws Exception {
        startRegistered();
        // The timeout is 1 s. After 500 ms of looper time the session is still open. Then 1.1 s of
        // real time passes, and the looper runs what is due, which closes the session.
        TalvoNix.setSessionTimeout(1);
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();

        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(closedSessions().isEmpty());
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, closedSessions().size());

        // Coming back after the session closed opens a new one, so the table holds two session
        // rows.
        main.start().resume();
        assertEquals(2, column("select sessionId from AgentSession").size());
    }

    @Test
    public void theHeartbeatRunsAgainAfterAQuickReturn() throws Exception {
        startRegistered();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        main.pause().stop();
        // The 11 s in the background are shorter than the default timeout, so the return below
        // continues the same session, and only one row is asserted at 278.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        main.start().resume();
        List<String> before = column("select send from AgentSession");

        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        List<String> after = column("select send from AgentSession");
        assertEquals(1, after.size());
        // send grows between the two reads, which shows the periodic update kept running after the
        // quick return.
        assertTrue(Long.parseLong(after.get(0)) > Long.parseLong(before.get(0)));
    }

    @Test
    public void manualCallsTrackSessionsScreensAndWindows() throws Exception {
        startRegistered();
        // get() fires no lifecycle callbacks, so the SDK learns about this activity only from the
        // TalvoNix.call* calls below.
        Main main = Robolectric.buildActivity(Main.class).get(); // no lifecycle: the app reports it

        TalvoNix.callOnCreate(main);
        TalvoNix.callOnStart(main);
        // setCustomScreen replaces the whole flow with "Offers" instead of appending to it.
        TalvoNix.setCustomScreen(main, "Offers");
        assertEquals("Offers", lastFlow());
        TalvoNix.callOnResume(main);
        // callOnResume and onResume each open a window, and each closes at its matching pause.
        // That is why two windows are expected, each lasting 1 s, since 1100 ms counts as 1 whole
        // second.
        TalvoNix.onResume(main);
        Thread.sleep(1100);
        TalvoNix.callOnPause(main);
        TalvoNix.onPause(main);
        TalvoNix.callOnStop(main);
        TalvoNix.callOnDestroy(main);
        assertEquals(1, closedSessions().size());

        // Moves the stored flush time back 60 s, so the once-a-minute limit does not hold this
        // flush back.
        aMinuteLater();
        TalvoNix.flush();
        JSONArray windows = awaitRequests(LogServer.LOG, 1).get(0).body.getJSONArray("windows");
        assertEquals(2, windows.length());
        for (int i = 0; i < 2; i++) {
            assertTrue(windows.getJSONObject(i).getString("name").endsWith("Main"));
            assertEquals(1, windows.getJSONObject(i).getInt("duration"));
        }
        // The request has already arrived, so this returns the same upload at once and checks its
        // sessions block.
        assertEquals(1, awaitRequests(LogServer.LOG, 1).get(0).body.getJSONArray("sessions").length());
        // A successful upload deletes the window rows it carried.
        assertTrue(column("select wname from AgentWindow").isEmpty());
    }

    @Test
    public void theOlderFacadeRecordsWindowsToo() throws Exception {
        // The older facade is initialised by hand, because startRegistered would call
        // TalvoNix.init instead.
        registeredEarlier("u-earlier");
        PAgent.init(app, KEY, "Organic");
        initFlushDone();
        Main main = Robolectric.buildActivity(Main.class).get();

        PAgent.onResume(main);
        Thread.sleep(1100);
        PAgent.onPause(main);

        // PAgent stores its window locally: one row, 1 s long after the 1.1 s sleep.
        List<Window> windows = DBUtils.getInstance().findAllWindow();
        assertEquals(1, windows.size());
        assertEquals(1, windows.get(0).duration);
    }
}
