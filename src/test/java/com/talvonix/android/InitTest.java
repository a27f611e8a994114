/*
 * Covers what TalvoNix.init does with the app key. It registers the install and stores the
 * returned user id in Config, preferences and AgentConfig, and clears data when a version code has
 * been saved. It stays idle while the SDK is shut down, reads the key from manifest metadata named
 * appkey, and refuses an empty key with a log message.
 */
package com.talvonix.android;

import com.talvonix.server.LogServer;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InitTest extends SdkWorld {

    @Test
    public void initRegistersTheInstallWithTheLogServer() throws Exception {
        TalvoNix.init(app, KEY, "Organic");

        // Registration finishes asynchronously, so the test polls the saved user id before
        // checking that there is a single REGISTER request and every place u1 was written.
        await("the user id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new ReadPref(app).getTalvoNixUserId().length() > 0;
            }
        });
        List<LogServer.Request> registrations = server.received(LogServer.REGISTER);
        assertEquals(1, registrations.size());
        JSONObject application = registrations.get(0).body.getJSONObject("application");
        assertEquals(KEY, application.getString("key"));
        assertEquals("u1", Config.getInstance().userId);
        assertEquals("u1", new ReadPref(app).getTalvoNixUserId());
        assertEquals("[u1]", column("select user_id from AgentConfig").toString());
    }

    @Test
    public void aNewAppVersionStartsFromClearedData() throws Exception {
        registeredEarlier("u-earlier");
        TalvoNix.onEvent("open");
        // With version code 40104 saved, init is expected to drop stored events and the saved user
        // id and to keep 40104 in updateapp.
        new SavePref(app).saveVersionCode("40104");

        TalvoNix.init(app, KEY, "Organic");

        assertEquals("40104", Config.getInstance().updateapp);
        assertTrue(DBUtils.getInstance().findAllEvent().isEmpty());
        assertEquals("", new ReadPref(app).getTalvoNixUserId());
    }

    @Test
    public void aShutDownSdkStaysIdle() throws Exception {
        registeredEarlier("u-earlier");
        // The shutdown flag is set and saved before init. The test then expects no lifecycle
        // transaction to be created and storedTimeStamp to stay 0.
        Config.getInstance().sdk_shtdown = "1";
        DBUtils.getInstance().saveConfig(Config.getInstance());

        TalvoNix.init(app, KEY, "Organic");

        assertNull(AgentService.mLifeCycleTransaction);
        assertEquals(0, Config.getInstance().storedTimeStamp.longValue());
    }

    @Test
    public void theKeyCanComeFromTheManifest() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("appkey", "manifest-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        TalvoNix.init(app, "Organic");

        assertEquals("manifest-key", Config.getInstance().appKey);
        assertNotNull(AgentService.mLifeCycleTransaction);
    }

    /**
     * Without appkey metadata, the two-argument init leaves Config without a context and creates
     * no lifecycle transaction.
     */
    @Test
    public void withoutAManifestKeyNothingStarts() throws Exception {
        TalvoNix.init(app, "Organic");

        assertNull(Config.getInstance().context);
        assertNull(AgentService.mLifeCycleTransaction);
    }

    @Test
    public void anEmptyKeyStartsNothing() throws Exception {
        // Debug logging is off, yet the empty-key error is still logged under the tag TalvoNix -
        // TalvoNix, and AgentService's sInstance stays null.
        TalvoNix.setDebugEnabled(false);
        TalvoNix.init(app, "", "Organic");

        assertEquals("AppKey can't be empty", ShadowLog.getLogsForTag("TalvoNix - TalvoNix").get(0).msg);
        assertNull(Config.getInstance().context);
        assertNull(getStatic(AgentService.class, "sInstance"));
    }
}
