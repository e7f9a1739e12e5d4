/*
 * Holds a flat list of tracking events, each pairing an event name with a link, and answers
 * lookups by exact name. Init must be called first, because the list is null until then. Init
 * keeps the caller's list reference, so the add methods also append to that list. The add methods
 * tag links with the three base names, and AdModel reads the custom names through getEventLinks.
 */
package com.seltevel.ads.models;

import com.seltevel.ads.models.vast.TrackingEvent;
import com.seltevel.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public class TrackerModel implements Serializable {

    /**
     * Event names are matched with case-sensitive String.equals against TrackingEvent.getEvent().
     */
    public static final String AD_CLOSE = "close";
    public static final String AD_INSTALL = "ad_install";
    public static final String AD_LOAD = "ad_loaded";
    public static final String AD_OPEN = "open";
    public static final String AD_VIDEO_COMPLETED = "complete";
    public static final String AD_VIDEO_FIRST_QUARTILE = "firstQuartile";
    public static final String AD_VIDEO_FULLSCREEN = "fullscreen";
    public static final String AD_VIDEO_MIDPOINT = "midpoint";
    public static final String AD_VIDEO_MUTE = "mute";
    public static final String AD_VIDEO_PAUSE = "pause";
    public static final String AD_VIDEO_START = "start";
    public static final String AD_VIDEO_THIRD_QUARTILE = "thirdQuartile";

    public static final String BASE_AD_CLICK = "base_ad_click";
    public static final String BASE_AD_ERROR = "base_ad_error";
    public static final String BASE_AD_IMPRESSION = "base_ad_impression";

    public static final String CUSTOM_LINK_CLICK = "custom_link_click";
    public static final String CUSTOM_LINK_CLICK_INTERSTITIAL_VIDEO = "custom_link_click_interstitial_video";
    public static final String CUSTOM_LINK_CLICK_INTERSTITIAL_VIDEO_V2 = "custom_link_click_interstitial_video_v2";
    public static final String CUSTOM_LINK_CLICK_V2 = "custom_link_click_v2";
    public static final String CUSTOM_LINK_CLICK_VIDEO = "custom_link_click_video";
    public static final String CUSTOM_LINK_CLICK_VIDEO_V2 = "custom_link_click_video_v2";
    public static final String CUSTOM_LINK_IMPRESSION = "custom_link_impression";
    public static final String CUSTOM_LINK_IMPRESSION_INTERSTITIAL_VIDEO = "custom_link_impression_interstitial_video";
    public static final String CUSTOM_LINK_IMPRESSION_INTERSTITIAL_VIDEO_V2 = "custom_link_impression_interstitial_video_v2";
    public static final String CUSTOM_LINK_IMPRESSION_V2 = "custom_link_impression_v2";
    /**
     * The value says "open" rather than "impression", so lookups must use this constant, not a
     * string built from its name.
     */
    public static final String CUSTOM_LINK_IMPRESSION_VIDEO = "custom_link_open_video";
    public static final String CUSTOM_LINK_IMPRESSION_VIDEO_V2 = "custom_link_open_video_v2";
    public static final String CUSTOM_LINK_INTERSTITIAL_VIDEO = "custom_link_interstitial_video";
    public static final String CUSTOM_LINK_INTERSTITIAL_VIDEO_V2 = "custom_link_interstitial_video_v2";
    public static final String CUSTOM_LINK_VIDEO = "custom_link_video";
    public static final String CUSTOM_LINK_VIDEO_V2 = "custom_link_video_v2";
    public static final String CUSTOM_LINK_GENERIC = "custom_link_generic";
    public static final String CUSTOM_LINK_GENERIC_V2 = "custom_link_generic_v2";

    /**
     * Null until Init. It keeps insertion order and may hold several entries with the same event
     * name.
     */
    private ArrayList<TrackingEvent> tracking_events;

    public void Init(ArrayList<TrackingEvent> _tracking_events) {
        this.tracking_events = _tracking_events;
        // A null argument becomes an empty list, so later adds and lookups do not throw.
        if (this.tracking_events == null) this.tracking_events = new ArrayList<>();
    }

    /**
     * Appends rather than replaces; repeated calls leave several links under BASE_AD_CLICK, and
     * getEventLinks returns all of them.
     */
    public void addClickEvent(String _link) {
        final TrackingEvent tracking_event = new TrackingEvent();
        tracking_event.setTrackingLink(_link);
        tracking_event.setEvent(TrackerModel.BASE_AD_CLICK);
        this.tracking_events.add(tracking_event);
    }

    public void addErrorEvent(String _link) {
        final TrackingEvent tracking_event = new TrackingEvent();
        tracking_event.setTrackingLink(_link);
        tracking_event.setEvent(TrackerModel.BASE_AD_ERROR);
        this.tracking_events.add(tracking_event);
    }

    public void addImpressionEvent(String _link) {
        final TrackingEvent tracking_event = new TrackingEvent();
        tracking_event.setTrackingLink(_link);
        tracking_event.setEvent(TrackerModel.BASE_AD_IMPRESSION);
        this.tracking_events.add(tracking_event);
    }

    /**
     * Returns the first match in insertion order, or "" when none matches. Every entry needs a
     * non-null event name, or equals throws.
     */
    public String getEventLink(String _event) {
        for (int i = 0; i < this.tracking_events.size(); i++)
            if (this.tracking_events.get(i).getEvent().equals(_event)) return this.tracking_events.get(i).getTrackingLink();
        return "";
    }

    /**
     * Returns every matching link in list order, and an empty list rather than null when nothing
     * matches. AdModel's custom link getters depend on this.
     */
    public ArrayList<String> getEventLinks(String _event) {
        ArrayList<String> link_list = new ArrayList<>();
        for (int i = 0; i < this.tracking_events.size(); i++) {
            if (this.tracking_events.get(i).getEvent().equals(_event))
                link_list.add(this.tracking_events.get(i).getTrackingLink());
        }
        return link_list;
    }

    /**
     * Logs one debug line per entry in list order; nothing is logged when the list is empty.
     */
    public void printAll() {
        for (int i = 0; i < this.tracking_events.size(); i++)
            Logger.d("TutoAds", "Event: " + this.tracking_events.get(i).getEvent() + " Link: " + this.tracking_events.get(i).getTrackingLink());
    }
}
