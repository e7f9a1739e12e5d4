/*
 * Checks how loads behave after a failure and under limits. A failed load blocks new video loads
 * until the failed-cache timeout passes. A load already cached is not repeated, and raising the
 * static cache limit allows one more fetch. A server that accepts but never answers fails the load
 * once the connection timeout runs out. requests counts the recorded requests that start with a
 * given prefix.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;

import com.seltevel.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoadStatesTest extends GameTest {

    private long requests(String _part) {
        return server.getRequests().stream().filter(request -> request.startsWith(_part)).count();
    }

    @Test
    public void failedLoadsWaitTheTimeoutAndLoadsAreNotRepeated() throws Exception {
        int closed_port;
        // Binding port 0 picks a free port, and closing it leaves that port with no listener, so
        // the load fails at once.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed_port = socket.getLocalPort();
        }
        // Two seconds; the 3.1 s idle below outlasts it.
        UnityBridge.setCacheFailedTimeout(2);
        UnityBridge.setVastUrl("http://127.0.0.1:" + closed_port + "/load/");
        UnityBridge.init(context);
        UnityBridge.loadRewardedVideo(context);
        waitForMessage("Ads.VideoError(VAST is null, reason: error occurred in VAST structure)");

        UnityBridge.setVastUrl(server.getBaseUrl() + "/load/");
        UnityBridge.loadRewardedVideo(context);
        UnityBridge.loadInterstitialVideo(context);
        // Within the timeout, neither the rewarded nor the interstitial video reaches the server.
        Thread.sleep(300);
        assertEquals(0, requests("POST /load/video"));
        idle(3100);
        UnityBridge.loadInterstitialVideo(context);
        waitForMessage("Ads.VILoaded()");
        assertEquals(1, requests("POST /load/video"));

        // Two loads in a row give one request and one loaded message; a third, after the ad is
        // cached, adds a loaded message but no request.
        UnityBridge.loadInterstitial(context);
        UnityBridge.loadInterstitial(context);
        waitForMessage("Ads.StaticLoaded()");
        UnityBridge.loadInterstitial(context);
        assertEquals(2, count("Ads.StaticLoaded()"));
        // With a limit of two, the next load fetches a second ad, making three loaded messages and
        // two requests in all.
        UnityBridge.setCacheStaticLimit(2);
        UnityBridge.loadInterstitial(context);
        waitForMessage("Ads.StaticLoaded()", 3);
        assertEquals(2, requests("POST /load/interstitial"));
    }

    @Test
    public void aServerThatStallsFailsTheLoadAfterTheTimeout() throws Exception {
        // The socket listens but never replies, so the request stalls until the one-second
        // timeout.
        try (ServerSocket stalling = new ServerSocket(0)) {
            UnityBridge.setConnectionTimeout(1);
            UnityBridge.setVastUrl("http://127.0.0.1:" + stalling.getLocalPort() + "/load/");
            UnityBridge.init(context);
            UnityBridge.loadInterstitial(context);
            waitForMessage("Ads.StaticError(VAST is null, reason: error occurred in VAST structure)");
        }
        // Put back to 30 for the tests that follow.
        UnityBridge.setConnectionTimeout(30);
    }
}
