/*
 * Fetches ads from a VAST endpoint on background threads and keeps a small in-memory cache of
 * validated ad models per type. init runs a one-time download speed test, builds encoded lists of
 * installed apps for requests, and starts a one-second loop. While the app is in the foreground,
 * that loop calls loadAd for each auto-cache type that is switched on. loadAd checks the cache
 * limit and AdLoadState, posts device and capping parameters, parses the VAST reply into an
 * AdModel, validates its files and links, and adds it to the cache. Callers take ads out with
 * getAdModel, which removes what it returns, and results are reported through EventDispatcher.
 */
package com.seltevel.ads.adloader;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.seltevel.ads.TrackEvent;
import com.seltevel.ads.capping.Capping;
import com.seltevel.ads.models.AdModel;
import com.seltevel.ads.models.TrackerModel;
import com.seltevel.ads.models.vast.VASTModel;
import com.seltevel.ads.models.vast.VASTParser;
import com.seltevel.events.EventDispatcher;
import com.seltevel.utils.Data;
import com.seltevel.utils.DataStructures.AppData;
import com.seltevel.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

/*Responsible for ads loading*/
public class AdLoader {
    /**
     * These type codes are shared with AdLoadState and AdModel; video and video-interstitial count
     * as one type for cache counting, limits and load state. AD_TYPE_DEFAULT matches no case in
     * the switches here, so a request to load it is always refused.
     */
    public final static int AD_TYPE_DEFAULT = 0;
    public final static int AD_TYPE_STATIC = 1;
    public final static int AD_TYPE_VIDEO = 2;
    public final static int AD_TYPE_VIDEO_INTERSTITIAL = 3;
    public final static int AD_TYPE_PANEL = 4;
    /**
     * These are the quality labels passed to AdModel; setConnectionSpeed only ever picks
     * CONNECTION_SLOW or CONNECTION_MEDIUM.
     */
    public final static String CONNECTION_SLOW = "small";
    public final static String CONNECTION_MEDIUM = "large";
    public final static String CONNECTION_HIGH = "original";
    /*An array list of ad models, that are cached in memory*/
    private static ArrayList<AdModel> ad_models;
    private static Context context;
    private static Handler handler;

    /*Timers parameters*/
    private static int cache_handle_timer;
    /**
     * Counted in ticks of the update loop; foreground checks begin once the tick counter reaches
     * this value.
     */
    private static int cache_handle_timeout = 5;
    private static boolean is_caching_allowed;
    /**
     * Counts allowed ticks between auto-cache rounds.
     */
    private static int cache_idle_timer;
    private static int cache_idle_timeout = 20;

    /*Limits parameters*/
    private static int cache_panel_limit = 1;
    /**
     * Maximum number of cached models per type; canLoadAd refuses a load once the count reaches
     * the limit.
     */
    private static int cache_static_limit = 1;
    private static int cache_video_limit = 1;

    /*Caching speed parameters*/
    private static int cache_failed_timeout = 60;
    /**
     * The speed test picks CONNECTION_MEDIUM when the measured KB/s is above
     * connection_speed_limit; connection_timeout is in milliseconds and applies to both connect
     * and read.
     */
    private static int connection_speed_limit = 200;
    private static int connection_timeout = 30000;

    /*Speed testing parameters*/
    private static int speed_test_package_size = 102400;
    /**
     * The size in bytes is not measured from the download, so it must match the size of the file
     * actually served, or the computed speed is off.
     */
    private static String speed_test_url = "https://cdn.promosdk.example/speed_test/100KB.css";

    /*Default AdLoad state(downloading speed) */
    private static String connection_speed = CONNECTION_SLOW;
    private static String vast_load_url = "https://get.promosdk.example/v3/load/";

    private static boolean auto_cache_static = false;
    private static boolean auto_cache_video = false;
    private static boolean auto_cache_panel = false;

    /**
     * Semicolon-separated, URL-encoded bundle IDs and versions of the apps from Data.getAppList;
     * init fills them and every request sends them.
     */
    private static String game_list = "";
    private static String game_version_list = "";

    /**
     * Until the timer reaches the timeout, is_caching_allowed keeps the false value init set.
     * After that it follows Data.inForeground on every call, because the timer is never reset.
     */
    public static void handleCache(final Context _context) {
        cache_handle_timer++;
        if (cache_handle_timer >= cache_handle_timeout) {
            if (Data.inForeground(_context)) {
                is_caching_allowed = true;
            } else {
                is_caching_allowed = false;
            }
        }
    }

    /**
     * Creates a Handler, so it must run on a thread with a Looper. AdLoadState.init comes first so
     * failure cooldowns start ticking. The speed test starts in the background before the context
     * is stored.
     */
    public static void init(Context _context) {
        AdLoadState.init();
        ad_models = new ArrayList<>();
        setConnectionSpeed(speed_test_url, speed_test_package_size, connection_speed_limit);

        ArrayList<AppData> _applist = Data.getAppList(_context);
        context = _context;
        cache_handle_timer = 0;
        // Because the idle timer starts at its timeout, the first allowed tick already exceeds it,
        // so auto-caching starts at once rather than after a full idle period.
        cache_idle_timer = cache_idle_timeout;
        is_caching_allowed = false;
        // For example, apps "a.b" 1.0 and "c.d" 2.1 give game_list "a.b;c.d" and game_version_list
        // "1.0;2.1". A separator is added only when another entry follows. If encoding throws, the
        // rest of that entry is skipped and the loop continues.
        for (int i = 0; i < _applist.size(); i++) {
            try {
                game_list += URLEncoder.encode(_applist.get(i).getBundleID(), "UTF-8");
                game_version_list += URLEncoder.encode(_applist.get(i).getAppVersion(), "UTF-8");
                if (i + 1 < _applist.size()) {
                    game_list += ";";
                    game_version_list += ";";
                }
            } catch (Exception e) {
                Logger.d("PromoSdk", "AdLoader: Failed to get game list.");
            }
        }

        //Init handler and run in loop
        handler = new Handler();
        handler.post(update);
    }

    /**
     * Each tick refreshes the foreground flag. While caching is allowed, it requests a load for
     * each enabled auto-cache type once more than cache_idle_timeout allowed ticks have passed;
     * with the default of 20, that is every 21 allowed ticks. loadAd enforces limits and states
     * itself, so these calls may do nothing.
     */
    static final Runnable update = new Runnable() {
        public void run() {
            handleCache(context);

            if (is_caching_allowed) {
                cache_idle_timer++;
                if (cache_idle_timer > cache_idle_timeout) {
                    if (auto_cache_static) loadAd(context, AD_TYPE_STATIC);
                    if (auto_cache_video) loadAd(context, AD_TYPE_VIDEO);
                    if (auto_cache_panel) loadAd(context, AD_TYPE_PANEL);
                    cache_idle_timer = 0;
                }
            }

            handler.postDelayed(update, 1000);
        }
    };

    public static int getLoadFailedTimeout() {
        return cache_failed_timeout;
    }

    public static int getConnectionTimeout() {
        return connection_timeout;
    }

    /**
     * Auto-cache flags are read on the next update tick that passes the idle timeout.
     */
    public static void setAutoCacheStaticState(final boolean _state) {
        auto_cache_static = _state;
    }

    public static void setAutoCacheVideoState(final boolean _state) {
        auto_cache_video = _state;
    }

    public static void setAutoCachePanelState(final boolean _state) {
        auto_cache_panel = _state;
    }

    public static boolean canAutoCacheStatic() {
        return auto_cache_static;
    }

    public static boolean canAutoCacheVideo() {
        return auto_cache_video;
    }

    public static boolean canAutoCachePanel() {
        return auto_cache_panel;
    }

    /**
     * Limits are checked in canLoadAd on each request, and lowering a limit does not evict models
     * already cached.
     */
    public static void setCacheStaticLimit(final int _limit) {
        cache_static_limit = _limit;
    }

    public static void setCacheVideoLimit(final int _limit) {
        cache_video_limit = _limit;
    }

    public static void setCachePanelLimit(final int _limit) {
        cache_panel_limit = _limit;
    }

    /**
     * Both timeouts are counted in one-second ticks of the update loop.
     */
    public static void setCacheHandleTimeout(final int _limit) {
        cache_handle_timeout = _limit;
    }

    public static void setCacheIdleTimeout(final int _limit) {
        cache_idle_timeout = _limit;
    }

    /**
     * The type path segment is appended straight onto this base, so any separator it needs must
     * already be at its end.
     */
    public static void setVastUrl(final String _url) {
        vast_load_url = _url;
    }

    /**
     * Appends "interstitial", "video" or "panel" to the base, then cuts the result to 2000
     * characters; with a base that long, the cut can drop the suffix.
     */
    private static String getAdLoadURL(Context _context, int _ad_type) {
        String _vast_url = vast_load_url;
        switch (_ad_type) {
            case AD_TYPE_STATIC:
                _vast_url += "interstitial";
                break;
            case AD_TYPE_VIDEO:
            case AD_TYPE_VIDEO_INTERSTITIAL:
                _vast_url += "video";
                break;
            case AD_TYPE_PANEL:
                _vast_url += "panel";
                break;
        }
        if (_vast_url.length() > 2000) {
            _vast_url = _vast_url.substring(0, 2000);
        }
        return _vast_url;
    }

    /**
     * Builds a form-style request body in which only the game lists are URL-encoded; other values
     * go in exactly as returned. The Capping fragments are appended as-is, so any "&" separator
     * they need must come from Capping itself.
     */
    private static String getURLParameters(Context _context, int _ad_type) {
        String text = "bundle_id=" + Data.getBundleID(_context);
        text += "&platform=" + Data.getPlatformName();
        text += "&app_id=" + Data.getProductionID();
        text += "&app_version=" + Data.getAppVersion(_context);
        text += "&sdk_major_v=3";
        text += "&sdk_minor_v=0";
        text += "&android_version=" + Build.VERSION.RELEASE;
        text += "&android_api_level=" + Build.VERSION.SDK_INT;
        text += "&memory=" + Data.getTotalRAM();
        text += "&opengl_v=" + Data.getOpenGLVersion(_context);
        text += "&screen_h=" + Data.getScreenHeight(_context);
        text += "&screen_w=" + Data.getScreenWidth(_context);
        text += "&screen_dpi=" + Data.getScreenDPI(_context);
        text += "&bundle_ids=" + game_list;
        text += Capping.getGameList(_ad_type);

        text += "&bundle_ids_versions=" + game_version_list;

        text += Capping.getCreativeList(_ad_type);
        text += Capping.getCampaignList(_ad_type);

        return text;
    }

    /**
     * If the load is accepted, marks the type LOADING and does the network work on a new thread.
     * If it is refused while the cache already holds at least one model of the type, it re-sends
     * the loaded event so the caller still hears that an ad is ready.
     */
    public static void loadAd(final Context _context, final int _ad_type) {
        if (canLoadAd(_ad_type)) {
            AdLoadState.setStateToLoading(_ad_type);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String vast_url = getAdLoadURL(_context, _ad_type);
                    String vast_params = getURLParameters(_context, _ad_type);

                    // On success the model is cached, capping is updated, the load tracker and
                    // loaded event fire, and resetState then returns the type to NONE. Every
                    // failure branch sets FAILED, and the later resetState leaves it there, so the
                    // type waits out the cooldown before the next attempt.
                    try {
                        VASTModel vast_model = getVastModel(vast_url, vast_params);
                        if (vast_model != null && vast_model.adFilled()) {
                            AdModel ad_model = new AdModel(_context, _ad_type, vast_model, connection_speed);
                            if (isAdModelValid(ad_model)) {
                                // ad_models is locked on AdLoader.class, the same monitor the
                                // synchronized static getters use, so this add cannot interleave
                                // with a scan or a removal.
                                synchronized (AdLoader.class) {
                                    ad_models.add(ad_model);
                                }
                                // Capping records the creative, campaign and bundle, and later
                                // requests report them through getURLParameters.
                                addCappingParams(ad_model.adType(), ad_model.getVastModel().getCreativeId(), ad_model.getVastModel().getCampaignId(), ad_model.getVastModel().getBundleId());

                                TrackEvent.dispatchEvent(ad_model.getTracker().getEventLink(TrackerModel.AD_LOAD));
                                EventDispatcher.sendAdLoadedEvent(_ad_type);
                                Logger.d("PromoSdk", "AdType: " + ad_model.adType() + " CreativeID: " + ad_model.getVastModel().getCreativeId() + " CampaignID: " + ad_model.getVastModel().getCampaignId());
                            } else {
                                Logger.d("PromoSdk", "AdType: " + _ad_type + " VAST url:" + vast_url + " with params: " + vast_params + " VAST model is not valid");
                                AdLoadState.setStateToFailed(_ad_type);
                            }
                        } else {
                            if (vast_model == null) {
                                Logger.d("PromoSdk", "AdType: " + _ad_type + " VAST url:" + vast_url + " with params: " + vast_params + " VAST is null, reason: error occurred in VAST structure");
                                EventDispatcher.sendErrorEvent(_ad_type, "VAST is null, reason: error occurred in VAST structure");
                            } else {
                                if (!vast_model.adFilled()) {
                                    Logger.d("PromoSdk", "AdType: " + _ad_type + " VAST url:" + vast_url + " with params: " + vast_params + " Server didn't returned an ad");
                                    EventDispatcher.sendNoFillEvent(_ad_type);
                                } else {
                                    Logger.d("PromoSdk", "AdType: " + _ad_type + " VAST url:" + vast_url + " with params: " + vast_params + " Unknown VAST error");
                                    EventDispatcher.sendErrorEvent(_ad_type, "Unknown VAST error");
                                }
                            }
                            AdLoadState.setStateToFailed(_ad_type);
                        }
                        AdLoadState.resetState(_ad_type);
                    } catch (Exception e) {
                        // Exceptions from model construction, validation or event dispatch end up
                        // here, and they also put the type into the FAILED cooldown.
                        String stackTrace = Log.getStackTraceString(e);
                        Logger.d("PromoSdk", "AdType: " + _ad_type + " VAST url:" + vast_url + " with params: " + vast_params + " Error while loading an ad");
                        Logger.d("PromoSdk", "Stacktrace: \n" + stackTrace);
                        EventDispatcher.sendErrorEvent(_ad_type, "Error while loading an ad");
                        AdLoadState.setStateToFailed(_ad_type);
                    }
                }
            });

            // Each accepted load gets its own thread, which ends when run returns.
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        } else {
            int count = getCachedAdsCount(_ad_type);
            if (count > 0)
                EventDispatcher.sendAdLoadedEvent(_ad_type);
        }
    }

    /**
     * Returns false when counting failed (-1), when the type is not NONE in AdLoadState (loading,
     * failed or unknown), or when the cache is at its limit. For example, with a static limit of 1
     * and one cached static model, the count is 1, which is not below 1, so no load starts.
     */
    private static boolean canLoadAd(int _ad_type) {
        int count = getCachedAdsCount(_ad_type);
        if (count < 0)
            return false;

        switch (_ad_type) {
            case AD_TYPE_STATIC:
                if (AdLoadState.getAdLoadState(_ad_type) == AdLoadState.NONE && count < cache_static_limit)
                    return true;
                break;
            case AD_TYPE_VIDEO:
            case AD_TYPE_VIDEO_INTERSTITIAL:
                if (AdLoadState.getAdLoadState(_ad_type) == AdLoadState.NONE && count < cache_video_limit)
                    return true;
                break;
            case AD_TYPE_PANEL:
                if (AdLoadState.getAdLoadState(_ad_type) == AdLoadState.NONE && count < cache_panel_limit)
                    return true;
                break;
        }
        return false;
    }

    /**
     * Any exception during the scan yields -1, which canLoadAd treats as a refusal.
     */
    public static synchronized int getCachedAdsCount(int _ad_type) {
        int count = 0;
        try {
            for (int i = 0; i < ad_models.size(); i++) {
                switch (_ad_type) {
                    case AD_TYPE_STATIC:
                        if (ad_models.get(i).adType() == _ad_type)
                            count++;
                        break;
                    case AD_TYPE_VIDEO:
                    case AD_TYPE_VIDEO_INTERSTITIAL:
                        if (ad_models.get(i).adType() == AD_TYPE_VIDEO || ad_models.get(i).adType() == AD_TYPE_VIDEO_INTERSTITIAL)
                            count++;
                        break;
                    case AD_TYPE_PANEL:
                        if (ad_models.get(i).adType() == _ad_type)
                            count++;
                        break;
                }
            }
        } catch (Exception e) {
            return -1;
        }

        return count;
    }

    /**
     * Returns the first cached model of the type that still passes isAdModelValid, removing it so
     * the caller owns it. Invalid entries met on the way are removed too, and i-- keeps the index
     * on the element that shifts into the freed slot. Returns null when nothing is found or an
     * exception occurs.
     */
    public static synchronized AdModel getAdModel(int _ad_type) {

        try {
            for (int i = 0; i < ad_models.size(); i++) {
                switch (_ad_type) {
                    case AD_TYPE_STATIC:
                        if (ad_models.get(i).adType() == _ad_type) {

                            AdModel model = ad_models.get(i);

                            if (isAdModelValid(model)) {
                                ad_models.remove(i);
                                return model;
                            }

                            ad_models.remove(i);
                            i--;
                        }
                        break;
                    case AD_TYPE_VIDEO:
                    case AD_TYPE_VIDEO_INTERSTITIAL:
                        if (ad_models.get(i).adType() == AD_TYPE_VIDEO || ad_models.get(i).adType() == AD_TYPE_VIDEO_INTERSTITIAL) {

                            AdModel model = ad_models.get(i);

                            if (isAdModelValid(model)) {
                                ad_models.remove(i);
                                return model;
                            }

                            ad_models.remove(i);
                            i--;
                        }
                        break;
                    case AD_TYPE_PANEL:
                        if (ad_models.get(i).adType() == _ad_type) {

                            AdModel model = ad_models.get(i);

                            if (isAdModelValid(model)) {
                                ad_models.remove(i);
                                return model;
                            }

                            ad_models.remove(i);
                            i--;
                        }
                        break;
                }
            }
        } catch (Exception e) {

            Logger.d("PromoSdk", "Error while getting ad model: " + e.getMessage());
        }
        return null;
    }

    /**
     * Runs again in getAdModel because files on disk can disappear after a model was cached. Each
     * rejection also sends an error event for the type.
     */
    private static boolean isAdModelValid(AdModel _ad_model) {
        if (_ad_model.getImageLink() == null) {
            EventDispatcher.sendErrorEvent(_ad_model.adType(), "AdLoader: AdType: " + _ad_model.adType() + " Ad static resources links are null");
            return false;
        }

        // The image path must exist and must not be a directory.
        File file = new File(_ad_model.getImageLink());
        if (!file.exists() || file.isDirectory()) {
            EventDispatcher.sendErrorEvent(_ad_model.adType(), "AdLoader: AdType: " + _ad_model.adType() + " Ad static resources are missing.");
            return false;
        }

        // Static and panel ads need a non-empty click-through link.
        if ((_ad_model.adType() == AD_TYPE_STATIC || _ad_model.adType() == AD_TYPE_PANEL) && (_ad_model.getClickThroughLink() == null || _ad_model.getClickThroughLink().equals(""))) {
            EventDispatcher.sendErrorEvent(_ad_model.adType(), "AdLoader: AdType: " + _ad_model.adType() + " Ad click links is null or empty");
            return false;
        }

        // Video ads also need the video file and both click-through links (video and
        // video-interstitial), whichever of the two types this model is.
        if (_ad_model.adType() == AD_TYPE_VIDEO || _ad_model.adType() == AD_TYPE_VIDEO_INTERSTITIAL) {
            if (_ad_model.getVideoLink() == null) {
                EventDispatcher.sendErrorEvent(_ad_model.adType(), "AdLoader: AdType: " + _ad_model.adType() + " Ad video links are null");
                return false;
            }

            File video_file = new File(_ad_model.getVideoLink());
            if (!video_file.exists() || video_file.isDirectory()) {
                EventDispatcher.sendErrorEvent(_ad_model.adType(), "AdLoader: AdType: " + _ad_model.adType() + " Ad Video files doesn't exist");
                return false;
            }

            if (_ad_model.getClickThroughVideoLink() == null || _ad_model.getClickThroughVideoLink().equals("") || _ad_model.getClickThroughVideoInterstitialLink() == null || _ad_model.getClickThroughVideoInterstitialLink().equals("")) {
                EventDispatcher.sendErrorEvent(_ad_model.adType(), "AdLoader: AdType: " + _ad_model.adType() + " Ad click links is null or empty");
                return false;
            }
        }

        return true;
    }

    /**
     * POSTs the parameters as UTF-8 and parses the reply as XML into a VASTModel. Any exception
     * from the network, the XML parser or VASTParser is logged and yields null, which loadAd
     * reports as a VAST structure error.
     */
    private static VASTModel getVastModel(String _vast_url, String _vast_params) {
        VASTModel model = null;
        HttpURLConnection url_connection = null;
        try {
            Logger.d("PromoSdk", "VAST url:" + _vast_url + " with params: " + _vast_params);
            URL vast_url = new URL(_vast_url);
            url_connection = (HttpURLConnection) vast_url.openConnection();
            url_connection.setConnectTimeout(connection_timeout);
            url_connection.setReadTimeout(connection_timeout);
            url_connection.setDoOutput(true);
            url_connection.setRequestMethod("POST");
            url_connection.connect();
            OutputStream os = url_connection.getOutputStream();
            byte[] input = _vast_params.getBytes("utf-8");
            os.write(input, 0, input.length);
            os.flush();
            os.close();

            // get the builder factory
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded during parsing.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();

            // parse the input stream
            Document dom = builder.parse(url_connection.getInputStream());

            // normalize merges adjacent text nodes, so the parser reads each text value from a
            // single node.
            dom.getDocumentElement().normalize();

            model = VASTParser.Parse(dom);

            url_connection.disconnect();
        } catch (Exception e) {
            String stackTrace = Log.getStackTraceString(e);
            Logger.d("PromoSdk", "Stacktrace: \n" + stackTrace);
            Logger.d("PromoSdk", "AdLoader: Failed to load VAST url: " + _vast_url);
            if (url_connection != null) {
                url_connection.disconnect();
            }
        }
        return model;
    }

    public static void setConnectionSpeedLimit(final int _limit) {
        connection_speed_limit = _limit;
    }

    /**
     * Takes seconds and stores milliseconds, so 30 becomes 30000.
     */
    public static void setConnectionTimeout(final int _limit) {
        connection_timeout = _limit * 1000;
    }

    /**
     * Counted in one-second ticks of the AdLoadState loop.
     */
    public static void setCacheFailedTimeout(final int _limit) {
        cache_failed_timeout = _limit;
    }

    /**
     * The speed-test settings matter only if set before init, which runs the test once.
     */
    public static void setSpeedTestPacketUrl(final String _url) {
        speed_test_url = _url;
    }

    public static void setSpeedTestPacketSize(final int _size) {
        speed_test_package_size = _size;
    }

    /**
     * Times a full download of the test file on a background thread and stores the result in
     * connection_speed, which each new AdModel reads and which stays CONNECTION_SLOW until the
     * thread finishes. For example, 102400 bytes / 1024 = 100 KB taking 400 ms gives 250 KB/s,
     * above the default 200, so CONNECTION_MEDIUM. If the download fails, the speed stays 1.0 and
     * CONNECTION_SLOW is kept. A zero elapsed time divides to infinity and selects
     * CONNECTION_MEDIUM.
     */
    private static void setConnectionSpeed(final String speed_link, final long _package_size, final int _speed_limit) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                double kilobytes_per_second = 1.0;

                try (InputStream stream = new URL(speed_link).openStream()) {
                    long startTime = System.currentTimeMillis();
                    IOUtils.toByteArray(stream);
                    long endtime = System.currentTimeMillis();
                    long timeTaken = endtime - startTime;

                    kilobytes_per_second = (double) _package_size / 1024 / ((double) timeTaken / 1000);
                } catch (OutOfMemoryError | Exception e) {
                    // OutOfMemoryError is caught as well, because the whole response is read into
                    // memory.
                    Logger.d("PromoSdk", "AdLoader: Speed test was unsuccessful." + " \n" + Log.getStackTraceString(e));
                }

                Logger.d("PromoSdk", "AdLoader: Connection speed: " + String.format("%.2f", kilobytes_per_second) + " Kb/s");
                if (kilobytes_per_second > _speed_limit) {
                    connection_speed = CONNECTION_MEDIUM;
                } else {
                    connection_speed = CONNECTION_SLOW;
                }
            }
        });

        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Records each id under the ad type, so later requests for that type report it through the
     * Capping lists.
     */
    private static void addCappingParams(int _ad_type, int _creative_id, int _campaign_id, String _bundle_id) {
        Capping.addCreative(_creative_id, _ad_type);
        Capping.addCampaign(_campaign_id, _ad_type);
        Capping.addGame(_bundle_id, _ad_type);
    }
}
