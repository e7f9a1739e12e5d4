/*
 * Checks through the test ad server that each interstitial load request excludes what earlier
 * loads capped. With one load allowed per campaign, the first request carries no campaign or
 * creative ids. The second names campaign 101, creative 201 and the game com.example.game.alpha.
 * The third names 101 and 102, and is expected to get no fill.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltevel.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CappingTest extends GameTest {

    /**
     * _load is the load's number in the test: loads 1 and 2 wait for the matching count of
     * StaticLoaded, and load 3 waits for StaticNoFill. The show is called in every case, and the
     * _load-th load request is returned.
     */
    private String loadAndShow(int _load) throws Exception {
        UnityBridge.loadInterstitial(context);
        if (_load < 3)
            waitForMessage("Ads.StaticLoaded()", _load);
        else
            waitForMessage("Ads.StaticNoFill()");
        UnityBridge.showInterstitial(context);
        List<String> loads = server.getRequests().stream().filter(request -> request.startsWith("POST /load/interstitial")).toList();
        assertEquals(_load, loads.size());
        return loads.get(_load - 1);
    }

    @Test
    public void eachRequestAvoidsWhatTheLimitsRuleOut() throws Exception {
        UnityBridge.setCappingPerCampaign(1);
        UnityBridge.init(context);

        String first = loadAndShow(1);
        assertTrue(first, !first.contains("ad_campaign_ids") && !first.contains("ad_creative_ids"));
        // The next load starts only after the shown ad's tracking call has reached the server.
        server.waitFor("GET /track/ad_loaded?campaign=101");

        String second = loadAndShow(2);
        assertTrue(second, second.contains("&ad_campaign_ids=101;"));
        assertTrue(second, second.contains("&ad_creative_ids=201;"));
        assertTrue(second, second.contains(";com.example.game.alpha;&bundle_ids_versions="));
        server.waitFor("GET /track/ad_loaded?campaign=102");

        String third = loadAndShow(3);
        assertTrue(third, third.contains("&ad_campaign_ids=101;102;"));
        // Exactly one no-fill and two fills over the three loads.
        assertEquals(1, count("Ads.StaticNoFill()"));
        assertEquals(2, count("Ads.StaticLoaded()"));
    }
}
