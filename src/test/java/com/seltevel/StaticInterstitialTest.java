/*
 * Walks a static interstitial from load to close. The load request carries the bundle id, platform
 * and app id. The show reports opened, draws the cached image and sends the impression and open
 * trackers. The install button opens the store, sends both click trackers and stores the click,
 * with its production id and referrer, in the provider. Closing finishes the activity, after which
 * the cached image is deleted.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;

import com.seltevel.ads.activity.Static;
import com.seltevel.providers.TutoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StaticInterstitialTest extends GameTest {

    @Test
    public void loadShowClickAndClose() throws Exception {
        ActivityController<Static> controller = loadAndShowInterstitial();
        Static activity = controller.get();

        String request = server.waitFor("POST /load/interstitial");
        // The trailing & keeps the check from matching a longer app id that begins with 1234.
        assertTrue(request, request.contains("bundle_id=com.seltevel&platform=Android&app_id=1234&"));
        assertEquals(1, count("Ads.StaticOpened()"));
        ImageView image = activity.findViewById(R.id.interstitial_default_ad_image);
        assertNotNull(image.getDrawable());
        // Taken now so its removal after close can be checked.
        File cached = new File(context.getExternalCacheDir(), "TutoAds/StaticAssets").listFiles()[0];
        server.waitFor("GET /track/impression?campaign=101");
        server.waitFor("GET /track/open?campaign=101");

        activity.findViewById(R.id.interstitial_default_btn_install).performClick();
        Intent store = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.game.alpha", store.getDataString());
        assertEquals(1, count("Ads.StaticClicked()"));
        server.waitFor("GET /track/click?campaign=101");
        server.waitFor("GET /custom/click?campaign=101&publisher=com.seltevel");
        // The stored referrer adds utm_medium=interstitial to the campaign, and the production id
        // is the advertised game's 3001, not the host app's 1234.
        try (Cursor click = context.getContentResolver().query(TutoProvider.CONTENT_URI_AD_CLICKS, null, null, null, null)) {
            assertTrue(click.moveToFirst());
            assertEquals("com.example.game.alpha", click.getString(click.getColumnIndex("bundle_id")));
            assertEquals(3001, click.getInt(click.getColumnIndex("production_app_id")));
            assertEquals("utm_source=tutoads&utm_medium=interstitial&utm_campaign=101", click.getString(click.getColumnIndex("referrer")));
        }

        activity.findViewById(R.id.interstitial_default_btn_close).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(1, count("Ads.StaticClosed()"));
        // Polls up to 100 times at 20 ms, since the delete may finish after destroy returns.
        for (int i = 0; i < 100 && cached.exists(); i++)
            Thread.sleep(20);
        assertFalse(cached.exists());
    }
}
