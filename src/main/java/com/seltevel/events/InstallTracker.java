/*
 * Reports an app install to a remote HTTP endpoint, using data from one of two sources.
 * trackAndroid reads the Play install referrer, and trackCustom reads ad-click referrers that
 * other apps recorded through DataManager. Both fill shared static fields and then call
 * trackInstall. trackInstall waits until the core plugin is ready, rechecking every second on a
 * Handler. It then builds a query string and fires a GET on a background thread. Because the
 * fields are static, a later tracking call overwrites values that an earlier call, still waiting
 * on the Handler, has yet to send.
 */
package com.seltevel.events;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.seltevel.ads.TutoAds;
import com.seltevel.providers.DataManager;
import com.seltevel.utils.Data;
import com.seltevel.utils.DataStructures.Referrer;
import com.seltevel.utils.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class InstallTracker {
    /**
     * This is in seconds: 72 * 60 * 60 = 259200. It is compared with differences between Unix
     * timestamps in seconds in trackCustom.
     */
    private static final long TIME_LIMIT = 72 * 60 * 60;
    /**
     * Milliseconds between readiness checks while waiting for the core plugin.
     */
    private static final int POST_DELAY = 1000;
    private static String bundle_id;
    private static String app_version;

    // Android API parameters
    private static String install_referrer;
    private static String ad_click_timestamp;
    private static String install_start_timestamp;
    private static String instant_experience_launched;

    // Tracker will retry until Core plugin is initialized
    private static Handler handler = new Handler();
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * that thread must have a Looper, and this Runnable runs on it. The Runnable re-posts itself
     * every POST_DELAY ms until isCoreInitialized passes, then calls trackInstall, which checks
     * readiness again before sending.
     */
    private static final Runnable waitForCoreInit = new Runnable() {
        @Override
        public void run() {
            if (!isCoreInitialized()) {
                handler.postDelayed(waitForCoreInit, POST_DELAY);
            } else {
                trackInstall();
            }
        }
    };

    /**
     * Ends with "?" because trackInstall appends its parameters directly as the query string.
     */
    private static String tracking_url = "https://install-tracker.example/v3/install?";

    /**
     * The full URL is plain concatenation, so _parameters must already be encoded where needed.
     */
    private static void callUrl( final String _base_tracking_url, final String _parameters) {
        final String tracking_url = _base_tracking_url + _parameters;
        Logger.d("TutoAds", "InstallTracker::callUrl: Tracking URL: " + tracking_url);
        // Android rejects network calls on the main thread, so the request runs on a new thread.
        // Nothing waits for the thread or retries it.
        Thread thread = new Thread(() -> {
            try {
                try {
                    URL url = new URL(tracking_url);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Reading the response code is what actually sends the request. The code and
                    // body are ignored, so a server error is treated the same as success.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch ( MalformedURLException e) {
                    Logger.d("TutoAds", "InstallTracker::callUrl:MalformedURLException");
                    e.printStackTrace();
                } catch ( IOException e) {
                    Logger.d("TutoAds", "InstallTracker::callUrl:IOException");
                    e.printStackTrace();
                }
            } catch ( Exception e) {
                Logger.d("TutoAds", "InstallTracker::callUrl:Exception");
                e.printStackTrace();
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private static boolean isCoreInitialized() {
        // The production ID must be non-empty and not "0", and the platform name must be
        // non-empty. For example, a production ID of "0" returns false even when
        // TutoAds.initialized is true.
        if (Data.getProductionID() == null || Data.getProductionID().isEmpty() || Data.getProductionID().equals("0") || Data.getPlatformName() == null || Data.getPlatformName().isEmpty())
            return false;
        if (TutoAds.initialized)
            return true;
        return false;
    }

    /**
     * tracking_url is read when trackInstall builds its request, so a change here also reaches a
     * send that is still waiting for core init.
     */
    public static void setTrackingUrl(String _tracking_url) {
        tracking_url = _tracking_url;
    }

    public static void trackAndroid(final Context _context) {
        try {
            // The stored flag limits this to one report per install. It is set only on the OK
            // path, so a failed or unsupported response leaves it false and the next call tries
            // again.
            boolean app_install_tracked = Data.getBooleanValue(_context, "app_install_tracked", false);
            if(!app_install_tracked) {
                final InstallReferrerClient _referrer_client = InstallReferrerClient.newBuilder(_context).build();
                // Setup is asynchronous: the listener is called later, and this method returns at
                // once.
                _referrer_client.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                ReferrerDetails referrer_details;
                                try {
                                    referrer_details = _referrer_client.getInstallReferrer();
                                    bundle_id = Data.getBundleID(_context);
                                    app_version = Data.getAppVersion(_context);
                                    install_referrer = referrer_details.getInstallReferrer();
                                    // Both timestamps are in seconds and are kept as strings ready
                                    // for the query. The instant flag becomes "1" or "0".
                                    ad_click_timestamp = String.valueOf(referrer_details.getReferrerClickTimestampSeconds());
                                    install_start_timestamp = String.valueOf(referrer_details.getInstallBeginTimestampSeconds());
                                    instant_experience_launched = referrer_details.getGooglePlayInstantParam() ? "1" : "0";
                                    trackInstall();

                                    // The flag is written as soon as trackInstall returns, even if
                                    // trackInstall only scheduled a retry. So the flag means the
                                    // report was queued, not that the server received it.
                                    Data.setKeyValue(_context, "app_install_tracked", true);
                                } catch (RemoteException e) {
                                    Logger.d("TutoAds", "InstallTracker::startTracker: Error " + Log.getStackTraceString(e));
                                }
                                // A RemoteException skips setting the flag, so the next
                                // trackAndroid call retries.
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                Logger.d("TutoAds", "InstallTracker::startTracker: Error API not available on the current Play Store app.");
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                Logger.d("TutoAds", "InstallTracker::startTracker: Error Connection couldn't be established.");
                                break;
                        }
                        // The connection is closed after every response code, including codes with
                        // no case and no log.
                        _referrer_client.endConnection();
                    }
                    // Disconnection is ignored and there is no reconnect. A service lost before
                    // setup finishes ends this attempt.
                    @Override
                    public void onInstallReferrerServiceDisconnected() {}
                });
            }
        } catch (Exception e) {
            Logger.d("TutoAds", "InstallTracker::trackAndroid: Error " + Log.getStackTraceString(e));
        }
    }

    /**
     * Runs only for a custom platform in its first session. It reports the newest click referrer,
     * and only if the click happened within TIME_LIMIT seconds before now.
     */
    public static void trackCustom(Context _context) {
        String platformName = Data.getPlatformName();
        if (!Data.isCustomPlatform()) {
            Logger.d("TutoAds", "InstallTracker::track" + platformName + ": On Android Install Tracker is disabled");
            return;
        } else if (!Data.isFirstSession(_context)) {
            Logger.d("TutoAds", "InstallTracker::track" + platformName + ": This is not first session");
            return;
        }

        // getReferrers deletes the rows it returns, so they are consumed here; the early returns
        // below discard them for good.
        ArrayList<Referrer> referrers = DataManager.getReferrers(_context);
        if(referrers.size() == 0) {
            Logger.d("TutoAds", "InstallTracker::track" + platformName + ": Missing referrers");
            return;
        }

        // Takes the referrer with the latest timestamp; on ties the earlier list entry wins.
        // Example: timestamps 1000 and 1500 select 1500.
        Referrer campaign = referrers.get(0);
        for(Referrer referrer : referrers){
            if (referrer.getTimestamp() > campaign.getTimestamp()) {
                campaign = referrer;
            }
        }

        long now = System.currentTimeMillis() / 1000;
        // Example: now 2000 and click 1500 give 500, which is above 0 and below 259200, so the
        // install is reported.
        long timediff = now - campaign.getTimestamp();

        // Zero or less means the recorded click time is not earlier than now.
        if (timediff <= 0) {
            Logger.d("TutoAds", "InstallTracker::track" + platformName + ": App was installed before user clicked on ad");
            return;
        }

        // Differences of 259200 seconds or more are rejected, so exactly 72 hours already fails.
        if(timediff >= TIME_LIMIT){
            Logger.d("TutoAds", "InstallTracker::track" + platformName + ": App was installed after 72hours limit");
            return;
        }

        // Only the referrer is set on this path. The timestamp and instant fields keep whatever an
        // earlier trackAndroid call stored, or null.
        install_referrer = campaign.getReferrer();
        bundle_id = Data.getBundleID(_context);
        app_version = Data.getAppVersion(_context);
        trackInstall();
    }

    private static void trackInstall() {
        // This defers rather than drops the report: the Runnable calls back into this method once
        // the core is ready.
        if (!isCoreInitialized()) {
            handler.postDelayed(waitForCoreInit, POST_DELAY);
            return;
        }

        // Only the referrer is URL-encoded; the other values are appended raw. A null bundle_id
        // becomes the literal text "id=null".
        String parameters = "id=" + bundle_id;
        parameters += "&production_app_id=" + Data.getProductionID();
        parameters += "&platform=" + Data.getPlatformName();
        if (app_version != null) {
            parameters += "&app_version=" + app_version;
        }
        if (ad_click_timestamp != null) {
            parameters += "&ad_click_timestamp=" + ad_click_timestamp;
        }
        if (install_start_timestamp != null) {
            parameters += "&install_start_timestamp=" + install_start_timestamp;
        }
        if (instant_experience_launched != null) {
            parameters += "&instant_experience_launched=" + instant_experience_launched;
        }
        if (install_referrer != null) {
            try {
                // Encoding escapes reserved characters, for example "a=1&b" becomes "a%3D1%26b",
                // so the referrer cannot split into extra query parameters.
                parameters += "&ref=" + URLEncoder.encode(install_referrer, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this branch is not expected
                // to run. If it did, the ref parameter would be left out entirely.
                Logger.d("TutoAds", "InstallTracker::trackInstall:UnsupportedEncodingException");
                e.printStackTrace();
            }
        } else {
            // A missing referrer is still sent, as the literal text "null".
            parameters += "&ref=null";
        }
        callUrl(tracking_url, parameters);
    }
}
