package com.talvonix.android;

import com.talvonix.server.LogServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class InitTest extends SdkWorld {

    @Test
    public void initRegistersTheInstallWithTheLogServer() throws Exception {
        TalvoNix.init(app, KEY, "Organic");

        await("the user id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Config.getInstance().userId != null;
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
    public void anEmptyKeyStartsNothing() throws Exception {
        TalvoNix.init(app, "", "Organic");

        assertNull(Config.getInstance().context);
        assertNull(getStatic(AgentService.class, "sInstance"));
    }
}
