/*
 * Exposes static entry points that forward ad calls and settings to TutoAds, AdLoader, Capping,
 * Data, InstallTracker and Logger, and relays ad lifecycle events back into Unity with
 * UnityPlayer.UnitySendMessage. All state is static and shared by every caller: one context and a
 * set of target names for messages. The set*Events and setProductionAppIdRequest methods store one
 * GameObject name and a method name per event, and each on* callback sends only once both are
 * non-null. Events that arrive earlier are dropped, not queued.
 */
package com.seltevel.unity;

import android.app.Activity;
import android.content.Context;

import com.seltevel.ads.TutoAds;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.capping.Capping;
import com.seltevel.events.InstallTracker;
import com.seltevel.utils.Data;
import com.seltevel.utils.Logger;
import com.unity3d.player.UnityPlayer;

/**
 * Every member is static, so instances hold no state; building one only replaces the shared
 * context that getContext returns.
 */
final public class UnityBridge {

    /**
     * Holds the context most recently passed to the constructor. It stays null until the first
     * construction, and each new instance overwrites it for all callers.
     */
    private static Context application_context = null;

    /**
     * Writes a static field from a constructor, so creating a second bridge silently changes the
     * context seen through getContext everywhere.
     */
    public UnityBridge(Context _context) {
        application_context = _context;
    }

    /**
     * Returns null if no UnityBridge has been constructed yet.
     */
    public static Context getContext() {
        return application_context;
    }

    /**
     * Builds a fresh object on each call rather than reusing one; the lasting effect of every call
     * is replacing the static context.
     */
    public static UnityBridge getInstance(Context _context) {
        return new UnityBridge(_context);
    }

    /**
     * Hiding goes through the UI thread of UnityPlayer.currentActivity, not of the _activity
     * argument, and runs asynchronously, so this returns before the panel is hidden. If
     * currentActivity is null the dereference throws before anything is posted.
     */
    public static void hidePanel(final Activity _activity, final Context _context, final boolean _animated) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The three arguments are captured as finals by the anonymous Runnable and passed
                // through unchanged.
                TutoAds.hidePanel(_activity, _context, _animated);
            }
        });
    }

    public static void init(Context _context) {
        // Forwards the given context directly; it does not set the static context that getContext
        // returns.
        TutoAds.init(_context);
    }

    public static void interstitialVideoDuration(int _duration) {
        // Passes the duration through unchecked; no range is enforced here.
        TutoAds.setInterstitialVideoDuration(_duration);
    }

    /**
     * The interstitial entry point maps to the static ad type of TutoAds, and showInterstitial
     * shows that same type.
     */
    public static void loadInterstitial(Context _context) {
        TutoAds.loadStatic(_context);
    }

    /**
     * Video interstitials form a separate ad type from rewarded video, with their own load, show
     * and callback group.
     */
    public static void loadInterstitialVideo(Context _context) {
        TutoAds.loadVideoInterstitial(_context);
    }

    /**
     * Unlike hidePanel and showPanel, loading the panel is not moved to the UI thread; it runs on
     * the caller's thread.
     */
    public static void loadPanel(Activity _activity, Context _context) {
        TutoAds.loadPanel(_activity, _context);
    }

    /**
     * Rewarded video maps to the plain video calls of TutoAds; showRewardedVideo shows what this
     * loads.
     */
    public static void loadRewardedVideo(Context _context) {
        TutoAds.loadVideo(_context);
    }

    /**
     * Unity object and method names that receive the ad callbacks
     */
    private static String event_object_name = null;
    /**
     * Panel callback names, filled together by setPanelEvents; any left null silences that one
     * event.
     */
    private static String method_name_panel_loaded = null;
    private static String method_name_panel_show = null;
    private static String method_name_panel_click = null;
    private static String method_name_panel_no_fill = null;
    private static String method_name_panel_error = null;

    /**
     * Static interstitial callback names, filled together by setStaticEvents.
     */
    private static String method_name_static_loaded = null;
    private static String method_name_static_opened = null;
    private static String method_name_static_clicked = null;
    private static String method_name_static_closed = null;
    private static String method_name_static_no_fill = null;
    private static String method_name_static_error = null;

    /**
     * Rewarded video callback names, filled together by setVideoEvents.
     */
    private static String method_name_video_loaded = null;
    private static String method_name_video_opened = null;
    private static String method_name_video_closed = null;
    private static String method_name_video_completed = null;
    private static String method_name_video_clicked = null;
    private static String method_name_video_no_fill = null;
    private static String method_name_video_error = null;

    /**
     * Video interstitial callback names, filled together by setVideoInterstitialEvents.
     */
    private static String method_name_video_interstitial_loaded = null;
    private static String method_name_video_interstitial_opened = null;
    private static String method_name_video_interstitial_closed = null;
    private static String method_name_video_interstitial_completed = null;
    private static String method_name_video_interstitial_clicked = null;
    private static String method_name_video_interstitial_no_fill = null;
    private static String method_name_video_interstitial_error = null;

    /**
     * Each on* method checks both the shared object name and its own method name, so a group that
     * was never registered is skipped. Events without data send an empty string because
     * UnitySendMessage always takes a string argument.
     */
    public static void onPanelClick() {
        if(event_object_name != null && method_name_panel_click != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_panel_click, "");
        }
    }

    /**
     * The error text is forwarded unchanged as the message argument, so its format is whatever the
     * caller supplies.
     */
    public static void onPanelError(String _data) {
        if(event_object_name != null && method_name_panel_error != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_panel_error, _data);
        }
    }

    public static void onPanelLoaded() {
        if(event_object_name != null && method_name_panel_loaded != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_panel_loaded, "");
        }
    }

    public static void onPanelNoFill() {
        if(event_object_name != null && method_name_panel_no_fill != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_panel_no_fill, "");
        }
    }

    public static void onPanelShow() {
        if(event_object_name != null && method_name_panel_show != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_panel_show, "");
        }
    }

    /**
     * Same guard as the panel callbacks, reading the static interstitial group.
     */
    public static void onStaticClicked() {
        if(event_object_name != null && method_name_static_clicked != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_static_clicked, "");
        }
    }

    public static void onStaticClosed() {
        if(event_object_name != null && method_name_static_closed != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_static_closed, "");
        }
    }

    /**
     * As with the panel error, the error text is forwarded as it stands.
     */
    public static void onStaticError(String _data) {
        if(event_object_name != null && method_name_static_error != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_static_error, _data);
        }
    }

    public static void onStaticLoaded() {
        if(event_object_name != null && method_name_static_loaded != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_static_loaded, "");
        }
    }

    public static void onStaticNoFill() {
        if(event_object_name != null && method_name_static_no_fill != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_static_no_fill, "");
        }
    }

    public static void onStaticOpened() {
        if(event_object_name != null && method_name_static_opened != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_static_opened, "");
        }
    }

    /**
     * The rewarded video callbacks read the video group, which setVideoEvents fills.
     */
    public static void onVideoClicked() {
        if(event_object_name != null && method_name_video_clicked != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_clicked, "");
        }
    }

    public static void onVideoClosed() {
        if(event_object_name != null && method_name_video_closed != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_closed, "");
        }
    }

    /**
     * Completion is a separate event from closing; each is sent only if its own name was
     * registered.
     */
    public static void onVideoCompleted() {
        if(event_object_name != null && method_name_video_completed != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_completed, "");
        }
    }

    public static void onVideoError(String _data) {
        if(event_object_name != null && method_name_video_error != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_error, _data);
        }
    }

    /**
     * The video interstitial callbacks use their own names but share event_object_name with every
     * other group.
     */
    public static void onVideoInterstitialClicked() {
        if(event_object_name != null && method_name_video_interstitial_clicked != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_interstitial_clicked, "");
        }
    }

    public static void onVideoInterstitialClosed() {
        if(event_object_name != null && method_name_video_interstitial_closed != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_interstitial_closed, "");
        }
    }

    /**
     * Completion for video interstitials is reported apart from closing.
     */
    public static void onVideoInterstitialCompleted() {
        if(event_object_name != null && method_name_video_interstitial_completed != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_interstitial_completed, "");
        }
    }

    public static void onVideoInterstitialError(String _data) {
        if(event_object_name != null && method_name_video_interstitial_error != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_interstitial_error, _data);
        }
    }

    public static void onVideoInterstitialLoaded() {
        if(event_object_name != null && method_name_video_interstitial_loaded != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_interstitial_loaded, "");
        }
    }

    public static void onVideoInterstitialNoFill() {
        if(event_object_name != null && method_name_video_interstitial_no_fill != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_interstitial_no_fill, "");
        }
    }

    public static void onVideoInterstitialOpened() {
        if(event_object_name != null && method_name_video_interstitial_opened != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_interstitial_opened, "");
        }
    }

    public static void onVideoLoaded() {
        if(event_object_name != null && method_name_video_loaded != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_loaded, "");
        }
    }

    public static void onVideoNoFill() {
        if(event_object_name != null && method_name_video_no_fill != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_no_fill, "");
        }
    }

    public static void onVideoOpened() {
        if(event_object_name != null && method_name_video_opened != null){
            UnityPlayer.UnitySendMessage(event_object_name, method_name_video_opened, "");
        }
    }

    /**
     * Writes through Logger.d with the caller's tag; setDebugMode sets Logger.print_debug_logs.
     */
    public static void print(String _tag, String _message) {
        Logger.d(_tag, _message);
    }

    /**
     * Sends an empty message to the object and method stored by setProductionAppIdRequest; it
     * returns nothing, and it does nothing until that registration has stored both names.
     */
    public static void requestProductionAppId() {
        if(event_object_name != null && method_name_production_app_id_request != null) {
            UnityPlayer.UnitySendMessage(event_object_name, method_name_production_app_id_request, "");
        }
    }

    /**
     * The cache, timeout and limit setters up to setCacheVideoLimit forward their value to
     * AdLoader unchanged; any validation happens there.
     */
    public static void setAutoCachePanelState(boolean _state) {
        AdLoader.setAutoCachePanelState(_state);
    }

    public static void setAutoCacheStaticState(boolean _state) {
        AdLoader.setAutoCacheStaticState(_state);
    }

    public static void setAutoCacheVideoState(boolean _state) {
        AdLoader.setAutoCacheVideoState(_state);
    }

    public static void setCacheFailedTimeout(int _limit) {
        AdLoader.setCacheFailedTimeout(_limit);
    }

    public static void setCacheHandleTimeout(int _limit) {
        AdLoader.setCacheHandleTimeout(_limit);
    }

    public static void setCacheIdleTimeout(int _limit) {
        AdLoader.setCacheIdleTimeout(_limit);
    }

    public static void setCachePanelLimit(int _limit) {
        AdLoader.setCachePanelLimit(_limit);
    }

    public static void setCacheStaticLimit(int _limit) {
        AdLoader.setCacheStaticLimit(_limit);
    }

    public static void setCacheVideoLimit(int _limit) {
        AdLoader.setCacheVideoLimit(_limit);
    }

    /**
     * Capping switches are written straight into public static fields of Capping, so they affect
     * every later read of those fields.
     */
    public static void setCampaignCappingState(boolean _state) {
        Capping.campaign_capping_enabled = _state;
    }

    public static void setCampaignInRowCappingState(boolean _state) {
        Capping.campaigns_in_a_row_capping_enabled = _state;
    }

    public static void setCampaignMaxLoadsCappingState(boolean _state) {
        Capping.max_campaigns_per_session_capping_enabled = _state;
    }

    public static void setCampaignsCappedByAdType(boolean _state) {
        Capping.campaigns_capped_by_ad_type = _state;
    }

    /**
     * Limits are clamped to at least 1: for example 0 or -5 store 1, while 3 stays 3. The early
     * return does the same as Math.max(1, _limit).
     */
    public static void setCampaignsInRowLimit(int _limit) {
        if(_limit <= 1){
            Capping.campaign_in_a_row = 1;
            return;
        }
        Capping.campaign_in_a_row = _limit;
    }

    /**
     * Same clamp for the per-campaign load cap: a request of 0 becomes 1.
     */
    public static void setCappingPerCampaign(int _limit) {
        if(_limit <= 1){
            Capping.max_campaign_loads = 1;
            return;
        }
        Capping.max_campaign_loads = _limit;
    }

    /**
     * Same clamp for the per-creative load cap.
     */
    public static void setCappingPerCreative(int _limit) {
        if(_limit <= 1){
            Capping.max_creative_loads = 1;
            return;
        }
        Capping.max_creative_loads = _limit;
    }

    /**
     * Same clamp for the per-game load cap.
     */
    public static void setCappingPerGame(int _limit) {
        if(_limit <= 1){
            Capping.max_game_loads = 1;
            return;
        }
        Capping.max_game_loads = _limit;
    }

    /**
     * Passed through to TutoAds as given.
     */
    public static void setCloseableVideo(boolean _state) {
        TutoAds.setCloseableVideo(_state);
    }

    /**
     * Connection limits go to AdLoader unchanged; no unit conversion is done here.
     */
    public static void setConnectionSpeedLimit(int _limit) {
        AdLoader.setConnectionSpeedLimit(_limit);
    }

    public static void setConnectionTimeout(int _limit) {
        AdLoader.setConnectionTimeout(_limit);
    }

    public static void setCreativeCappedByAdType(boolean _state) {
        Capping.creatives_capped_by_ad_type = _state;
    }

    public static void setCreativeCappingState(boolean _state) {
        Capping.creative_capping_enabled = _state;
    }

    public static void setCreativeInRowCappingState(boolean _state) {
        Capping.creative_in_a_row_capping_enabled = _state;
    }

    /**
     * Same clamp as the other in-a-row limits: a value of 1 or less stores 1.
     */
    public static void setCreativeInRowLimit(int _limit) {
        if(_limit <= 1){
            Capping.creative_in_a_row = 1;
            return;
        }
        Capping.creative_in_a_row = _limit;
    }

    public static void setCreativeMaxLoadsCappingState(boolean _state) {
        Capping.max_creative_per_session_capping_enabled = _state;
    }

    /**
     * Only this flag is written here; this class does not read it.
     */
    public static void setDebugMode(boolean _status) {
        Logger.print_debug_logs = _status;
    }

    public static void setGameCappingState(boolean _state) {
        Capping.game_capping_enabled = _state;
    }

    public static void setGameInRowCappingState(boolean _state) {
        Capping.game_in_a_row_capping_enabled = _state;
    }

    /**
     * Same clamp: a value of 1 or less stores 1.
     */
    public static void setGameInRowLimit(int _limit) {
        if(_limit <= 1){
            Capping.games_in_a_row = 1;
            return;
        }
        Capping.games_in_a_row = _limit;
    }

    public static void setGameMaxLoadsCappingState(boolean _state) {
        Capping.max_game_per_session_capping_enabled = _state;
    }

    public static void setGamesCappedByAdType(boolean _state) {
        Capping.games_capped_by_ad_type = _state;
    }

    /**
     * The URL is passed to InstallTracker without checking.
     */
    public static void setInstallTrackingUrl(String _url) {
        InstallTracker.setTrackingUrl(_url);
    }

    /**
     * Overwrites the shared event_object_name, so this call also redirects the static, video,
     * video interstitial and production id messages to _object. Passing null for one method name
     * disables just that event.
     */
    public static void setPanelEvents(
            String _object,
            String _panelLoaded,
            String _panelShow,
            String _panelClick,
            String _panelNoFill,
            String _panelError
    ) {

        event_object_name               = _object;
        method_name_panel_loaded        = _panelLoaded;
        method_name_panel_show          = _panelShow;
        method_name_panel_click         = _panelClick;
        method_name_panel_no_fill       = _panelNoFill;
        method_name_panel_error         = _panelError;
    }

    /**
     * Stored through Data; this class never reads it back.
     */
    public static void setPlatformName(String _platform_name) {
        Data.setPlatformName(_platform_name);
    }

    /**
     * Stores the id through Data; this is separate from the request message sent by
     * requestProductionAppId.
     */
    public static void setProductionAppId(String _production_app_id) {
        Data.setProductionID(_production_app_id);
    }

    /**
     * Declared apart from the other callback names but guarded the same way; it stays null until
     * setProductionAppIdRequest.
     */
    private static String method_name_production_app_id_request = null;

    /**
     * Also replaces event_object_name, so whichever registration runs last picks the target object
     * for every event group.
     */
    public static void setProductionAppIdRequest(String _object, String _production_app_id_request) {
        event_object_name                       = _object;
        method_name_production_app_id_request   = _production_app_id_request;
    }

    /**
     * Writes a public static flag on TutoAds directly.
     */
    public static void setSingularEnabled(boolean _state) {
        TutoAds.singular_enabled = _state;
    }

    /**
     * Speed test settings go to AdLoader unchanged.
     */
    public static void setSpeedTestPacketSize(int _size) {
        AdLoader.setSpeedTestPacketSize(_size);
    }

    public static void setSpeedTestPacketUrl(String _url) {
        AdLoader.setSpeedTestPacketUrl(_url);
    }

    /**
     * Registers the static interstitial callbacks; like every setter of this kind it replaces the
     * shared object name.
     */
    public static void setStaticEvents(
            String _object,
            String _staticLoadedMethodName,
            String _staticOpenedMethodName,
            String _staticClickedMethodName,
            String _staticClosedMethodName,
            String _staticNoFillMethodName,
            String _staticErrorMethodName
    ) {

        event_object_name               = _object;
        method_name_static_loaded       = _staticLoadedMethodName;
        method_name_static_opened       = _staticOpenedMethodName;
        method_name_static_clicked      = _staticClickedMethodName;
        method_name_static_closed       = _staticClosedMethodName;
        method_name_static_no_fill      = _staticNoFillMethodName;
        method_name_static_error        = _staticErrorMethodName;
    }

    /**
     * Forwarded to AdLoader without checking.
     */
    public static void setVastUrl(String _url) {
        AdLoader.setVastUrl(_url);
    }

    /**
     * Parameter order is loaded, opened, closed, completed, clicked, no fill, error. This differs
     * from the static group, where clicked comes before closed, so callers must match each
     * signature.
     */
    public static void setVideoEvents(
            String _object,
            String _videoLoadedMethodName,
            String _videoOpenedMethodName,
            String _videoClosedMethodName,
            String _videoCompletedMethodName,
            String _videoClickedMethodName,
            String _videoNoFillMethodName,
            String _videoErrorMethodName
    ) {

        event_object_name               = _object;
        method_name_video_loaded        = _videoLoadedMethodName;
        method_name_video_opened        = _videoOpenedMethodName;
        method_name_video_closed        = _videoClosedMethodName;
        method_name_video_completed     = _videoCompletedMethodName;
        method_name_video_clicked       = _videoClickedMethodName;
        method_name_video_no_fill       = _videoNoFillMethodName;
        method_name_video_error         = _videoErrorMethodName;
    }

    /**
     * Same parameter order as setVideoEvents, and it also overwrites the shared object name.
     */
    public static void setVideoInterstitialEvents(
            String _object,
            String _videoInterstitialLoadedMethodName,
            String _videoInterstitialOpenedMethodName,
            String _videoInterstitialClosedMethodName,
            String _videoInterstitialCompletedMethodName,
            String _videoInterstitialClickedMethodName,
            String _videoInterstitialNoFillMethodName,
            String _videoInterstitialErrorMethodName
    ) {

        event_object_name                       = _object;
        method_name_video_interstitial_loaded   = _videoInterstitialLoadedMethodName;
        method_name_video_interstitial_opened   = _videoInterstitialOpenedMethodName;
        method_name_video_interstitial_closed   = _videoInterstitialClosedMethodName;
        method_name_video_interstitial_completed= _videoInterstitialCompletedMethodName;
        method_name_video_interstitial_clicked  = _videoInterstitialClickedMethodName;
        method_name_video_interstitial_no_fill  = _videoInterstitialNoFillMethodName;
        method_name_video_interstitial_error    = _videoInterstitialErrorMethodName;
    }

    /**
     * Shows the static ad type that loadInterstitial prepares; this runs on the caller's thread.
     */
    public static void showInterstitial(Context _context) {
        TutoAds.showStatic(_context);
    }

    /**
     * Shows the video interstitial prepared by loadInterstitialVideo.
     */
    public static void showInterstitialVideo(Context _context) {
        TutoAds.showVideoInterstitial(_context);
    }

    /**
     * Like hidePanel, this runs on the UI thread of UnityPlayer.currentActivity. Because
     * runOnUiThread queues work from other threads in call order, a show followed by a hide from
     * one thread runs in that order.
     */
    public static void showPanel(final Activity _activity, final Context _context, final boolean _animated) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {

                TutoAds.showPanel(_activity, _context, _animated);

            }
        });
    }

    /**
     * Shows the rewarded video prepared by loadRewardedVideo on the caller's thread.
     */
    public static void showRewardedVideo(Context _context) {
        TutoAds.showVideo(_context);
    }
}
