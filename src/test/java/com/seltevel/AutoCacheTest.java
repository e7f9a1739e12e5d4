/*
 * Checks the SDK's auto-caching through the test ad server. With static caching on, one show is
 * followed by a second load that the game never asked for. Turning video caching on then brings a
 * video load with no load call at all.
 */
package com.seltevel;

import com.seltevel.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoCacheTest extends GameTest {

    @Test
    public void shownAdsAreReplacedAndMissingOnesLoadedInTheForeground() throws Exception {
        UnityBridge.setAutoCacheStaticState(true);
        UnityBridge.init(context);
        UnityBridge.loadInterstitial(context);
        waitForMessage("Ads.StaticLoaded()");

        UnityBridge.showInterstitial(context);
        // The count must reach two: the first from the game's own load, the second from the
        // replacement that follows the show.
        waitForMessage("Ads.StaticLoaded()", 2);
        server.waitFor("GET /track/ad_loaded?campaign=102");

        UnityBridge.setAutoCacheVideoState(true);
        UnityBridge.setCacheHandleTimeout(1);
        UnityBridge.setCacheIdleTimeout(1);
        waitForMessage("Ads.VideoLoaded()");
        server.waitFor("POST /load/video");
    }
}
