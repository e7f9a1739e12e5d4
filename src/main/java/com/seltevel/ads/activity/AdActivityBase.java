/*
 * Base for ad-display activities. onCreate reads the serialized AdModel passed under "ad_model"
 * and derives the production app id and bundle id from its VAST model. Subclasses fill the URL and
 * event fields and call trackEvent and openStore. trackEvent fires the ad's own tracking URL
 * through TrackEvent, plus a list of third-party links. The V2 link set is used only when both the
 * global singular flag and the model's V2 tracker are on. openStore records the click through
 * DataManager, opens the store, and falls back to the web URL when no activity can handle the
 * store URI.
 */
package com.seltevel.ads.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.seltevel.ads.TrackEvent;
import com.seltevel.ads.TutoAds;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.AdModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.providers.DataManager;
import com.seltevel.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of an Ad activity
 *
 */
public class AdActivityBase extends Activity
{
	// Ad model
	protected AdModel ad_model;
	
	// Urls
	protected String url_store;
	/**
	 * Fallback target, opened only when launching the store URI throws ActivityNotFoundException.
	 */
	protected String url_web;
	
    // Events
	protected String event_impression;
	protected String event_open;
	protected String event_close;
	protected String event_error;
	protected String event_click;
	protected String event_video_start;
	protected String event_video_first_quartile;
	protected String event_video_midpoint;
	protected String event_video_third_quartile;
	protected String event_video_completed;
	protected String event_video_pause;
	protected String event_video_mute;
	protected String event_video_fullscreen;
	
    // Events constants
	protected final int CONST_EVENT_IMPRESSION = 1;
	protected final int CONST_EVENT_OPEN = 2;
	protected final int CONST_EVENT_CLOSE = 3;
	protected final int CONST_EVENT_ERROR = 4;
	protected final int CONST_EVENT_CLICK = 5;
	protected final int CONST_EVENT_VIDEO_START = 6;
	protected final int CONST_EVENT_VIDEO_FIRST_QUARTILE = 7;
	protected final int CONST_EVENT_VIDEO_MIDPOINT = 8;
	protected final int CONST_EVENT_VIDEO_THIRD_QUARTILE = 9;
	protected final int CONST_EVENT_VIDEO_COMPLETED = 10;
	protected final int CONST_EVENT_VIDEO_PAUSE = 11;
	protected final int CONST_EVENT_VIDEO_MUTE = 12;
	protected final int CONST_EVENT_VIDEO_FULLSCREEN = 13;
	
	// Referrer
	protected String referrer;
	protected String ad_bundle_id;
	/**
	 * Parsed from the VAST model in onCreate and passed to DataManager.setAdClick when the store
	 * is opened.
	 */
	protected int production_app_id;
	
    // Check whether there is a valid activity to handle intent
    private boolean isCallable(Intent intent)
    {
        // MATCH_DEFAULT_ONLY limits matches to activities that startActivity could actually launch
        // for this implicit intent.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
	
    /**
    * Send track event to third parties if needed
    * If Singular feature is enabled, it uses new ulterior events
    * Otherwise, it uses its own tracker events
    * 
    * @param _event_type Type of the event
    * @param _ad_type Type of the video
    * 
    */ 
    protected void trackEvent(int _event_type, int _ad_type)
    {
        // Impression and click fire the ad's own URL and then a third-party list. Open and close
        // fire only their own URL. Any other event type matches no case and sends nothing.
        switch(_event_type)
        {
            case CONST_EVENT_IMPRESSION:
                TrackEvent.dispatchEvent(event_impression);
                // Both conditions must hold for V2. If either is false, the legacy link lists are
                // used.
                if(TutoAds.singular_enabled && ad_model.isCustomTrackerV2Enabled())
                    trackEventsToThirdPartiesV2(CONST_EVENT_IMPRESSION, _ad_type);
                else
                    trackEventsToThirdParties(CONST_EVENT_IMPRESSION, _ad_type);
                break;
                
                case CONST_EVENT_OPEN:
                    TrackEvent.dispatchEvent(event_open);
                    break;
                    
                    case CONST_EVENT_CLOSE:
                        TrackEvent.dispatchEvent(event_close);
                        break;
                        
                        case CONST_EVENT_CLICK:
		                    TrackEvent.dispatchEvent(event_click);
                            // trackEventsToThirdPartiesV2 has no click case, so on this path only
                            // event_click is fired here. The V2 click links are used by openStore
                            // as the store URI instead.
                            if(TutoAds.singular_enabled && ad_model.isCustomTrackerV2Enabled())
                                trackEventsToThirdPartiesV2(CONST_EVENT_CLICK, _ad_type);
                            else
                                trackEventsToThirdParties(CONST_EVENT_CLICK, _ad_type);
                            break;
                            }
                            }
    
    /**
     * Send track event to third parties
     * 
     * @param _event_type Type of the event
	 * @param _ad_type Type of the ad (video, static, inters)
     * 
     */
    private void trackEventsToThirdParties(int _event_type, int _ad_type)
    {
        // Starts empty so an event type with no matching case dispatches nothing.
        ArrayList<String> event_track = new ArrayList<String>();
        switch(_event_type)
        {
            case CONST_EVENT_IMPRESSION:
            	// AD_TYPE_VIDEO picks the video list and AD_TYPE_VIDEO_INTERSTITIAL picks the
            	// interstitial list. Any other type, such as static, falls through to the generic
            	// list.
            	if(_ad_type == AdLoader.AD_TYPE_VIDEO) //Video
				{
					event_track = ad_model.getCustomImpressionEventLinksVideo();
				}
				else if(_ad_type == AdLoader.AD_TYPE_VIDEO_INTERSTITIAL) //Interstitial video
				{
					event_track = ad_model.getCustomImpressionEventLinksInterstitialVideo();
				}
				else
				{
					event_track = ad_model.getCustomImpressionEventLinks();
				}
                break;
                
                case CONST_EVENT_CLICK:
                	if(_ad_type == AdLoader.AD_TYPE_VIDEO) //Video
					{
                        event_track = ad_model.getCustomClickEventLinksVideo();
					}
					else if(_ad_type == AdLoader.AD_TYPE_VIDEO_INTERSTITIAL) //Interstitial video
					{
                        event_track = ad_model.getCustomClickEventLinksInterstitialVideo();
					}
					else
					{
                        event_track = ad_model.getCustomClickEventLinks();
					}
                break;
                }
                
                // Dispatch event
                for(int i=0;i<event_track.size();i++)
                {
                    // Each link gets its own request thread, and empty entries are skipped by
                    // dispatchEvent with a log line.
                    TrackEvent.dispatchEvent(event_track.get(i));
                }
                }
    
    /**
     * Send track event to third parties
     * 
     * @param _event_type Type of the event
	 * @param _ad_type Type of the ad (video, static, inters)
     * 
     */
    private void trackEventsToThirdPartiesV2(int _event_type, int _ad_type)
    {
        ArrayList<String> event_track = new ArrayList<String>();
        // Only impressions have V2 lists here, so other event types leave event_track empty.
        switch(_event_type)
        {
            case CONST_EVENT_IMPRESSION:
            	if(_ad_type == AdLoader.AD_TYPE_VIDEO) //Video
				{
					event_track = ad_model.getCustomImpressionEventLinksVideoV2();
				}
				else if(_ad_type == AdLoader.AD_TYPE_VIDEO_INTERSTITIAL) //Interstitial video
				{
					event_track = ad_model.getCustomImpressionEventLinksInterstitialVideoV2();
				}
				else
				{
					event_track = ad_model.getCustomImpressionEventLinksV2();
				}
                break;
        }

        // Dispatch event
        for(int i = 0; i < event_track.size(); i++)
        {
            TrackEvent.dispatchEvent(event_track.get(i));
        }
    }
    
    public AdActivityBase()
    {}
    
    /**
     * Initialize objects
     * 
     * @param savedInstanceState
     */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Get intent data
        ad_model = (AdModel)getIntent().getSerializableExtra("ad_model");
        
	    // parseInt throws NumberFormatException unless the id is a plain decimal integer, which
	    // aborts onCreate.
	    production_app_id = Integer.parseInt(ad_model.getVastModel().getProductionAppId());
	    ad_bundle_id = ad_model.getVastModel().getBundleId();
    }
    
    /**
     * Open store with product from URL specified in ad
     * 
     * @param _ad_type: Type of ad to track the revenue correctly
     * 
     */
    protected void openStore(int _ad_type)
    {
		// Add referrer to shared preferences
		DataManager.setAdClick(
			getBaseContext(), 
			ad_bundle_id, 
			referrer, 
			production_app_id
		);
    	
        // Get store URL
    	try
    	{
        	// Defaults to the ad's store URL. It is replaced below only on the V2 path when a
        	// non-empty click link exists.
        	String market_uri = url_store;

            // Add singular support
            if(TutoAds.singular_enabled && ad_model.isCustomTrackerV2Enabled()) {

                // Get third party uri
                ArrayList<String> event_track = new ArrayList<String>();
                if(_ad_type == AdLoader.AD_TYPE_VIDEO) //Video
                {
                    event_track = ad_model.getCustomClickEventLinksVideoV2();
                }
                else if(_ad_type == AdLoader.AD_TYPE_VIDEO_INTERSTITIAL) //Interstitial video
                {
                    event_track = ad_model.getCustomClickEventLinksInterstitialVideoV2();
                }
                else
                {
                    event_track = ad_model.getCustomClickEventLinksV2();
                }

                // Take the first string not empty
                for(int i = 0; i < event_track.size(); i++) {
                    if(!event_track.get(i).isEmpty()) {

                        // Use event as URI
                        market_uri = event_track.get(i);
                        break;
                    }
                }
            }
        	
        	// A null or empty URI opens nothing and tracks no click, although setAdClick above has
        	// already recorded the click.
        	if(market_uri != null && !market_uri.isEmpty())
        	{
                // Logging
                Logger.d("TutoAds", "Opening store with URL: " + market_uri);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_uri));
        		// If no activity handles the URI, this throws and the two lines after it are
        		// skipped, so the click is counted only in the fallback below.
        		startActivity(intent);
                EventDispatcher.sendAdClickEvent(_ad_type);
                trackEvent(CONST_EVENT_CLICK, _ad_type);
        	}
    	}
    	catch (ActivityNotFoundException anfe) {
    		// When url_web is null or nothing can handle it, the click ends with no page opened
    		// and no click event sent.
    		if(url_web != null)
    		{
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_web));
	            if (isCallable(intent)) {
	            	// Unlike the store path, the click events go out before the activity starts.
	            	// This is only reached once isCallable has confirmed a handler exists.
	            	EventDispatcher.sendAdClickEvent(_ad_type);
	            	trackEvent(CONST_EVENT_CLICK, _ad_type);
	        		startActivity(intent);
	            }
    		}
    	}
    }

}
