/*
 * Checks Capping's id lists directly, with UnityBridge only setting the rules. Capping.add*
 * records one load of a campaign, creative or game for an ad type, and get*List returns the
 * "&ad_..._ids=" part a request carries, or "" when nothing is capped. No Robolectric runner is
 * used. The cases build on each other in name order, from eachKindSwitchedOffSendsNothing through
 * to theInARowLimitsCountOnlyTheRunAtTheEnd.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltevel.ads.capping.Capping;
import com.seltevel.unity.UnityBridge;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The capping rules as the game sets them through UnityBridge; each case uses ids of its own.
   The SDK keeps what was loaded for the whole session: the cases run in name order, the one that loads ids twice last */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CappingRulesTest {
    /**
     * The ad type codes passed to Capping.
     */
    private static final int STATIC = 1, VIDEO = 2;

    // Back to the SDK's defaults, which the cases change
    @After
    public void defaults() {
        // Only these five switches are reset; limits, max-load switches and per-type flags set by
        // a case remain in force for the cases after it.
        UnityBridge.setCampaignCappingState(true);
        UnityBridge.setCreativeCappingState(true);
        UnityBridge.setGameCappingState(true);
        UnityBridge.setCampaignInRowCappingState(true);
        UnityBridge.setGameInRowCappingState(true);
    }

    @Test
    public void perSessionLimitsCountPerAdTypeOrOverAllTypes() {
        // With the in-row rule off, only the per-session limit of 2 applies: 11 gets two static
        // loads, and 12 gets one static load and one video load.
        UnityBridge.setCampaignInRowCappingState(false);
        UnityBridge.setCappingPerCampaign(2);
        Capping.addCampaign(11, STATIC);
        Capping.addCampaign(11, STATIC);
        Capping.addCampaign(12, STATIC);
        Capping.addCampaign(12, VIDEO);

        // Counting per type, static has 11 at 2 (capped) and 12 at 1, while video has only 12 at
        // 1, so the video list is empty.
        UnityBridge.setCampaignsCappedByAdType(true);
        assertEquals("&ad_campaign_ids=11;", Capping.getCampaignList(STATIC));
        assertEquals("", Capping.getCampaignList(VIDEO));

        // Counting over all types, 11 has 2 loads and 12 has 2 loads, so both are capped for video
        // as well.
        UnityBridge.setCampaignsCappedByAdType(false);
        assertEquals("&ad_campaign_ids=11;12;", Capping.getCampaignList(VIDEO));
    }

    @Test
    public void inARowLimitsHaveALowerBoundOfOne() {
        // Max loads is switched off so that only the in-row rule acts; a limit of 0 is expected to
        // behave as 1, so a single load of 21 caps it.
        UnityBridge.setCreativeMaxLoadsCappingState(false);
        UnityBridge.setCreativeInRowLimit(0);
        Capping.addCreative(21, STATIC);
        assertEquals("&ad_creative_ids=21;", Capping.getCreativeList(STATIC));

        // At limit 2, one load of 22 is a run of 1 and is not capped; the list is also empty
        // because 21's run ended. The second load of 22 makes a run of 2.
        UnityBridge.setCreativeInRowLimit(2);
        Capping.addCreative(22, STATIC);
        assertEquals("", Capping.getCreativeList(STATIC));
        Capping.addCreative(22, STATIC);
        assertEquals("&ad_creative_ids=22;", Capping.getCreativeList(STATIC));
    }

    // A, B, A is no run of two, for campaigns, creatives and games alike
    @Test
    public void theInARowLimitsCountOnlyTheRunAtTheEnd() {
        UnityBridge.setCampaignMaxLoadsCappingState(false);
        UnityBridge.setCreativeMaxLoadsCappingState(false);
        UnityBridge.setGameMaxLoadsCappingState(false);
        UnityBridge.setCampaignsInRowLimit(2);
        UnityBridge.setCreativeInRowLimit(2);
        UnityBridge.setGameInRowLimit(2);
        // After 61, 62, 61 the run at the end is a single 61, so no id reaches 2.
        for (int id : new int[]{61, 62, 61}) {
            Capping.addCampaign(id, STATIC);
            Capping.addCreative(id, STATIC);
            Capping.addGame("com.example.game" + id, STATIC);
        }
        assertEquals("", Capping.getCampaignList(STATIC));
        assertEquals("", Capping.getCreativeList(STATIC));
        assertEquals("", Capping.getGameList(STATIC));
    }

    @Test
    public void gamesFollowTheirOwnPerAdTypeSetting() {
        // With in-row off, the per-game limit of 1 caps the game after its one static load.
        UnityBridge.setGameInRowCappingState(false);
        UnityBridge.setCappingPerGame(1);
        Capping.addGame("com.example.capped", STATIC);

        // The creative flag is set opposite to the game flag each time, to show that the game list
        // follows only setGamesCappedByAdType.
        UnityBridge.setGamesCappedByAdType(false);
        UnityBridge.setCreativeCappedByAdType(true);
        assertTrue(Capping.getGameList(VIDEO).contains(";com.example.capped;"));

        UnityBridge.setGamesCappedByAdType(true);
        UnityBridge.setCreativeCappedByAdType(false);
        // Counted per type, a static load does not cap the game for video.
        assertFalse(Capping.getGameList(VIDEO).contains(";com.example.capped;"));
        assertTrue(Capping.getGameList(STATIC).contains(";com.example.capped;"));
    }

    @Test
    public void eachKindSwitchedOffSendsNothing() {
        Capping.addCampaign(41, STATIC);
        Capping.addCreative(51, STATIC);
        Capping.addGame("com.example.off", STATIC);

        UnityBridge.setCampaignCappingState(false);
        UnityBridge.setCreativeCappingState(false);
        UnityBridge.setGameCappingState(false);

        assertEquals("", Capping.getCampaignList(STATIC));
        assertEquals("", Capping.getCreativeList(STATIC));
        assertEquals("", Capping.getGameList(STATIC));
        // Switching campaign capping back on brings 41 back, so turning a kind off hides its list
        // without dropping its recorded loads.
        UnityBridge.setCampaignCappingState(true);
        assertEquals("&ad_campaign_ids=41;", Capping.getCampaignList(STATIC));
    }
}
