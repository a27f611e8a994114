/*
 * Tests the install referrer paths: the INSTALL_REFERRER broadcast, the Play Store referrer
 * service, and a device without the store. A received referrer is kept raw in Config and
 * AgentConfig. It is also parsed into preferences: the target package, class and data URL for a
 * deferred deep link, plus campaign, partner, dlp and a media source taken from utm_source. The
 * referrer also allows registration to proceed. deferredDeepLink later opens the stored target
 * once and records a _deferred event.
 */
package com.talvonix.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.talvonix.server.LogServer;

import org.junit.Test;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReferrerTest extends SdkWorld {
    /**
     * Carries utm fields, a deep-link target and data URL, and c, p and dlp values;
     * assertParsedIntoPrefs expects each of them back.
     */
    private static final String REFERRER = "utm_source=news&utm_medium=cpc&utm_campaign=spring"
            + "&pkgName=com.talvonix.android&className=com.talvonix.android.DeepLinkTest"
            + "&dataUrl=app://offer/9&c=camp4&p=part4&dlp=d1";

    private final Callable<Boolean> adIdKnown = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return Config.getInstance().advertisingID.length() > 0;
        }
    };

    private void installReferrerBroadcast() throws Exception {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // The broadcast carries the referrer URL-encoded, while Config.referrer must end up equal
        // to the plain string, so the receiver has to decode it.
        intent.putExtra("referrer", URLEncoder.encode(REFERRER, "UTF-8"));
        new InstallReceiver().onReceive(app, intent);
    }

    private void assertParsedIntoPrefs() {
        ReadPref prefs = new ReadPref(app);
        assertEquals(REFERRER, Config.getInstance().referrer);
        assertEquals("com.talvonix.android/com.talvonix.android.DeepLinkTest/app://offer/9",
                prefs.getPkgname() + "/" + prefs.getClassname() + "/" + prefs.getDataurl());
        assertEquals("camp4/part4/d1/news",
                prefs.getCampaign() + "/" + prefs.getPartner() + "/" + prefs.getDlp() + "/" + prefs.getMediaSource());
    }

    @Test
    public void theInstallReferrerIsStoredParsedAndStartsRegistration() throws Exception {
        TalvoNix.init(app, KEY, "Organic");

        installReferrerBroadcast();

        assertParsedIntoPrefs();
        assertEquals("news", TalvoNix.getMediaSource());
        assertEquals("[" + REFERRER + "]", column("select referrer from AgentConfig").toString());
        // getInstance(app, 10) is used here only to reach the AgentService and check that the
        // referrer allowed registration.
        assertTrue(AgentService.getInstance(app, 10).isCanRegister());
        awaitRequests(LogServer.REGISTER, 1);
        assertEquals("u1", Config.getInstance().userId);
        // After registration, Config.name is expected to hold the utm_campaign value spring, and
        // paid to be 1.
        assertEquals("spring", Config.getInstance().name);
        assertEquals(1, Config.getInstance().paid);
    }

    @Test
    public void theDeferredDeepLinkOpensOnceAndIsCounted() throws Exception {
        TalvoNix.init(app, KEY, "Organic");
        installReferrerBroadcast();

        // The second call starts nothing: after the first one the stored package name is empty and
        // the only event recorded is _deferred.
        TalvoNix.deferredDeepLink(app);
        TalvoNix.deferredDeepLink(app);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.talvonix.android.DeepLinkTest", opened.getComponent().getClassName());
        assertEquals("app://offer/9", opened.getStringExtra("TalvoNixDataUrl"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("_deferred{campaignOpenId=camp4, partnerId=part4}", stored());
        assertEquals("", new ReadPref(app).getPkgname());
    }

    @Test
    public void withoutThePlayStoreNothingIsStoredAndRegistrationIsStillRequested() throws Exception {
        TalvoNix.init(app, KEY, "Organic");
        await("the advertising id", adIdKnown);
        AgentService.getInstance(app, 10).enableCanRegister(); // the wait for a referrer is over

        // No Play Store package is installed, so processReferrer stores no referrer and leaves the
        // deep-link preferences empty, yet a REGISTER request still follows.
        InstallReceiverAPI.getInstance().processReferrer(app);

        assertNull(Config.getInstance().referrer);
        assertEquals("", new ReadPref(app).getPkgname());
        awaitRequests(LogServer.REGISTER, 1);
    }

    @Test
    public void thePlayStoresReferrerIsStoredAndParsed() throws Exception {
        // Installs a Play Store package with version code 90000000 and the referrer service with
        // its bind action filter. It also installs a binder whose c method returns the referrer
        // with the click and install timestamps in seconds.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 90000000;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", REFERRER);
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                return details;
            }
        });

        TalvoNix.init(app, KEY, "Organic");
        // The service answers after init returns, so the test polls until Config.referrer is set.
        await("the referrer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Config.getInstance().referrer != null;
            }
        });

        assertParsedIntoPrefs();
        // Both timestamps are kept unchanged, in seconds, in g_clicktime and g_installstart.
        assertEquals(1700000000L, Config.getInstance().g_clicktime);
        assertEquals(1700000100L, Config.getInstance().g_installstart);
        assertTrue(AgentService.getInstance(app, 10).isCanRegister());
    }
}
