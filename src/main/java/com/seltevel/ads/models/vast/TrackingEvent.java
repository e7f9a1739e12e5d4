/*
 * Serializable pair of an event name and the link tracked for it, stored and read back unchanged.
 */
package com.seltevel.ads.models.vast;

import java.io.Serializable;

public class TrackingEvent implements Serializable
{
  private String event;
  private String track_link;

  public String getDebugValues()
  {
    String values = "";

    values += "event: " + event + " ";
    // The getter and setter for track_link are named getTrackingLink and setTrackingLink.
    values += "track_link: " + track_link;

    return values;
  }

  public String getEvent()
  {
    return event;
  }

  public String getTrackingLink()
  {
    return track_link;
  }

  public void setEvent(String _event)
  {
    this.event = _event;
  }

  public void setTrackingLink(String _tracking_link)
  {
    this.track_link = _tracking_link;
  }
}
