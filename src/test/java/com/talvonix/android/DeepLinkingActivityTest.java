/*
 * Drives the DeepLinking and DeepLinkTest activities with VIEW intents whose query names a target
 * package and class, a URL-encoded data URL and campaign and partner ids. Each test checks which
 * activity is started next and the TalvoNixDataUrl extra it carries. It also checks what stored()
 * reports for the recorded events, which stays empty whenever no target could be opened. Before
 * each test, Launcher is registered with a MAIN/LAUNCHER filter so that links without a usable
 * target have an activity to fall back to.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeepLinkingActivityTest extends SdkWorld {
    private static final String TARGET = "pkgName=com.talvonix.android&className=com.talvonix.android.DeepLinkTest";
    private static final String DATA = "dataUrl=app%3A%2F%2Foffer%2F9";

    public static class Launcher extends Activity {
    }

    /**
     * Registers Launcher with the package manager as the app's launcher activity and then starts a
     * registered SDK before each test.
     */
    @Before
    public void appWithLauncher() throws Exception {
        ComponentName launcher = new ComponentName(app, Launcher.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        startRegistered();
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://go.example.test/open?" + query));
    }

    /**
     * Takes the next activity intent started from the application, or null when none was started;
     * each call consumes one intent.
     */
    private Intent opened() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aLinkOpensTheNamedActivityAndCountsTheReengagement() throws Exception {
        Robolectric.buildActivity(DeepLinking.class, link(TARGET + "&" + DATA + "&c=camp1&p=part1")).create();

        Intent opened = opened();
        assertEquals("com.talvonix.android.DeepLinkTest", opened.getComponent().getClassName());
        assertEquals("app://offer/9", opened.getStringExtra("TalvoNixDataUrl"));
        // stored() lists each recorded event as its name and parameter map, so campaign camp1 and
        // partner part1 give exactly one _reengagement entry.
        assertEquals("_reengagement{campaignOpenId=camp1, partnerId=part1}", stored());
        assertEquals("app://offer/9", TalvoNix.getDeeplinkUri(app));
    }

    @Test
    public void aTargetThatCannotBeOpenedIsNotCounted() throws Exception {
        Robolectric.buildActivity(DeepLinking.class,
                link("pkgName=com.talvonix.android&className=com.talvonix.android.Missing&c=1&p=2")).create();

        Intent opened = opened();
        // An unknown class may start nothing or fall back to another activity; only opening
        // Missing itself fails the test, and in either case no event may be recorded.
        assertTrue(opened == null || !opened.getComponent().getClassName().endsWith("Missing"));
        assertEquals("", stored());
    }

    @Test
    public void withoutATargetTheLauncherGetsTheDataUrl() throws Exception {
        // With no pkgName and className, the launcher activity opens and still receives the
        // decoded data URL.
        Robolectric.buildActivity(DeepLinking.class, link(DATA + "&c=camp1&p=part1")).create();

        Intent opened = opened();
        assertEquals(Launcher.class.getName(), opened.getComponent().getClassName());
        assertEquals("app://offer/9", opened.getStringExtra("TalvoNixDataUrl"));
    }

    @Test
    public void withoutALinkTheLauncherOpens() throws Exception {
        // A MAIN intent carries no link data, so the launcher opens and no event is recorded.
        Robolectric.buildActivity(DeepLinking.class, new Intent(Intent.ACTION_MAIN)).create();

        assertEquals(Launcher.class.getName(), opened().getComponent().getClassName());
        assertEquals("", stored());
    }

    @Test
    public void theDemoActivityShowsItsLayoutAndFollowsTheLink() throws Exception {
        // DeepLinkTest shows a layout with one child in the content view and also follows its own
        // launching link the way DeepLinking does, giving the camp2 event.
        DeepLinkTest demo = Robolectric.buildActivity(DeepLinkTest.class,
                link(TARGET + "&" + DATA + "&c=camp2&p=part2")).create().get();

        ViewGroup content = demo.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertEquals("app://offer/9", opened().getStringExtra("TalvoNixDataUrl"));
        assertEquals("_reengagement{campaignOpenId=camp2, partnerId=part2}", stored());
    }

    @Test
    public void aTargetThatIsNotExportedIsNotOpened() throws Exception {
        // Naming the test's own Launcher as the target must neither deliver a data URL nor record
        // an event.
        String launcher = "pkgName=com.talvonix.android&className=" + Launcher.class.getName();
        Robolectric.buildActivity(DeepLinkTest.class, link(launcher + "&" + DATA + "&c=1&p=2")).create();

        Intent opened = opened();
        assertTrue(opened == null || opened.getStringExtra("TalvoNixDataUrl") == null);
        assertEquals("", stored());
    }

    @Test
    public void aLinkWithoutADataUrlStillOpensItsTarget() throws Exception {
        // With no dataUrl parameter the target still opens.
        Robolectric.buildActivity(DeepLinking.class, link(TARGET + "&c=camp1&p=part1")).create();
        assertEquals("com.talvonix.android.DeepLinkTest", opened().getComponent().getClassName());

        // A second link, this time handled by DeepLinkTest, adds its event after the first instead
        // of replacing it.
        Robolectric.buildActivity(DeepLinkTest.class, link(TARGET + "&c=camp2&p=part2")).create();
        assertEquals("com.talvonix.android.DeepLinkTest", opened().getComponent().getClassName());
        assertEquals("_reengagement{campaignOpenId=camp1, partnerId=part1} "
                + "_reengagement{campaignOpenId=camp2, partnerId=part2}", stored());
    }

    /**
     * The activities are only built, not created, so onDeepLink reads nothing but their launching
     * intents. A URL without a query and a query without c and p store nothing, while
     * c=camp3&p=part3 stores one _reengagement event.
     */
    @Test
    public void onDeepLinkCountsTheCampaignOfTheLaunchingLink() throws Exception {
        Activity withQuery = Robolectric.buildActivity(Launcher.class, link("c=camp3&p=part3")).get();
        Activity withoutQuery = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://go.example.test/open"))).get();
        Activity withoutCampaign = Robolectric.buildActivity(Launcher.class, link("x=1")).get();

        TalvoNix.onDeepLink(withoutQuery);
        TalvoNix.onDeepLink(withoutCampaign);
        assertEquals("", stored());
        TalvoNix.onDeepLink(withQuery);
        assertEquals("_reengagement{campaignOpenId=camp3, partnerId=part3}", stored());
    }
}
