/*
 * Tests of the user attribute setters. Each setter stores an event named after the attribute,
 * holding the value plus campaignOpenId and partnerId. Those two come from the stored install
 * referrer, or are -1 when there is none. stored() prints these rows sorted by parameter name, and
 * that printout is what the assertions compare.
 */
package com.talvonix.android;

import android.content.Intent;

import org.junit.Test;

import java.net.URLEncoder;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UserAttributeTest extends SdkWorld {

    @Test
    public void attributesAreSentWithTheStoredCampaign() throws Exception {
        startRegistered();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        // The referrer arrives URL-encoded, as in the broadcast. Its c and p values become
        // campaignOpenId and partnerId, here camp5 and part5.
        referrer.putExtra("referrer", URLEncoder.encode("utm_source=news&c=camp5&p=part5", "UTF-8"));
        new InstallReceiver().onReceive(app, referrer);

        // setGender returns the matching enum constant and stores the label, here Female for
        // TalvoNix.F.
        assertEquals(TalvoNix.Gender.women, TalvoNix.setGender(app, TalvoNix.F));
        TalvoNix.setPhoneno(app, "5550100");
        TalvoNix.setEmail(app, "reader@example.test");
        TalvoNix.setAge(app, 33);

        assertEquals("_gender{_gender=Female, campaignOpenId=camp5, partnerId=part5} "
                + "_phoneno{_phoneno=5550100, campaignOpenId=camp5, partnerId=part5} "
                + "_email{_email=reader@example.test, campaignOpenId=camp5, partnerId=part5} "
                + "_age{_age=33, campaignOpenId=camp5, partnerId=part5}", stored());
    }

    @Test
    public void withoutACampaignMinusOneIsSentAndUnknownValuesNothing() throws Exception {
        startRegistered();

        assertEquals(TalvoNix.Gender.Men, TalvoNix.setGender(app, "M"));
        assertEquals(TalvoNix.Gender.others, TalvoNix.setGender(app, "O"));
        // An unknown code returns null and stores no row, and an empty email stores none either.
        // That leaves only the two gender rows.
        assertNull(TalvoNix.setGender(app, "X"));
        TalvoNix.setEmail(app, "");

        assertEquals("_gender{_gender=Male, campaignOpenId=-1, partnerId=-1} "
                + "_gender{_gender=Others, campaignOpenId=-1, partnerId=-1}", stored());
    }

    @Test
    public void theAgeFromABirthdayCountsOnlyBirthdaysAlreadyReached() throws Exception {
        startRegistered();
        Calendar today = Calendar.getInstance();
        Calendar lastDay = Calendar.getInstance();
        lastDay.set(today.get(Calendar.YEAR) - 41, Calendar.DECEMBER, 31);
        // Compares days of the year. For example, on June 10 someone born on December 31, 41 years
        // ago, is still 40, and turns 41 only on December 31.
        boolean lastDayReached = today.get(Calendar.DAY_OF_YEAR) >= lastDay.get(Calendar.DAY_OF_YEAR);

        // January 1, 40 years ago, has always been reached by today, so this row is always 40.
        TalvoNix.setAge(app, today.get(Calendar.YEAR) - 40, Calendar.JANUARY, 1);
        TalvoNix.setAge(app, today.get(Calendar.YEAR) - 41, Calendar.DECEMBER, 31);

        assertEquals("_age{_age=40, campaignOpenId=-1, partnerId=-1} _age{_age=" + (lastDayReached ? 41 : 40)
                + ", campaignOpenId=-1, partnerId=-1}", stored());
    }
}
