/*
 * Covers panel paths off the main route. With only a browser able to view https links, a click
 * opens the Play web page. A show before any load reports an error, sets off a load and shows the
 * panel once it is loaded. The second show is animated: the panel slides up from below to rest at
 * zero offset with a rotation. An animated hide keeps the views until the slide-out ends.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.seltevel.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelBranchesTest extends GameTest {

    @Test
    public void withoutAStoreAppTheClickOpensTheWebStore() throws Exception {
        installViewer(new ComponentName("com.example.browser", "com.example.browser.Browser"), "https");
        loadAndShowPanel();

        game.findViewById(R.id.panel_click_area).performClick();

        Intent web = shadowOf(context).getNextStartedActivity();
        assertTrue(String.valueOf(web), web != null && web.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.example.game."));
        UnityBridge.hidePanel(game, context, false);
    }

    // Each show takes a new ad, so the second show, animated, waits for a load of its own
    @Test
    public void showingBeforeLoadingShowsOnceLoadedThenAnAnimatedPanelSlidesInAndOut() throws Exception {
        UnityBridge.init(context);

        // The show fails first with an error, then the load it sets off shows the panel by itself.
        UnityBridge.showPanel(game, context, false);
        assertEquals(1, count("Ads.PanelError(Panel not loaded)"));
        server.waitFor("POST /load/panel");
        waitForMessage("Ads.PanelLoaded()");
        idle(800);
        for (int id : PANEL_VIEWS)
            assertNotNull(game.findViewById(id));
        assertEquals(1, count("Ads.PanelShow()"));
        UnityBridge.hidePanel(game, context, false);

        UnityBridge.showPanel(game, context, true);
        // The earlier ad was used up, so this show errors again and waits for its own load, which
        // serves campaign 102.
        assertEquals(2, count("Ads.PanelError(Panel not loaded)"));
        waitForMessage("Ads.PanelShow()", 2);
        server.waitFor("GET /track/impression?campaign=102");
        idle(300);
        View group = (View) game.findViewById(R.id.panel_background).getParent();
        // 300 ms in, the panel is still below its resting place.
        assertTrue(group.getTranslationY() > 0);
        idle(2000);
        // After 2.3 s the slide is done: there is no offset, but a rotation remains.
        assertEquals(0, group.getTranslationY(), 0.01);
        assertNotEquals(0, group.getRotation(), 0.01);
        assertEquals(2, count("Ads.PanelShow()"));
        UnityBridge.hidePanel(game, context, true);
        // The animated hide leaves the views in place at first and removes them by 1.1 s.
        assertNotNull(game.findViewById(R.id.panel_background));
        idle(1100);
        for (int id : PANEL_VIEWS)
            assertNull(game.findViewById(id));
    }
}
