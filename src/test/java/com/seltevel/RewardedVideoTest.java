/*
 * Walks the rewarded video from load to close. The load caches one clip and one image, and the
 * show opens an activity whose first child is the player. The progress bar moves and the time left
 * reads 2, and taps on the overlay toggle the install button. The end screen's install button
 * opens the store and tracks click_video. Closing sends completed before closed, after which both
 * cached files are deleted.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.seltevel.ads.activity.Video;
import com.seltevel.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest extends GameTest {

    @Test
    public void loadPlayClickAndClose() throws Exception {
        UnityBridge.init(context);
        UnityBridge.loadRewardedVideo(context);
        waitForMessage("Ads.VideoLoaded()");
        // Kept so their deletion after close can be checked.
        File[] videos = new File(context.getExternalCacheDir(), "TutoAds/VideoAssets").listFiles();
        File[] images = new File(context.getExternalCacheDir(), "TutoAds/StaticAssets").listFiles();
        assertEquals(1, videos.length);
        assertEquals(1, images.length);

        UnityBridge.showRewardedVideo(context);
        assertEquals(1, count("Ads.VideoOpened()"));
        ActivityController<Video> controller = launch(Video.class);
        Video video = controller.get();
        RelativeLayout root = video.findViewById(R.id.activity_rewarded_video_phone_portrait_default);
        assertTrue(root.getChildAt(0) instanceof PlayerView);
        ProgressBar progress = video.findViewById(R.id.rewarded_video_default_progress_bar);
        TextView time_left = video.findViewById(R.id.rewarded_video_default_progress_text);
        // Polls up to two seconds in 20 ms steps until playback first moves the bar.
        for (int i = 0; i < 100 && progress.getProgress() == 0; i++)
            idle(20);
        assertTrue(progress.getProgress() > 0);
        assertEquals("2", time_left.getText().toString());

        View install = video.findViewById(R.id.rewarded_video_default_btn_install);
        // The first tap on the overlay makes install unclickable; the second makes it clickable
        // again.
        video.findViewById(R.id.rewarded_video_default_player_overlay).performClick();
        assertFalse(install.isClickable());
        video.findViewById(R.id.rewarded_video_default_player_overlay).performClick();
        assertTrue(install.isClickable());

        // Waits up to five seconds for the end-screen layout to appear.
        for (int i = 0; i < 100 && video.findViewById(R.id.activity_rewarded_video_phone_end_screen_default) == null; i++)
            idle(50);
        ImageView end_image = video.findViewById(R.id.rewarded_video_end_screen_default_ad_image);
        assertNotNull(end_image.getDrawable());
        video.findViewById(R.id.rewarded_video_end_screen_default_btn_install).performClick();
        // The store link marks its source with from=video.
        assertEquals("market://details?id=com.example.game.alpha&from=video", shadowOf(context).getNextStartedActivity().getDataString());
        assertEquals(1, count("Ads.VideoClicked()"));
        server.waitFor("GET /track/click_video?campaign=101");

        video.findViewById(R.id.rewarded_video_end_screen_default_btn_close).performClick();
        controller.pause().stop().destroy();
        // On failure the message shows every message that was sent.
        assertTrue(messages().toString(), messages().containsAll(java.util.List.of("Ads.VideoCompleted()", "Ads.VideoClosed()")));
        assertTrue(messages().indexOf("Ads.VideoCompleted()") < messages().indexOf("Ads.VideoClosed()"));
        assertEquals(1, count("Ads.VideoClosed()"));
        // Polls because the files may still exist when destroy returns.
        for (int i = 0; i < 100 && (videos[0].exists() || images[0].exists()); i++)
            Thread.sleep(20);
        assertFalse(videos[0].exists() || images[0].exists());
    }
}
