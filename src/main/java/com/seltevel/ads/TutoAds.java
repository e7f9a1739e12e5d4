package com.seltevel.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltevel.ads.activity.Panel;
import com.seltevel.ads.activity.Static;
import com.seltevel.ads.activity.Video;
import com.seltevel.ads.activity.VideoInterstitial;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.AdModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.events.InstallTracker;
import com.seltevel.unity.UnityBridge;
import com.seltevel.utils.Data;

import java.io.File;

/**
 *
 * This class is used as frontend of TutoAds SDK
 * As an activity we suppress lint error because this class is never instantiated (all methods are static)
 *
 */
@SuppressLint("Registered")
public class TutoAds extends Activity
{
    /**
     * Set only at the end of init. Every load, show and hide call returns silently until then. The
     * two video setters do not check it.
     */
    public static boolean initialized = false;
    public static final int MAJOR_VERSION = 3;
    public static final int MINOR_VERSION = 0;
	public static boolean singular_enabled = false;
    
    public static Boolean is_video_closeable = false;
    /**
     * Held in milliseconds. The setter takes seconds.
     */
    public static int video_interstitial_duration = 5000;
	
	public static void init(Context _context)
	{
		// Request the production application ID
		UnityBridge.requestProductionAppId();
		
		// Init data and delete cache
		Data.init(_context);
		// Clears the TutoAds folder under the external cache on every init, before AdLoader.init
		// runs.
		deleteFileRecursive(new File(_context.getExternalCacheDir(), "TutoAds"));
		
		// Initialize events
		InstallTracker.trackAndroid(_context);
		InstallTracker.trackCustom(_context);
		
		// Init ads
		AdLoader.init(_context);
		
		initialized = true;
	}
	
	/*********************************************************/
    /*                 Static ads                            */
    /*********************************************************/
	/**
	 * Load a static view
	 *
	 */
	public static void loadStatic(final Context _context)
	{
		if(!initialized)
			return;
		
		AdLoader.loadAd(_context, AdLoader.AD_TYPE_STATIC);
	}
	
    /**
     * Show a static ad activity with ad previously loaded
     *
     */
	public static void showStatic(final Context _context)
	{	
		if(!initialized)
			return;
		
		// Get ad model
		AdModel ad_model = AdLoader.getAdModel(AdLoader.AD_TYPE_STATIC);
		
		// Show error if the ad is not loaded
		if(ad_model == null)
		{
			EventDispatcher.staticError("Interstitial not loaded");
			return;
		}
		
		// Create intent
		Intent intent = new Intent(_context, Static.class);
		// Needed because _context may not be an Activity, and starting an activity from a
		// non-Activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Add ad model to intent
		intent.putExtra("ad_model", ad_model);
		_context.startActivity(intent);
		EventDispatcher.staticOpened();
		// The shown model is already in the intent, so loading the next ad here does not affect
		// the one being displayed.
		if (AdLoader.canAutoCacheStatic()) AdLoader.loadAd(_context, AdLoader.AD_TYPE_STATIC);
	}
	
    /*********************************************************/
	/*                     Video ads                         */
	/*********************************************************/
	/**
	 * Load a video
	 *
	 */
	public static void loadVideo(final Context _context)
	{
		if(!initialized)
			return;
		
		AdLoader.loadAd(_context, AdLoader.AD_TYPE_VIDEO);
	}
	
    /**
     * Show a rewarded video view activity with a video ad previously loaded
     *
     */
	public static void showVideo(final Context _context)
	{	
		if(!initialized)
			return;
		
		// Get ad model
		AdModel ad_model = AdLoader.getAdModel(AdLoader.AD_TYPE_VIDEO);
		
		// Show error if the ad is not loaded
		if(ad_model == null)
		{
			EventDispatcher.videoError("Rewarded video not loaded");
			return;
		}
		
		// Create intent
        Intent intent = new Intent(_context, Video.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Add ad model to activity
		intent.putExtra("ad_model", ad_model);
		
        // Unlike static and interstitial, the opened event is sent before startActivity, so it is
        // reported even if the launch throws.
        EventDispatcher.videoOpened();
        _context.startActivity(intent);
        if (AdLoader.canAutoCacheVideo()) AdLoader.loadAd(_context, AdLoader.AD_TYPE_VIDEO);
	}
	
	/*********************************************************/
	/*            Interstitial ads                           */
	/*********************************************************/
	/**
	 * Load an interstitial view
	 *
	 */
	public static void loadVideoInterstitial(final Context _context)
	{
		if(!initialized)
			return;
		
		AdLoader.loadAd(_context, AdLoader.AD_TYPE_VIDEO_INTERSTITIAL);
	}
	
    /**
     * Show an interstitial activity with an ad previously loaded
     *
     */
	public static void showVideoInterstitial(final Context _context)
	{	
		if(!initialized)
			return;
		
		// Get ad model
		AdModel ad_model = AdLoader.getAdModel(AdLoader.AD_TYPE_VIDEO_INTERSTITIAL);
		
		// Show error if the ad is not loaded
		if(ad_model == null)
		{
			EventDispatcher.videoInterstitialError("Interstitial video not loaded");
			return;
		}
		
		Intent intent = new Intent(_context, VideoInterstitial.class);
        // If a VideoInterstitial is already in the task, activities above it are cleared instead
        // of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ad_model", ad_model);
		
        _context.startActivity(intent);
        EventDispatcher.videoInterstitialOpened();
        if (AdLoader.canAutoCacheVideo()) AdLoader.loadAd(_context, AdLoader.AD_TYPE_VIDEO_INTERSTITIAL);
	}
	
	/*********************************************************/
	/*               Panel ads                               */
	/*********************************************************/
	/**
	 * Load an img banner in panel view
	 *
	 */
	public static void loadPanel(final Activity _activity, final Context _context)
	{
		if(!initialized)
			return;
		
		AdLoader.loadAd(_context, AdLoader.AD_TYPE_PANEL);
	}
	
    /**
     * Show a panel ad with an ad previously loaded
     *
     */
	public static void showPanel(final Activity _activity, final Context _context, boolean _animated)
	{	
		if(!initialized)
			return;
		
		Panel.ShowAd(_activity, _context, _animated);
	}
	
    /**
     * Hide the current displayed panel ad
     *
     */
	public static void hidePanel(final Activity _activity, final Context _context, boolean _animated)
	{
		if(!initialized)
			return;
		
		Panel.HideAd(_activity, _context, _animated);
	}
	
	/*********************************************************/
	/*               Video settings                          */
	/*********************************************************/
	
	/**
	 * Set whether videos can be closed
	 * 
	 * @param _status (closeable status)
	 * 
	 */
	public static void setCloseableVideo(Boolean _status)
	{
        is_video_closeable = _status;
	}
	
	/**
	 * Set the video interstitial duration
	 * 
	 * @param _duration (duration of video in seconds)
	 * 
	 */
	public static void setInterstitialVideoDuration(int _duration)
	{
        // Seconds to milliseconds, for example 5 gives 5000. Inputs above 2147483 overflow int and
        // wrap.
        video_interstitial_duration = _duration * 1000;
	}
	
	/*********************************************************/
	/*                         Utils                         */
	/*********************************************************/
	private static void deleteFileRecursive(File _file)
	{
	    // Children are deleted first because File.delete fails on a non-empty directory. Delete
	    // failures are ignored.
	    if (_file.isDirectory())
	        for (File child : _file.listFiles())
	            deleteFileRecursive(child);
	    _file.delete();
	}
}
