/*
 * Covers static interstitial side paths. With only an https browser, the ad image opens the Play
 * web page and counts one click. With Singular enabled, the install button opens a click link on
 * the test server. A show with nothing loaded reports an error and starts no activity.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.seltevel.ads.activity.Static;
import com.seltevel.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticInterstitialBranchesTest extends GameTest {

    @Test
    public void withoutAStoreAppTheWebAlternativeOpensAndCountsOneClick() throws Exception {
        // With activity checks on, starting an intent that no app can take fails, so the click
        // must use the web address.
        shadowOf(context).checkActivities(true);
        installViewer(new ComponentName("com.example.browser", "com.example.browser.Browser"), "https");
        Static activity = loadAndShowInterstitial().get();

        activity.findViewById(R.id.interstitial_default_ad_image).performClick();

        Intent web = shadowOf(context).getNextStartedActivity();
        assertTrue(web.getDataString(), web.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.example.game."));
        assertEquals(1, count("Ads.StaticClicked()"));
    }

    @Test
    public void withSingularTheStoreOpensTheFirstV2ClickLink() throws Exception {
        UnityBridge.setSingularEnabled(true);
        Static activity = loadAndShowInterstitial().get();

        activity.findViewById(R.id.interstitial_default_btn_install).performClick();

        String link = shadowOf(context).getNextStartedActivity().getDataString();
        // The campaign is 101 or 102, and the same id appears as pcid; the pattern accepts either.
        assertTrue(link, link.matches(server.getBaseUrl() + "/singular/click/10[12]\\?p=Android&psid=com.seltevel&.*&pcid=10[12]&.*"));
        // Turned back off so later tests get plain store links.
        UnityBridge.setSingularEnabled(false);
    }

    @Test
    public void showingBeforeLoadingReportsAnError() throws Exception {
        UnityBridge.init(context);

        UnityBridge.showInterstitial(context);

        assertEquals(1, count("Ads.StaticError(Interstitial not loaded)"));
        // No activity is started, since the show stops at the error.
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
