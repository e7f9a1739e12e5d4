/*
 * The example: plays the part of a Unity game's scripts (through UnityBridge, as C# calls it) and of Android
 * (launching the activities that the SDK starts), under Robolectric, against the stand-in ad server.
 * Run it with: mvn -B test -Pexample
 */
package com.seltevel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.seltevel.R;
import com.seltevel.providers.TutoProvider;
import com.seltevel.stubs.StandInAdServer;
import com.seltevel.unity.UnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void playTheGame() throws Exception {
        // Frame callbacks are held until run() advances the main looper's clock, so the SDK's
        // animations move only in those 50 ms steps.
        ShadowChoreographer.setPaused(true);
        // Every URL given to the SDK below is built from getBaseUrl(), so the SDK talks to
        // whatever address this server reports.
        StandInAdServer server = new StandInAdServer(0);
        Context context = RuntimeEnvironment.getApplication();
        // Registers the provider the way Android does when the app's process starts, so it exists
        // before anything in the SDK runs.
        Robolectric.setupContentProvider(TutoProvider.class);

        // What Unity does: the game's activity, then the game's scripts
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's activity is put where Unity's player keeps it, before the bridge is created.
        UnityPlayer.currentActivity = game;
        UnityBridge.getInstance(context);
        // Each call names the receiving object, "Ads", and then one method per event; the messages
        // the game gets are later logged as "Ads.Method(data)".
        UnityBridge.setStaticEvents("Ads", "StaticLoaded", "StaticOpened", "StaticClicked", "StaticClosed", "StaticNoFill", "StaticError");
        UnityBridge.setVideoEvents("Ads", "VideoLoaded", "VideoOpened", "VideoClosed", "VideoCompleted", "VideoClicked", "VideoNoFill", "VideoError");
        UnityBridge.setVideoInterstitialEvents("Ads", "VILoaded", "VIOpened", "VIClosed", "VICompleted", "VIClicked", "VINoFill", "VIError");
        UnityBridge.setPanelEvents("Ads", "PanelLoaded", "PanelShow", "PanelClick", "PanelNoFill", "PanelError");
        UnityBridge.setProductionAppIdRequest("Ads", "ProductionAppIdRequest");
        UnityBridge.setPlatformName("Android");
        UnityBridge.setProductionAppId("1234");
        UnityBridge.setDebugMode(true);
        // The load and install URLs end in "/" and "?" because the requests are built by appending
        // to them, as in "POST /load/interstitial" or "GET /install?id=...".
        UnityBridge.setVastUrl(server.getBaseUrl() + "/load/");
        UnityBridge.setSpeedTestPacketUrl(server.getBaseUrl() + "/speed_test");
        UnityBridge.setInstallTrackingUrl(server.getBaseUrl() + "/install?");
        // Called only after every setting above is in place.
        UnityBridge.init(context);

        // Each full-screen ad goes through the same order: load, run the looper, show, launch the
        // activity that show started, run again, then close it with its button.
        UnityBridge.loadInterstitial(context);
        // 3000 ms is 60 steps of 50 ms of looper time, with 60 × 20 ms = 1.2 s of real sleep for
        // the SDK's own threads.
        run(3000);
        UnityBridge.showInterstitial(context);
        // The show only queues an intent; nothing is created until launch() builds the activity
        // from it.
        Activity ad = launch().get();
        run(1000);
        ad.findViewById(R.id.interstitial_default_btn_close).performClick();

        UnityBridge.loadRewardedVideo(context);
        run(3000);
        UnityBridge.showRewardedVideo(context);
        ad = launch().get();
        run(3000);
        ad.findViewById(R.id.rewarded_video_end_screen_default_btn_close).performClick();

        UnityBridge.interstitialVideoDuration(1);
        UnityBridge.loadInterstitialVideo(context);
        run(3000);
        UnityBridge.showInterstitialVideo(context);
        ad = launch().get();
        run(3000);
        ad.findViewById(R.id.interstitial_video_end_screen_default_btn_close).performClick();

        // The panel takes the game's activity and opens no activity of its own, so there is no
        // launch() step between show and hide.
        UnityBridge.loadPanel(game, context);
        run(3000);
        UnityBridge.showPanel(game, context, false);
        run(1000);
        UnityBridge.hidePanel(game, context, false);
        run(500);
        // Stopping the server does not clear what it received; the request list is still read
        // below.
        server.stop();

        System.out.println("\nWhat the game received (UnitySendMessage):");
        // Each log item under UnityPlayer.TAG is one message the game received.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            System.out.println("  " + item.msg);
        System.out.println("\nWhat the ad server received:");
        for (String request : server.getRequests())
            System.out.println("  " + (request.length() > 160 ? request.substring(0, 160) + "..." : request));
    }

    // Android: runs the app's main looper in steps of 50 ms, leaving the SDK's threads time to work
    private static void run(long _millis) throws InterruptedException {
        // The loop rounds up to whole 50 ms steps: run(1000) makes 20 steps, and run(30) would
        // still make one full step.
        for (long step = 0; step < _millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    // Android: launches the activity that the SDK started
    private static ActivityController<? extends Activity> launch() throws Exception {
        // Robolectric removes the intent it returns, so each call uses up the intent of exactly
        // one show, oldest first.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class is resolved from the intent's component, so whichever activity the SDK chose
        // is the one that gets built.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume with the SDK's own intent.
        return Robolectric.buildActivity(activity, intent).setup();
    }
}
