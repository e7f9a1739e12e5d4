/*
 * Covers the side paths of the video interstitial: a close area that works only once the set
 * duration has passed, the resume check after a pause, a duration longer than the clip, playback
 * without hardware codecs, and a show with nothing loaded. Most tests go through loadAndShow. It
 * sets the duration, starts the bridge, loads, waits for the loaded message, shows the ad and
 * launches the activity, keeping the controller for later lifecycle steps.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.seltevel.ads.activity.VideoInterstitial;
import com.seltevel.unity.UnityBridge;
import com.seltevel.utils.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialVideoBranchesTest extends GameTest {
    /**
     * Set by loadAndShow so a test can pause, stop and destroy the same activity it checks.
     */
    private ActivityController<VideoInterstitial> controller;

    private VideoInterstitial loadAndShow(int _duration) throws Exception {
        // The duration is in seconds: with 1, a click at 300 ms is ignored and one at 1.6 s closes
        // the ad.
        UnityBridge.interstitialVideoDuration(_duration);
        UnityBridge.init(context);
        UnityBridge.loadInterstitialVideo(context);
        waitForMessage("Ads.VILoaded()");
        UnityBridge.showInterstitialVideo(context);
        controller = launch(VideoInterstitial.class);
        return controller.get();
    }

    @Test
    public void theCloseAreaClosesOnlyAfterTheDuration() throws Exception {
        VideoInterstitial video = loadAndShow(1);
        View close_area = video.findViewById(R.id.interstitial_video_default_progress_bar_bg);
        idle(300);

        close_area.performClick();
        assertFalse(video.isFinishing());
        assertEquals(0, count("Ads.VIClosed()"));

        // By now 1.6 s have passed, over the one-second duration, so the same click closes and
        // sends one closed message.
        idle(1300);
        close_area.performClick();
        assertTrue(video.isFinishing());
        assertEquals(1, count("Ads.VIClosed()"));
        // Closed before the video's end, the ad leaves no progress loop behind to report a failed resume
        controller.pause().stop().destroy();
        // The wait is long so that any timed report still pending would have fired.
        idleSeconds(160);
        assertEquals(0, count("Ads.VIError(Failed to resume)"));
    }

    @Test
    public void aPauseAfterAResumeWaitsTheWholeTimeBeforeItFails() throws Exception {
        loadAndShow(1);

        assertAPauseAfterAResumeFailsOnlyAfterTheWholeTime(controller, "Ads.VIError(Failed to resume)");
    }

    @Test
    public void aDurationLongerThanTheVideoCountsDownTheVideo() throws Exception {
        VideoInterstitial video = loadAndShow(5);
        idle(100);

        // With a duration of 5, the countdown follows the clip and not the duration: it reads 2
        // after 100 ms.
        assertEquals("2", ((TextView) video.findViewById(R.id.interstitial_video_default_progress_text)).getText().toString());
    }

    @Test
    public void withoutHardwareCodecsTheImageCountsDownTheDuration() throws Exception {
        // Stored before loadAndShow so the activity finds it at start and shows the still image
        // with its end-screen close button.
        Data.setKeyValue(context, "supports_hardware_codecs", false);
        VideoInterstitial video = loadAndShow(3);
        assertNotNull(video.findViewById(R.id.interstitial_video_end_screen_default_ad_image));
        View close = video.findViewById(R.id.interstitial_video_end_screen_default_btn_close);
        // At 2.5 s of a 3 s duration the close button is still hidden; at 3.2 s it shows and the
        // ad counts as completed.
        idle(2500);
        assertEquals(View.INVISIBLE, close.getVisibility());

        idle(700);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(1, count("Ads.VICompleted()"));
        close.performClick();
        assertTrue(video.isFinishing());
        assertEquals(1, count("Ads.VIClosed()"));
    }

    @Test
    public void showingBeforeLoadingReportsAnError() throws Exception {
        // The bridge is started but nothing is loaded, so the show can only report the error.
        UnityBridge.init(context);

        UnityBridge.showInterstitialVideo(context);

        assertEquals(1, count("Ads.VIError(Interstitial video not loaded)"));
    }
}
