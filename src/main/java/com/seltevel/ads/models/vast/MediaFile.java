/*
 * Plain data holder for one media file of an ad, filled through setters and read through getters,
 * with no checks on the values stored. On top of storage it derives three things. It classifies
 * the file as image or video by a case-insensitive substring search of the type string through
 * hasSequence. It takes the extension from the text after the last dot of the link. Its playable
 * flag stays false until setAsPlayable changes it.
 */
package com.seltevel.ads.models.vast;

import java.io.Serializable;

// An ad is served in one or more finalized media files of the creative.
public class MediaFile implements Serializable
{
  // Checks whether _sequence occurs in _search_in as a contiguous substring
  private static boolean hasSequence(String _search_in, String _sequence)
  {
    // Tries every start position i; for "video/mp4" and "video", i=0 matches all five characters
    // and returns true at once. An empty _sequence returns true for any non-empty _search_in but
    // false for an empty one, because the outer loop never runs.
    for (int i=0; i< _search_in.length(); i++)
    {
      int matches = 0;

      for (int h=0; h< _sequence.length(); h++)
      {
        // Stops counting when the window runs past the end, so a partial tail such as "vid" at the
        // end of the text never reaches the full count.
        if (i + h >= _search_in.length())
          break;

        if (_search_in.charAt(i + h) == _sequence.charAt(h))
        {
          matches++;
        }
      }

      // Each position h adds at most one, so the count equals the length only when every character
      // matched.
      if (matches == _sequence.length())
        return true;
    }

    return false;
  }

  private int id;
  private String delivery, type;
  private int bitrate, min_bitrate, max_bitrate, width, height;
  private boolean scalable, maintain_aspect_ratio;
  private int duration, codec;
  private String link_to_file, size;

  // Flag marking whether this file is playable
  private boolean is_playable = false;

  public int getBitrate()
  {
    return bitrate;
  }

  public int getCodec()
  {
    return codec;
  }

  public String getDebugValues()
  {
    String values = "";

    values += "id: " + id + " ";
    values += "delivery: " + delivery + " ";
    values += "type: " + type + " ";
    values += "bitrate: " + bitrate + " ";
    values += "min_bitrate: " + min_bitrate + " ";
    values += "max_bitrate: " + max_bitrate + " ";
    values += "width: " + width + " ";
    values += "height: " + height + " ";
    values += "scalable: " + scalable + " ";
    values += "maintain_aspect_ratio: " + maintain_aspect_ratio + " ";
    values += "codec: " + codec + " ";
    values += "link_to_file: " + link_to_file;

    return values;
  }

  public String getDelivery()
  {
    return delivery;
  }

  public int getDuration()
  {
    return duration;
  }

  public String getExtension()
  {
    // Returns the four-letter text "null", not a null reference, when no link is set.
    if (link_to_file == null)
      return "null";

    return link_to_file.substring(link_to_file.lastIndexOf(".") + 1);
  }

  public int getHeight()
  {
    return height;
  }

  public int getId()
  {
    return id;
  }

  public String getLinkToFile()
  {
    return link_to_file;
  }

  public boolean getMaintainAspectRatio()
  {
    return maintain_aspect_ratio;
  }

  public int getMaxBitrate()
  {
    return max_bitrate;
  }

  public int getMinBitrate()
  {
    return min_bitrate;
  }

  public boolean getScalable()
  {
    return scalable;
  }

  public String getSize()
  {
    return size;
  }

  public String getType()
  {
    return type;
  }

  public int getWidth()
  {
    return width;
  }

  public boolean isImage()
  {
    // Lower-cases type first, so "Image/PNG" counts as an image; type must be set, since a null
    // type throws NullPointerException here and in isVideo.
    return hasSequence(type.toLowerCase(), "image");
  }

  public boolean isPlayable()
  {
    return is_playable;
  }

  public boolean isVideo()
  {
    return hasSequence(type.toLowerCase(), "video");
  }

  public void setAsPlayable(boolean _value)
  {
    is_playable = _value;
  }

  public void setBitrate(int _bitrate)
  {
    this.bitrate = _bitrate;
  }

  public void setCodec(int _codec)
  {
    this.codec = _codec;
  }

  public void setDelivery(String _delivery)
  {
    this.delivery = _delivery;
  }

  public void setDuration(int _duration)
  {
    this.duration = _duration;
  }

  public void setHeight(int _height)
  {
    this.height= _height;
  }

  public void setId(int _id)
  {
    this.id = _id;
  }

  public void setLinkToFile(String _link_to_file)
  {
    this.link_to_file = _link_to_file;
  }

  public void setMaintainAspectRatio(boolean _maintain_aspect_ratio)
  {
    this.maintain_aspect_ratio = _maintain_aspect_ratio;
  }

  public void setMaxBitrate(int _max_bitrate)
  {
    this.max_bitrate = _max_bitrate;
  }

  public void setMinBitrate(int _min_bitrate)
  {
    this.min_bitrate = _min_bitrate;
  }

  public void setScalable(boolean _scalable) { this.scalable = _scalable; }

  public void setSize(String _size) { this.size = _size; }

  public void setType(String _type)
  {
    this.type = _type;
  }

  public void setWidth(int _width)
  {
    this.width = _width;
  }
}
