/*
 * Covers the side paths of the rewarded video. Without hardware codecs it shows a still image with
 * a 15-second countdown. A closeable video's close button pauses playback behind a pop-up that
 * offers to continue or close. Further tests cover the resume check after a pause, player release
 * on destroy, and a show with nothing loaded. loadAndShow starts the bridge, loads, waits for the
 * loaded message, shows the ad and launches the activity, keeping its controller for lifecycle
 * steps.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltevel.ads.activity.Video;
import com.seltevel.unity.UnityBridge;
import com.seltevel.utils.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoBranchesTest extends GameTest {
    /**
     * Kept so tests and the shared checks act on the launched activity.
     */
    private ActivityController<Video> controller;

    private Video loadAndShow() throws Exception {
        UnityBridge.init(context);
        UnityBridge.loadRewardedVideo(context);
        waitForMessage("Ads.VideoLoaded()");
        UnityBridge.showRewardedVideo(context);
        controller = launch(Video.class);
        return controller.get();
    }

    @Test
    public void withoutHardwareCodecsTheImageCountsDownFifteenSeconds() throws Exception {
        // Stored before loading so the activity picks the no-codecs layout with its image.
        Data.setKeyValue(context, "supports_hardware_codecs", false);
        Video video = loadAndShow();

        assertNotNull(video.findViewById(R.id.activity_rewarded_video_phone_no_codecs_default));
        assertNotNull(((ImageView) video.findViewById(R.id.rewarded_video_end_screen_default_ad_image)).getDrawable());
        View close = video.findViewById(R.id.rewarded_video_end_screen_default_btn_close);
        TextView countdown = video.findViewById(R.id.rewarded_video_default_progress_text);
        idle(1000);
        // After one second the countdown still reads 15, and the close button shows only by 15.5
        // s.
        assertEquals("15", countdown.getText().toString());
        assertEquals(View.INVISIBLE, close.getVisibility());
        idle(14500);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertTrue(video.isFinishing());
        // Waiting out the countdown counts as completed, so both messages are sent once each.
        assertEquals(1, count("Ads.VideoCompleted()"));
        assertEquals(1, count("Ads.VideoClosed()"));
    }

    @Test
    public void aCloseableVideoAsksToContinueOrClose() throws Exception {
        // Makes the close button visible from the start; it is reset near the end of the test.
        UnityBridge.setCloseableVideo(true);
        Video video = loadAndShow();
        View close = video.findViewById(R.id.rewarded_video_default_btn_close_wo_b);
        View pop_up = video.findViewById(R.id.rewarded_video_default_pop_up);
        assertEquals(View.VISIBLE, close.getVisibility());

        ProgressBar progress = video.findViewById(R.id.rewarded_video_default_progress_bar);
        idle(300);
        close.performClick();
        assertEquals(View.VISIBLE, pop_up.getVisibility());
        idle(200);
        // Read 200 ms after the pop-up opens; 300 ms later the progress must be unchanged, showing
        // playback is paused.
        int paused_at = progress.getProgress();
        idle(300);
        assertEquals(paused_at, progress.getProgress());
        video.findViewById(R.id.rewarded_video_default_pop_up_btn_continue).performClick();
        idle(300);
        // Continue resumes playback, so the progress moves past the paused value.
        assertTrue(progress.getProgress() > paused_at);
        close.performClick();
        video.findViewById(R.id.rewarded_video_default_pop_up_btn_close).performClick();

        assertTrue(video.isFinishing());
        assertEquals(1, count("Ads.VideoClosed()"));
        // Closing from the pop-up ends the ad without completing it.
        assertEquals(0, count("Ads.VideoCompleted()"));
        // Reset so the closeable setting does not reach later tests.
        UnityBridge.setCloseableVideo(false);
        // Closed before the video's end, the ad leaves no progress loop behind to report a failed resume
        controller.pause().stop().destroy();
        idleSeconds(160);
        assertEquals(0, count("Ads.VideoError(Failed to resume)"));
    }

    @Test
    public void aPauseAfterAResumeWaitsTheWholeTimeBeforeItFails() throws Exception {
        loadAndShow();

        assertAPauseAfterAResumeFailsOnlyAfterTheWholeTime(controller, "Ads.VideoError(Failed to resume)");
    }

    @Test
    public void destroyedWhilePlayingTheAdReleasesItsPlayer() throws Exception {
        loadAndShow();

        assertADestroyWhilePlayingReleasesThePlayer(controller, "Ads.VideoClosed()");
    }

    @Test
    public void showingBeforeLoadingReportsAnError() throws Exception {
        UnityBridge.init(context);

        UnityBridge.showRewardedVideo(context);

        assertEquals(1, count("Ads.VideoError(Rewarded video not loaded)"));
    }
}
