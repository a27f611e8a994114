/*
 * Tests of TalvoNix.flush against LogServer's log path. They check what one upload carries and
 * that a second flush within the minute sends nothing. They also check that stored rows are
 * deleted only on an answer with success true. Finally, they check the "set" lines the SDK takes
 * from an answer: a new upload URL only when it uses https, sdkstatus shutting the SDK down, and
 * blocked events being left out of later uploads.
 */
package com.talvonix.android;

import com.talvonix.server.LogServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UploadTest extends SdkWorld {

    /**
     * Event names in the order the upload lists them.
     */
    private static List<String> names(JSONArray events) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    public void flushUploadsTheStoredRowsOnceAMinuteAndDeletesThemOnSuccess() throws Exception {
        startRegistered();
        TalvoNix.onEvent("open");
        // The daily unique event is kept in its own table, but it goes out in the same events
        // array, after "open".
        TalvoNix.onDailyUnique("login", java.util.Collections.singletonMap("via", "mail"));
        TalvoNix.setClientUserId("client-7");
        aMinuteLater();

        // The second flush comes within a minute of the first, so only one request is sent;
        // 374–375 wait 300 ms and then confirm the count stayed at one.
        TalvoNix.flush();
        TalvoNix.flush();

        LogServer.Request upload = awaitRequests(LogServer.LOG, 1).get(0);
        assertEquals("[open, login]", names(upload.body.getJSONArray("events")).toString());
        for (String block : new String[]{"user", "application", "device", "campaign", "misc", "time"}) {
            assertTrue(block, upload.body.has(block));
        }
        assertEquals("u-earlier", upload.body.getJSONObject("user").getString("id"));
        // The id given to setClientUserId travels as misc.custom_one.
        assertEquals("client-7", upload.body.getJSONObject("misc").getString("custom_one"));
        assertEquals(KEY, upload.query.get("appkey"));
        assertTrue(DBUtils.getInstance().findAllEvent().isEmpty());
        assertTrue(DBUtils.getInstance().findAllUniqueEvent().isEmpty());
        Thread.sleep(300);
        assertEquals(1, server.received(LogServer.LOG).size());
    }

    @Test
    public void aFailedUploadKeepsTheRows() throws Exception {
        startRegistered();
        TalvoNix.onEvent("open");

        // An HTTP 500 leaves the row stored. Status 200 with success false, set up at 389, leaves
        // it stored as well. aMinuteLater comes before each flush, because the failed attempt also
        // counts toward the limit.
        server.failWith(500);
        aMinuteLater();
        TalvoNix.flush();
        awaitRequests(LogServer.LOG, 1);
        assertEquals(1, DBUtils.getInstance().findAllEvent().size());

        server.failWith(200); // answered, but success false
        aMinuteLater();
        TalvoNix.flush();
        awaitRequests(LogServer.LOG, 2);
        assertEquals(1, DBUtils.getInstance().findAllEvent().size());
    }

    @Test
    public void theLogUploadUrlIsTakenOnlyWhenHttps() throws Exception {
        startRegistered();
        TalvoNix.onEvent("open");
        // An http URL is refused, so the upload setting keeps the test server's URL.
        server.sendOnce("log_upload_url=http://logs.example.test");
        aMinuteLater();
        TalvoNix.flush();
        awaitRequests(LogServer.LOG, 1);
        assertEquals(server.url(), Config.getInstance().Base_url_update);

        // The first successful upload deleted the earlier row, so a new event gives the second
        // flush something to carry.
        TalvoNix.onEvent("open");
        // "other-x" has no "testkey-" prefix, so it blocks nothing for this app; in this answer
        // only the https URL has an effect. The URL is taken in memory and also saved to
        // AgentConfig.
        server.sendOnce("log_upload_url=https://logs.example.test", "blockEvent=other-x");
        aMinuteLater();
        TalvoNix.flush();
        awaitRequests(LogServer.LOG, 2);
        assertEquals("https://logs.example.test", Config.getInstance().Base_url_update);
        assertEquals("[https://logs.example.test]", column("select Base_url_update from AgentConfig").toString());
    }

    @Test
    public void sdkstatusWithBitSevenShutsTheSdkDown() throws Exception {
        startRegistered();
        TalvoNix.onEvent("open");
        // 128 is 1 << 7, so bit 7 is set. After this answer, sdk_shtdown is "1" and
        // onEvent("later") stores nothing, while the uploaded "open" row is already gone.
        server.sendOnce("sdkstatus=128", "blockEvent=other-x");
        aMinuteLater();
        TalvoNix.flush();
        awaitRequests(LogServer.LOG, 1);

        TalvoNix.onEvent("later");

        assertEquals("1", Config.getInstance().sdk_shtdown);
        assertTrue(DBUtils.getInstance().findAllEvent().isEmpty());
    }

    @Test
    public void blockedEventsStayOutOfLaterUploads() throws Exception {
        startRegistered();
        TalvoNix.onEvent("open");
        // Entries are separated by ", " and have the form appkey-event. Only "testkey-ad_shown"
        // matches this app, so ad_shown is dropped while purchase still goes out.
        server.sendOnce("blockEvent=" + KEY + "-ad_shown, other-x");
        aMinuteLater();
        TalvoNix.flush();
        awaitRequests(LogServer.LOG, 1);

        TalvoNix.onEvent("ad_shown");
        TalvoNix.onEvent("purchase");
        aMinuteLater();
        TalvoNix.flush();

        JSONObject second = awaitRequests(LogServer.LOG, 2).get(1).body;
        assertEquals("[purchase]", names(second.getJSONArray("events")).toString());
    }
}
