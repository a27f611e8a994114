package com.talvonix.android;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talvonix.server.LogServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh SDK for each test: the singletons a process would start with, and a log server stand-in
 * that the SDK's own upload setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkWorld {
    /**
     * The app key passed to init, which the server sees as the appkey query value; blockEvent
     * entries name events as KEY-eventName.
     */
    static final String KEY = "testkey";

    protected Application app;
    protected LogServer server;

    /**
     * The JVM lives on across tests, so each SDK singleton is reset here before anything can touch
     * it; otherwise one test's state leaks into the next.
     */
    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(Config.class, "instance", null);
        setStatic(AgentService.class, "sInstance", null);
        setStatic(DBUtils.class, "instance", null);
        setStatic(InstallReceiverAPI.class, "instance", null);
        setStatic(FIIDService.class, "fcmTokenSent", false);
        setStatic(TalvoNix.class, "agentService", null);
        setStatic(PAgent.class, "agentService", null);
        AgentService.mLifeCycleTransaction = null;
        TalvoNix._AppKey = "";
        PAgent._AppKey = "";
        AgentService.initialTimeValue = 10;
        // The server starts only after the Config reset above, so getInstance below makes the
        // fresh Config that carries the upload URL.
        server = LogServer.start();
        Config.getInstance().Base_url_update = server.url();
    }

    @After
    public void endProcess() throws Exception {
        server.stop();
        // sInstance is private, hence the reflection; it stays null when a test never called init.
        AgentService agent = (AgentService) getStatic(AgentService.class, "sInstance");
        if (agent != null) {
            agent.onServiceDestroy();
        }
        // the SDK's waiting threads end when interrupted, as they would with the process; the
        // next test starts once they are done with this one's rows
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().startsWith("com.talvonix.android")) {
                        thread.interrupt();
                        // Waits at most 3 s per thread, so a thread that ignores the interrupt
                        // slows teardown but cannot hang it.
                        thread.join(3000);
                        break;
                    }
                }
            }
        }
    }

    /** What an earlier run of this app version left: the install registered as userId. */
    protected void registeredEarlier(String userId) throws Exception {
        // Saving the current version code makes the stored rows look like they came from this same
        // version.
        new SavePref(app).saveVersionCode(String.valueOf(BuildConfig.VERSION_CODE));
        new SavePref(app).saveTalvoNixUserId(userId);
        Config config = Config.getInstance();
        config.context = app;
        config.userId = userId;
        // The stub keeps its id in preferences, so the id saved here matches the one the SDK reads
        // later.
        config.advertisingID = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        DBUtils.getInstance().saveConfig(config);
    }

    /** init as an app calls it, for an install registered earlier. */
    protected void startRegistered() throws Exception {
        registeredEarlier("u-earlier");
        TalvoNix.init(app, KEY, "Organic");
        initFlushDone();
    }

    /** Waits until the SDK's worker has handled what init asked of it (its flush among them). */
    protected void initFlushDone() throws Exception {
        // Precondition: init must have run; with sInstance still null, Field.get throws
        // NullPointerException.
        Field looper = AgentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(getStatic(AgentService.class, "sInstance"))).idle();
    }

    /** Lets 60 s pass for the flush limit. */
    protected void aMinuteLater() {
        // The flush limit is one upload a minute: a last-flush time of T becomes T - 60, so a
        // flush now counts as 60 s later.
        Config.getInstance().storedTimeStamp -= 60;
    }

    protected void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 25 s; fail throws, which also ends the loop.
        long end = System.currentTimeMillis() + 25000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling runs callbacks the SDK posted to the main looper; the sleep gives its worker
            // threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Each stored event as name{param=value, ...}. */
    protected static String stored() throws Exception {
        StringBuilder text = new StringBuilder();
        List<Event> events = DBUtils.getInstance().findAllEvent();
        for (Event e : events) {
            // A TreeMap sorts params by name, so the text does not depend on JSON order; "_" sorts
            // before lowercase letters, which puts _gender ahead of campaignOpenId. With a
            // repeated name, the last value wins.
            Map<String, String> params = new TreeMap<>();
            JSONArray array = e.params;
            for (int i = 0; i < array.length(); i++) {
                params.put(array.getJSONObject(i).getString("name"), array.getJSONObject(i).getString("value"));
            }
            text.append(e.name).append(params).append(' ');
        }
        // Gives "" when nothing is stored.
        return text.toString().trim();
    }

    /** Waits for the server to have n requests on path, and for the SDK to take the answer. */
    protected List<LogServer.Request> awaitRequests(final String path, final int n) throws Exception {
        await(n + " requests on " + path, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.received(path).size() >= n;
            }
        });
        // The server records a request before it answers, so the count can be reached before the
        // SDK has read the reply; the pause and idle let it take the reply.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return server.received(path);
    }

    private SQLiteDatabase db() {
        // Flags 0 opens read-write without creating the file, so this fails if the SDK has not
        // created its database yet.
        return SQLiteDatabase.openDatabase(app.getDatabasePath(DBUtils.DATABASE_NAME).getPath(), null, 0);
    }

    /** Changes the SDK's stored rows, as time or an earlier run would have left them. */
    protected void exec(String sql) {
        SQLiteDatabase db = db();
        db.execSQL(sql);
        db.close();
    }

    /** The first column of each row of a query on the SDK's database. */
    protected List<String> column(String sql, String... args) {
        List<String> values = new ArrayList<>();
        SQLiteDatabase db = db();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                // A null column comes back as null.
                values.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return values;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Reaches private statics; a static final field still makes set throw
        // IllegalAccessException.
        field.set(null, value);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
