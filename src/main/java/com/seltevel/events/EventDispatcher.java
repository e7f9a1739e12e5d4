/*
 * Relays ad lifecycle events for four ad kinds (static, video, video interstitial, panel) to the
 * matching UnityBridge callbacks. Each per-kind method makes one bridge call. The send* helpers
 * take a numeric ad-type code from AdLoader and pick the per-kind method for loaded, no-fill,
 * click or error. Opened, closed and completed events have no generic helper, so callers must name
 * the kind directly. Nothing is stored between calls.
 */
package com.seltevel.events;

import com.seltevel.ads.adloader.AdLoader;

import com.seltevel.unity.UnityBridge;

/**
 * Each method maps to exactly one UnityBridge callback, so a new event needs both a method here
 * and its counterpart on the bridge.
 */
public class EventDispatcher {
    public static void staticLoaded() {
        UnityBridge.onStaticLoaded();
    }
    public static void staticNoFill() {
        UnityBridge.onStaticNoFill();
    }
    /**
     * The error text goes to the bridge unchanged and is not checked for null, so Unity receives
     * whatever string the ad loader produced.
     */
    public static void staticError(String _error) {
        UnityBridge.onStaticError(_error);
    }

    public static void staticOpened() {
        UnityBridge.onStaticOpened();
    }
    public static void staticClicked() {
        UnityBridge.onStaticClicked();
    }
    public static void staticClosed() {
        UnityBridge.onStaticClosed();
    }

    public static void videoLoaded() {
        UnityBridge.onVideoLoaded();
    }
    public static void videoNoFill() {
        UnityBridge.onVideoNoFill();
    }
    public static void videoError(String _error) {
        UnityBridge.onVideoError(_error);
    }

    public static void videoOpened() {
        UnityBridge.onVideoOpened();
    }
    public static void videoClosed() {
        UnityBridge.onVideoClosed();
    }
    public static void videoCompleted() {
        UnityBridge.onVideoCompleted();
    }
    public static void videoClicked() {
        UnityBridge.onVideoClicked();
    }

    public static void videoInterstitialLoaded() {
        UnityBridge.onVideoInterstitialLoaded();
    }
    public static void videoInterstitialNoFill() {
        UnityBridge.onVideoInterstitialNoFill();
    }
    public static void videoInterstitialError(String _error) {
        UnityBridge.onVideoInterstitialError(_error);
    }

    public static void videoInterstitialOpened() {
        UnityBridge.onVideoInterstitialOpened();
    }
    public static void videoInterstitialClosed() {
        UnityBridge.onVideoInterstitialClosed();
    }
    public static void videoInterstitialCompleted() {
        UnityBridge.onVideoInterstitialCompleted();
    }
    public static void videoInterstitialClicked() {
        UnityBridge.onVideoInterstitialClicked();
    }

    /**
     * Panels have no opened or closed methods; shown and clicked are their only display events.
     */
    public static void panelLoaded() { UnityBridge.onPanelLoaded(); }
    public static void panelNofill() {
        UnityBridge.onPanelNoFill();
    }
    public static void panelError(String _error) {
        UnityBridge.onPanelError(_error);
    }

    public static void panelShow() {
        UnityBridge.onPanelShow();
    }
    public static void panelClick() {
        UnityBridge.onPanelClick();
    }

    // Util functions to send generic ad events
    // Ad types: 1 = static banner, 2 = rewarded video, 3 = video interstitial, 4 = panel
    public static void sendAdLoadedEvent(int _ad_type) {
        // The case labels are AdLoader constants, so they must remain compile-time constants. A
        // code that matches none of them raises no event and reports no error.
        switch (_ad_type) {
            case AdLoader.AD_TYPE_STATIC:
                staticLoaded();
                break;
            case AdLoader.AD_TYPE_VIDEO:
                videoLoaded();
                break;
            case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL:
                videoInterstitialLoaded();
                break;
            case AdLoader.AD_TYPE_PANEL:
                panelLoaded();
                break;
        }
    }
    /**
     * This uses the same type mapping as sendAdLoadedEvent, for a request that returned no ad. The
     * panel branch calls panelNofill, which is spelled differently from the other kinds.
     */
    public static void sendNoFillEvent(int _ad_type) {
        switch (_ad_type) {
            case AdLoader.AD_TYPE_STATIC:
                staticNoFill();
                break;
            case AdLoader.AD_TYPE_VIDEO:
                videoNoFill();
                break;
            case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL:
                videoInterstitialNoFill();
                break;
            case AdLoader.AD_TYPE_PANEL:
                panelNofill();
                break;
        }
    }
    /**
     * A click on any of the four kinds is routed here. Video and video interstitial clicks reach
     * separate bridge callbacks.
     */
    public static void sendAdClickEvent(int _ad_type) {
        switch (_ad_type) {
            case AdLoader.AD_TYPE_STATIC:
                staticClicked();
                break;
            case AdLoader.AD_TYPE_VIDEO:
                videoClicked();
                break;
            case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL:
                videoInterstitialClicked();
                break;
            case AdLoader.AD_TYPE_PANEL:
                panelClick();
                break;
        }
    }
    /**
     * The message is forwarded to the error method of the matching kind. For an unrecognised type
     * the message is dropped silently.
     */
    public static void sendErrorEvent(int _ad_type, String _message) {
        switch (_ad_type) {
            case AdLoader.AD_TYPE_STATIC:
                staticError(_message);
                break;
            case AdLoader.AD_TYPE_VIDEO:
                videoError(_message);
                break;
            case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL:
                videoInterstitialError(_message);
                break;
            case AdLoader.AD_TYPE_PANEL:
                panelError(_message);
                break;
        }
    }
}
