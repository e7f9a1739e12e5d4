package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;

import com.seltevel.providers.TutoProvider;
import com.seltevel.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelTest extends GameTest {

    @Test
    public void loadShowClickAndHide() throws Exception {
        // The Play Store, as the device would have it, takes the ads' market:// links
        installViewer(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), "market");
        loadAndShowPanel();
        for (int id : PANEL_VIEWS)
            assertNotNull(game.findViewById(id));
        assertNotNull(((ImageView) game.findViewById(R.id.panel_icon)).getDrawable());
        assertEquals(1, count("Ads.PanelShow()"));
        // Both the main and the custom impression trackers fire, each with the campaign id.
        server.waitFor("GET /track/impression?campaign=101");
        server.waitFor("GET /custom/impression?campaign=101");

        game.findViewById(R.id.panel_click_area).performClick();
        Intent store = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.game.alpha", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, count("Ads.PanelClick()"));
        server.waitFor("GET /track/click?campaign=101");
        server.waitFor("GET /custom/click?campaign=101");
        // Exactly one stored click matches the advertised game's bundle id; try-with-resources
        // closes the cursor.
        try (Cursor click = context.getContentResolver().query(TutoProvider.CONTENT_URI_AD_CLICKS, null, "bundle_id = ?", new String[]{"com.example.game.alpha"}, null)) {
            assertEquals(1, click.getCount());
        }

        // A hide without animation removes the views at once, so no idle is needed before
        // checking.
        UnityBridge.hidePanel(game, context, false);
        for (int id : PANEL_VIEWS)
            assertNull(game.findViewById(id));
    }
}
