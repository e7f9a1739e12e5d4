/*
 * Serializable result of one ad response. It holds the raw VAST text in data_string, the campaign,
 * creative and ad identity, the media files and tracking events, and the links for clicks,
 * click-throughs, impressions, referrers, errors and a speed test. Every field is public and also
 * has a getter returning it as is, so values can be written directly and read either way.
 * Serializing it also writes the MediaFile, TrackingEvent and TrackerModel objects it holds, so
 * each must be Serializable.
 */
package com.seltevel.ads.models.vast;

import com.seltevel.ads.models.TrackerModel;

import java.io.Serializable;
import java.util.ArrayList;

public class VASTModel implements Serializable
{
  // VAST relative stuff
  public boolean has_ad_to_fill;

  /**
   * Click tracking, click-through, impression and referrer links each come in three variants:
   * general, video, and video interstitial.
   */
  public String click_tracking_url;
  public String click_tracking_video_url;
  public String click_tracking_video_interstitial_url;

  /**
   * Each click-through variant has a matching alternative link stored beside it.
   */
  public String click_through;
  public String click_through_alternative;
  public String click_through_video;
  public String click_through_alternative_video;
  public String click_through_video_interstitial;
  public String click_through_alternative_video_interstitial;

  public String error_url;

  public String impression_url;
  public String impression_video_url;
  public String impression_video_interstitial_url;

  public String speed_test_link;
  /**
   * Read through getSpeedTestSize; zero until set.
   */
  public long speed_test_package_size;

  public String production_app_id;
  public String referrer;
  public String referrer_video;
  public String referrer_video_interstitial;

  /**
   * Titles and ids of the campaign, creative and ad, stored as given; the int fields are zero
   * until set.
   */
  public String campaign_title, creative_title, ad_title;
  public int campaign_priority, campaign_id, creative_id;
  public String ad_bundle_id;

  /**
   * Both lists start empty rather than null, and their getters return these same list objects, so
   * callers adding to them change the model.
   */
  public ArrayList<MediaFile> media_files = new ArrayList<>();
  public ArrayList<TrackingEvent> tracking_events = new ArrayList<>();

  // Tracker
  public TrackerModel tracker = new TrackerModel();

  public String data_string; // Raw VAST data

  // Returns whether there is an ad to fill
  public boolean adFilled()
  {
    // Reads has_ad_to_fill, which defaults to false, so a model nothing has filled in reports no
    // ad.
    return has_ad_to_fill;
  }

  public String getAdTitle()
  {
    return ad_title;
  }

  public String getBundleId()
  {
    return ad_bundle_id;
  }

  public int getCampaignId()
  {
    return campaign_id;
  }

  public int getCampaignPriority()
  {
    return campaign_priority;
  }

  public String getCampaignTitle()
  {
    return campaign_title;
  }

  public String getClickThroughAlternativeLink()
  {
    return click_through_alternative;
  }

  public String getClickThroughAlternativeVideoInterstitialLink() {
    return click_through_alternative_video_interstitial;
  }

  public String getClickThroughAlternativeVideoLink()
  {
    return click_through_alternative_video;
  }

  public String getClickThroughLink()
  {
    return click_through;
  }

  public String getClickThroughVideoInterstitialLink()
  {
    return click_through_video_interstitial;
  }

  public String getClickThroughVideoLink()
  {
    return click_through_video;
  }

  public String getClickTrackingLink()
  {
    return click_tracking_url;
  }

  public String getClickVideoInterstitialTrackingLink() {
    return click_tracking_video_interstitial_url;
  }

  public String getClickVideoTrackingLink()
  {
    return click_tracking_video_url;
  }

  public int getCreativeId()
  {
    return creative_id;
  }

  public String getCreativeTitle()
  {
    return creative_title;
  }

  public String getErrorLink()
  {
    return error_url;
  }

  /**
   * Returns the tracker field, which is created together with the model.
   */
  public TrackerModel getEventTracker()
  {
    return tracker;
  }

  public String getImpressionLink()
  {
    return impression_url;
  }

  public String getImpressionVideoInterstitialLink()
  {
    return impression_video_interstitial_url;
  }

  public String getImpressionVideoLink()
  {
    return impression_video_url;
  }

  public ArrayList<MediaFile> getMediaFiles()
  {
    return media_files;
  }

  public String getProductionAppId()
  {
    return production_app_id;
  }

  public String getReferrer()
  {
    return referrer;
  }

  public String getReferrerVideo()
  {
    return referrer_video;
  }

  public String getReferrerVideoInterstitial()
  {
    return referrer_video_interstitial;
  }

  public String getSpeedTestLink()
  {
    return speed_test_link;
  }

  public long getSpeedTestSize()
  {
    return speed_test_package_size;
  }

  public ArrayList<TrackingEvent> getTrackingEvents()
  {
    return tracking_events;
  }

  /**
   * Returns data_string, the raw VAST text, under a different name.
   */
  public String getVastString()
  {
    return data_string;
  }
}
