/*
 * Tests how each TalvoNix event call lands in the local database. It covers the kind code and
 * running count per name, lowercased names for the fkey app, the shutdown switch, and one
 * connection for many writes. It also covers the three unique-event tables with their daily,
 * permanent and custom-window rules, and the duration an ended event carries in the upload. kinds
 * renders events as name/kind/count, so a whole table can be compared in one string.
 */
package com.talvonix.android;

import com.talvonix.server.LogServer;

import android.database.sqlite.SQLiteDebug;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventTest extends SdkWorld {

    private static Map<String, String> param(String name, String value) {
        return Collections.singletonMap(name, value);
    }

    /**
     * For example, an event named open of kind se with count 1 becomes "open/se/1 "; trim drops
     * the last space.
     */
    private static String kinds(List<Event> events) {
        StringBuilder text = new StringBuilder();
        for (Event e : events) {
            text.append(e.name).append('/').append(e.e_typ).append('/').append(e.ecount).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void eventsAreStoredWithTheirKindAndRunningCount() throws Exception {
        startRegistered();

        TalvoNix.onEvent("open");
        TalvoNix.onEvent("open", param("screen", "home"));
        TalvoNix.onComputingEvent("score", param("points", "7"));
        TalvoNix.onRevenue(250);

        List<Event> events = DBUtils.getInstance().findAllEvent();
        // Kind codes follow the call: onEvent without parameters gives se, with parameters ce,
        // onComputingEvent cmpe, and onRevenue an empty kind. The count of open reaches 2 across
        // both open calls even though their kinds differ.
        assertEquals("open/se/1 open/ce/2 score/cmpe/1 _revenue//1", kinds(events));
        // Revenue is stored as an _revenue event whose first parameter is named amount, with the
        // value 250 as text.
        JSONObject amount = events.get(3).params.getJSONObject(0);
        assertEquals("amount=250", amount.getString("name") + "=" + amount.getString("value"));
    }

    @Test
    public void eventsShareOneDatabaseConnection() throws Exception {
        startRegistered();

        for (int i = 0; i < 20; i++) {
            TalvoNix.onEvent("open");
        }

        // Counts the non-pool connection entries for the SDK's database file; twenty writes must
        // still show only one.
        int connections = 0;
        for (SQLiteDebug.DbStats stats : SQLiteDebug.getDatabaseInfo().dbStats) {
            if (stats.dbName.equals(app.getDatabasePath(DBUtils.DATABASE_NAME).getPath()) && !stats.arePoolStats) {
                connections++;
            }
        }
        assertEquals(1, connections);
    }

    @Test
    public void theFkeyAppGetsLowercasedNames() throws Exception {
        registeredEarlier("u-earlier");
        // Using the configured fkey as the app key is what makes the names get lowercased, so "Add
        // To Cart" is stored as add_to_cart.
        TalvoNix.init(app, Config.getInstance().fkey, "Organic");
        initFlushDone();

        TalvoNix.onSimpleEvent("Add To Cart");

        assertEquals("add_to_cart/se/1", kinds(DBUtils.getInstance().findAllEvent()));
    }

    @Test
    public void nothingIsStoredWhileTheSdkIsShutDown() throws Exception {
        startRegistered();
        // After getSDKStatus(128) the test expects sdk_shtdown to be "1" and no event, revenue or
        // daily-unique call to store anything.
        Utils.getSDKStatus(128);

        TalvoNix.onEvent("open");
        TalvoNix.onRevenue(5);
        TalvoNix.onDailyUnique("daily", param("a", "b"));

        assertEquals("1", Config.getInstance().sdk_shtdown);
        assertTrue(DBUtils.getInstance().findAllEvent().isEmpty());
        assertTrue(DBUtils.getInstance().findAllUniqueEvent().isEmpty());
    }

    @Test
    public void aDailyUniqueEventCountsOnceADay() throws Exception {
        startRegistered();

        // The trailing true makes this a daily unique event; the identical second call on the same
        // day adds nothing that findAllUniqueEvent returns.
        TalvoNix.onEvent("login", param("via", "mail"), true);
        TalvoNix.onEvent("login", param("via", "mail"), true);
        assertEquals("login/ue/1", kinds(DBUtils.getInstance().findAllUniqueEvent()));

        // Once unsetUniqueEvents runs, findAllUniqueEvent returns nothing, and a repeat on the
        // same day still adds nothing it would return.
        DBUtils.getInstance().unsetUniqueEvents(); // as after its upload
        TalvoNix.onEvent("login", param("via", "mail"), true);
        assertTrue(DBUtils.getInstance().findAllUniqueEvent().isEmpty());

        // Back-dating edate makes the next call count as a new day, so one unique event is found
        // again.
        exec("update AgentEventUnique set edate = '2000-01-01'");
        TalvoNix.onEvent("login", param("via", "mail"), true);
        assertEquals(1, DBUtils.getInstance().findAllUniqueEvent().size());
    }

    @Test
    public void aPermanentUniqueEventCountsOnce() throws Exception {
        startRegistered();

        TalvoNix.onPermanentUnique("signup", param("plan", "free"));
        TalvoNix.onPermanentUnique("signup", param("plan", "free"));
        // Even after unsetUniqueEventsPer, signup is not stored a second time: the table ends with
        // one signup row and one tutorial row.
        DBUtils.getInstance().unsetUniqueEventsPer();
        TalvoNix.onPermanentUnique("signup", param("plan", "free"));
        TalvoNix.onPermanentUnique("tutorial", param("step", "1"));
        TalvoNix.onPermanentUnique("tutorial", param("step", "1"));

        assertEquals("[signup, tutorial]", column("select ename from AgentEventUniquePer").toString());
    }

    @Test
    public void aCustomUniqueEventCountsOncePerWindow() throws Exception {
        startRegistered();

        TalvoNix.onCustomUnique("promo", param("id", "9"), 24);
        TalvoNix.onCustomUnique("promo", param("id", "9"), 24);
        TalvoNix.onCustomUnique("quiz", param("id", "3"), 24);
        TalvoNix.onCustomUnique("quiz", param("id", "3"), 24);

        assertEquals("[promo, quiz]", column("select ename from AgentEventUniqueCus").toString());
        // The window of 24 is kept in seconds: 24 × 3600 = 86400.
        assertEquals(24 * 3600, Config.getInstance().customTime);
    }

    @Test
    public void anEndedEventIsUploadedWithItsDuration() throws Exception {
        startRegistered();

        TalvoNix.onEvent("video");
        TalvoNix.onEvent("banner");
        // Sleeping just over two seconds before ending video gives it an uploaded duration of 2.
        // banner is never ended and uploads 0.
        Thread.sleep(2100);
        TalvoNix.onEventEnd("video");
        aMinuteLater();
        TalvoNix.flush();

        JSONArray events = awaitRequests(LogServer.LOG, 1).get(0).body.getJSONArray("events");
        assertEquals("video", events.getJSONObject(0).getString("name"));
        assertEquals(2, events.getJSONObject(0).getInt("duration"));
        assertEquals(0, events.getJSONObject(1).getInt("duration"));
    }
}
