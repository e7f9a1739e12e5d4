/*
 * Tracks a per-type load status (none, loading or failed) for static, video and panel ads in
 * shared static fields, with the two video types sharing one slot. AdLoader calls
 * setStateToLoading before a fetch and setStateToFailed or resetState afterward, and it starts a
 * fetch only while the state is NONE. Once init has started it, a one-second loop moves a FAILED
 * state back to NONE after the failure timeout. FAILED therefore acts as a cooldown that the other
 * setters cannot override.
 */
package com.seltevel.ads.adloader;

import android.os.Handler;

/*This class is responsible for keeping ad load states*/
public class AdLoadState {
    /**
     * These are the values getAdLoadState returns; for an unknown type it returns -1, which
     * matches none of them.
     */
    public final static int NONE = 0;
    public final static int LOADING = 1;
    public final static int FAILED = 2;
    private static Handler handler;
    private static int static_ad_load_state = NONE;
    private static int video_ad_load_state = NONE;
    private static int panel_ad_load_state = NONE;
    /**
     * Each counter holds the one-second ticks spent in FAILED and goes back to 0 when a failure is
     * recorded and when the cooldown ends.
     */
    private static int static_ad_fail_timeout = 0;
    private static int video_ad_fail_timeout = 0;
    private static int panel_ad_fail_timeout = 0;

    /**
     * Video and video-interstitial read the same field, so a load of either blocks the other.
     */
    public static int getAdLoadState(int _ad_type) {
        switch (_ad_type) {
            case AdLoader.AD_TYPE_STATIC:
                return static_ad_load_state;
            case AdLoader.AD_TYPE_VIDEO:
            case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL:
                return video_ad_load_state;
            case AdLoader.AD_TYPE_PANEL:
                return panel_ad_load_state;
        }

        return -1;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, and the tick loop then runs on that thread.
     */
    public static void init() {
        handler = new Handler();
        handler.post(update);
    }

    /**
     * Calls handle, then re-posts itself 1000 ms later, so it ticks about once per second for as
     * long as the looper runs.
     */
    static final Runnable update = new Runnable() {
        public void run() {
            handle();
            handler.postDelayed(update, 1000);
        }
    };

    /**
     * Returns the type to NONE after a load, but leaves a FAILED state alone so the cooldown in
     * handle is not cut short.
     */
    public static void resetState(int _ad_type) {
        switch (_ad_type) {
            case AdLoader.AD_TYPE_STATIC:
                if (static_ad_load_state == FAILED)
                    return;
                static_ad_load_state = NONE;
                break;
            case AdLoader.AD_TYPE_VIDEO:
            case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL:
                if (video_ad_load_state == FAILED)
                    return;
                video_ad_load_state = NONE;
                break;
            case AdLoader.AD_TYPE_PANEL:
                if (panel_ad_load_state == FAILED)
                    return;
                panel_ad_load_state = NONE;
                break;
        }
    }

    /**
     * Overrides any other state and restarts the cooldown counter from zero.
     */
    public static void setStateToFailed(int _ad_type) {
        switch (_ad_type) {
            case AdLoader.AD_TYPE_STATIC:
                static_ad_fail_timeout = 0;
                static_ad_load_state = FAILED;
                break;
            case AdLoader.AD_TYPE_VIDEO:
            case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL:
                video_ad_fail_timeout = 0;
                video_ad_load_state = FAILED;
                break;
            case AdLoader.AD_TYPE_PANEL:
                panel_ad_fail_timeout = 0;
                panel_ad_load_state = FAILED;
                break;
        }
    }

    public static void setStateToLoading(int _ad_type) {
        switch (_ad_type) {
            case AdLoader.AD_TYPE_STATIC:
                if (static_ad_load_state == FAILED)
                    return;
                static_ad_load_state = LOADING;
                break;
            case AdLoader.AD_TYPE_VIDEO:
            case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL:
                if (video_ad_load_state == FAILED)
                    return;
                video_ad_load_state = LOADING;
                break;
            case AdLoader.AD_TYPE_PANEL:
                if (panel_ad_load_state == FAILED)
                    return;
                panel_ad_load_state = LOADING;
                break;
        }
    }

    /**
     * For each type in FAILED, counts ticks and clears the state once the count exceeds
     * AdLoader.getLoadFailedTimeout(). With the default of 60, the counter reaches 61 on the 61st
     * tick, so the type can load again about 61 seconds after failing.
     */
    private static void handle() {

        if (static_ad_load_state == FAILED) {
            static_ad_fail_timeout++;
            if (static_ad_fail_timeout > AdLoader.getLoadFailedTimeout()) {
                static_ad_fail_timeout = 0;
                static_ad_load_state = NONE;
            }
        }

        if (video_ad_load_state == FAILED) {
            video_ad_fail_timeout++;
            if (video_ad_fail_timeout > AdLoader.getLoadFailedTimeout()) {
                video_ad_fail_timeout = 0;
                video_ad_load_state = NONE;
            }
        }

        if (panel_ad_load_state == FAILED) {
            panel_ad_fail_timeout++;
            if (panel_ad_fail_timeout > AdLoader.getLoadFailedTimeout()) {
                panel_ad_fail_timeout = 0;
                panel_ad_load_state = NONE;
            }
        }
    }

}
