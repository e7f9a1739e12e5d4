/*
 * Checks that init asks the game for a production id, sets TutoAds.initialized, copies the stored
 * codec setting into the static Data field, counts as the first session until Data.init runs
 * again, and sends a speed test request.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltevel.ads.TutoAds;
import com.seltevel.unity.UnityBridge;
import com.seltevel.utils.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTest {

    @Test
    public void initAsksForTheProductionIdAndReadsStoredSettings() throws Exception {
        Data.setKeyValue(context, "supports_hardware_codecs", false);

        UnityBridge.init(context);

        assertEquals(1, count("Ads.ProductionAppIdRequest()"));
        assertTrue(TutoAds.initialized);
        assertFalse(Data.supports_hardware_codecs);
        // The first session holds after the init above; a second Data.init ends it.
        assertTrue(Data.isFirstSession(context));
        Data.init(context);
        assertFalse(Data.isFirstSession(context));
        server.waitFor("GET /speed_test");
    }
}
