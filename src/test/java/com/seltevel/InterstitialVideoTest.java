/*
 * Walks the video interstitial from load to close. The clip is cached under the external cache and
 * shown in a player with a countdown, then an end screen appears. Its install button opens the
 * store and tracks the click, and its close button finishes the activity, after which the cached
 * clip is deleted. Another test checks that the end screen stays once playback ends and that the
 * hardware codec flag stays true; a third checks that destroying the activity mid-play releases
 * its player. findPlayerView is a depth-first search of a view tree, used to find the player.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.seltevel.ads.activity.VideoInterstitial;
import com.seltevel.unity.UnityBridge;
import com.seltevel.utils.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InterstitialVideoTest extends GameTest {

    @Test
    public void loadPlayClickAndClose() throws Exception {
        // One second, so the countdown reads 1 at 300 ms and the close button is visible by 1.6 s.
        UnityBridge.interstitialVideoDuration(1);
        UnityBridge.init(context);
        UnityBridge.loadInterstitialVideo(context);
        waitForMessage("Ads.VILoaded()");
        // Taken before the show so its deletion after close can be checked; the load must have
        // cached at least one file there, or the index fails.
        File video_file = new File(context.getExternalCacheDir(), "TutoAds/VideoAssets").listFiles()[0];

        UnityBridge.showInterstitialVideo(context);
        assertEquals(1, count("Ads.VIOpened()"));
        ActivityController<VideoInterstitial> controller = launch(VideoInterstitial.class);
        VideoInterstitial video = controller.get();
        // The player is found by type, searching down from the root of the overlay's window.
        View root = video.findViewById(R.id.interstitial_video_default_player_overlay).getRootView();
        assertNotNull(findPlayerView(root));
        TextView countdown = video.findViewById(R.id.interstitial_video_default_progress_text);
        View close = video.findViewById(R.id.interstitial_video_default_btn_close_wo_b);
        idle(300);
        assertEquals("1", countdown.getText().toString());
        assertEquals(View.INVISIBLE, close.getVisibility());
        idle(1300);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(1, count("Ads.VICompleted()"));

        // Waits up to 100 rounds of 50 ms for the end screen's install button to appear.
        for (int i = 0; i < 100 && video.findViewById(R.id.interstitial_video_end_screen_default_btn_install) == null; i++)
            idle(50);
        assertNotNull(((ImageView) video.findViewById(R.id.interstitial_video_end_screen_default_ad_image)).getDrawable());
        video.findViewById(R.id.interstitial_video_end_screen_default_btn_install).performClick();
        // The store link carries from=video_interstitial, and the click is tracked as
        // click_interstitial, never as click_video.
        assertEquals("market://details?id=com.example.game.alpha&from=video_interstitial", shadowOf(context).getNextStartedActivity().getDataString());
        assertEquals(1, count("Ads.VIClicked()"));
        server.waitFor("GET /track/click_interstitial?campaign=101");
        assertFalse(server.getRequests().toString().contains("/track/click_video"));

        video.findViewById(R.id.interstitial_video_end_screen_default_btn_close).performClick();
        assertTrue(video.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(1, count("Ads.VIClosed()"));
        // Polls up to 100 times at 20 ms, since the file may still exist when destroy returns.
        for (int i = 0; i < 100 && video_file.exists(); i++)
            Thread.sleep(20);
        assertFalse(video_file.exists());
    }

    @Test
    public void theEndScreenStaysAndKeepsTheHardwareCodecs() throws Exception {
        UnityBridge.interstitialVideoDuration(5);
        UnityBridge.init(context);
        UnityBridge.loadInterstitialVideo(context);
        waitForMessage("Ads.VILoaded()");
        UnityBridge.showInterstitialVideo(context);
        VideoInterstitial video = launch(VideoInterstitial.class).get();
        // Waits until the overlay is gone, then lets six more seconds pass, longer than the
        // five-second duration.
        for (int i = 0; i < 100 && video.findViewById(R.id.interstitial_video_default_player_overlay) != null; i++)
            idle(50);
        idle(6000);

        assertNotNull(video.findViewById(R.id.interstitial_video_end_screen_default_btn_install));
        // The end screen has replaced the progress views, which are no longer in the hierarchy.
        assertNull(video.findViewById(R.id.interstitial_video_default_progress_bar));
        // The default true is used only when the key is absent, so a false stored during playback
        // would fail this check.
        assertTrue(Data.getBooleanValue(context, "supports_hardware_codecs", true));
        assertEquals(1, count("Ads.VICompleted()"));
    }

    @Test
    public void destroyedWhilePlayingTheAdReleasesItsPlayer() throws Exception {
        UnityBridge.init(context);
        UnityBridge.loadInterstitialVideo(context);
        waitForMessage("Ads.VILoaded()");
        UnityBridge.showInterstitialVideo(context);

        assertADestroyWhilePlayingReleasesThePlayer(launch(VideoInterstitial.class), "Ads.VIClosed()");
    }

    /**
     * Returns the view itself if it is a player, or else the first player found among its children
     * in order, or null if there is none.
     */
    static PlayerView findPlayerView(View _view) {
        if (_view instanceof PlayerView)
            return (PlayerView) _view;
        if (_view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) _view;
            for (int i = 0; i < group.getChildCount(); i++) {
                PlayerView found = findPlayerView(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
