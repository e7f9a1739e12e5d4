package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.seltevel.ads.activity.Static;
import com.seltevel.providers.TutoProvider;
import com.seltevel.stubs.StandInAdServer;
import com.seltevel.unity.UnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/* The game's part, as its Unity scripts play it, against the stand-in ad server */
public abstract class GameTest {
    protected StandInAdServer server;
    protected Application context;
    protected Activity game;

    /**
     * UnityBridge.init is left to each test, so it can set its own options first, as CappingTest
     * does with setCappingPerCampaign.
     */
    @Before
    public void startGame() throws Exception {
        // The ads' pulse animations never end: frames run only as the tests move the clock
        ShadowChoreographer.setPaused(true);
        // A new server for each test, stopped after it.
        server = new StandInAdServer(0);
        context = RuntimeEnvironment.getApplication();
        // Android creates the app's content providers when its process starts
        Robolectric.setupContentProvider(TutoProvider.class);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the bridge is created, as Unity has its activity before the game's scripts
        // run.
        UnityPlayer.currentActivity = game;
        UnityBridge.getInstance(context);
        // The first argument is the receiving object: messages arrive as "Ads.StaticLoaded()".
        UnityBridge.setStaticEvents("Ads", "StaticLoaded", "StaticOpened", "StaticClicked", "StaticClosed", "StaticNoFill", "StaticError");
        UnityBridge.setVideoEvents("Ads", "VideoLoaded", "VideoOpened", "VideoClosed", "VideoCompleted", "VideoClicked", "VideoNoFill", "VideoError");
        UnityBridge.setVideoInterstitialEvents("Ads", "VILoaded", "VIOpened", "VIClosed", "VICompleted", "VIClicked", "VINoFill", "VIError");
        UnityBridge.setPanelEvents("Ads", "PanelLoaded", "PanelShow", "PanelClick", "PanelNoFill", "PanelError");
        UnityBridge.setProductionAppIdRequest("Ads", "ProductionAppIdRequest");
        UnityBridge.setPlatformName("Android");
        UnityBridge.setProductionAppId("1234");
        UnityBridge.setDebugMode(true);
        // The SDK appends to these ("POST /load/interstitial", "GET /install?id=..."), so the
        // trailing "/" and "?" are needed.
        UnityBridge.setVastUrl(server.getBaseUrl() + "/load/");
        UnityBridge.setSpeedTestPacketUrl(server.getBaseUrl() + "/speed_test");
        UnityBridge.setInstallTrackingUrl(server.getBaseUrl() + "/install?");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // What the game received: "Ads.Method(data)"
    protected static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // The game's messages are read from the log under UnityPlayer.TAG.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            messages.add(item.msg);
        return messages;
    }

    protected static long count(String _message) {
        // Exact match only: "Ads.StaticLoaded()" does not match a message that carries data.
        return messages().stream().filter(_message::equals).count();
    }

    // Runs the main looper in steps of 50 ms of its clock until the game has received _message
    protected static void waitForMessage(String _message) throws InterruptedException {
        waitForMessage(_message, 1);
    }

    protected static void waitForMessage(String _message, int _times) throws InterruptedException {
        // At most 400 steps: 20 s of looper clock and roughly 10 s of real time. _times counts
        // every such message since the test began.
        for (int i = 0; i < 400 && count(_message) < _times; i++) {
            idle(50);
            Thread.sleep(20);
        }
        if (count(_message) < _times)
            throw new AssertionError("The game did not receive " + _message + " " + _times + " times, only " + messages());
    }

    // Moves the main looper's clock in steps of 50 ms, giving the player's own thread a moment after each
    protected static void idle(long _millis) throws InterruptedException {
        for (long step = 0; step < _millis; step += 50) {
            // The last step is cut short: idle(120) moves 50, 50, then 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, _millis - step)));
            Thread.sleep(5);
        }
    }

    // Moves the main looper's clock a second at a time, for waits far longer than the ads' own steps
    protected static void idleSeconds(int _seconds) {
        // No sleep between steps, so other threads get no real time here.
        for (int i = 0; i < _seconds; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Paused once more after a resume (whose seek readies the player again), the ad reports _error only after the whole 150 s
    protected static void assertAPauseAfterAResumeFailsOnlyAfterTheWholeTime(ActivityController<?> _ad, String _error) throws InterruptedException {
        idle(300);
        _ad.pause().resume();
        idle(300);
        _ad.pause();

        // None after 100 s and exactly one by 160 s, which places the failure between the two, at
        // the 150 s.
        idleSeconds(100);
        assertEquals(0, count(_error));
        idleSeconds(60);
        assertEquals(1, count(_error));
    }

    // Destroyed by Android while it plays, unfinished, the ad reports its close and releases its player
    protected static void assertADestroyWhilePlayingReleasesThePlayer(ActivityController<?> _ad, String _closed) throws InterruptedException {
        idle(300);
        // The order in which Android takes a playing activity down.
        _ad.pause().stop().destroy();

        assertEquals(1, count(_closed));
        // ExoPlayer logs a message starting with "Release" when a player is released.
        assertTrue(ShadowLog.getLogsForTag("ExoPlayerImpl").stream().anyMatch(item -> item.msg.startsWith("Release")));
    }

    protected ActivityController<Static> loadAndShowInterstitial() throws Exception {
        UnityBridge.init(context);
        UnityBridge.loadInterstitial(context);
        waitForMessage("Ads.StaticLoaded()");
        UnityBridge.showInterstitial(context);
        return launch(Static.class);
    }

    protected void loadAndShowPanel() throws Exception {
        UnityBridge.init(context);
        UnityBridge.loadPanel(game, context);
        waitForMessage("Ads.PanelLoaded()");
        UnityBridge.showPanel(game, context, false);
        // Gives the panel 300 ms of looper clock to show.
        idle(300);
    }

    protected static final int[] PANEL_VIEWS = {R.id.panel_background, R.id.panel_icon, R.id.panel_top_title,
            R.id.panel_top_bottom, R.id.panel_click_area, R.id.panel_underlay};

    // An app whose activity views the links of _scheme
    protected void installViewer(ComponentName _activity, String _scheme) {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(_activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(_scheme);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(_activity, filter);
    }

    // Launches the activity that the SDK started, as Android would
    protected <T extends Activity> ActivityController<T> launch(Class<T> _activity) {
        Intent intent = shadowOf(context).getNextStartedActivity();
        // Fails, naming what was started instead, if the SDK started no activity or a different
        // one.
        if (intent == null || !intent.getComponent().getClassName().equals(_activity.getName()))
            throw new AssertionError("Not started: " + _activity.getName() + ", but " + intent);
        // Built with the SDK's intent, so the activity sees its extras.
        return Robolectric.buildActivity(_activity, intent).setup();
    }
}
