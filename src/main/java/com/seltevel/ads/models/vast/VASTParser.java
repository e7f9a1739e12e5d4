/*
 * Turns a parsed VAST XML DOM into a VASTModel. Parse first stores a pretty-printed copy of the
 * whole document, then runs a no-fill check. Only when that check passes does it run a fixed
 * sequence of setters that copy element text and attributes into the model. Three of those setters
 * append to the model's shared tracking_events list, so the list must be complete before Parse
 * hands it to the tracker. Lookups match tag names exactly and search all descendants. When
 * several parent elements qualify, the last one usually overwrites what earlier ones set, except
 * in getNodeValue, where the first match wins.
 */
package com.seltevel.ads.models.vast;

import com.seltevel.ads.models.TrackerModel;
import com.seltevel.utils.Logger;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VASTParser {

    /**
     * The model is always returned, even for a no-fill response, and data_string is filled in both
     * cases. The setter order matters for tracking_events: custom v1 links go in first, then
     * custom v2, then standard Tracking entries. tracker.Init runs only after all three, so it
     * sees the full list. The error, click and impression links are added to the tracker
     * afterwards, from the model's getters, which read fields set by setAdditionalParams.
     */
    public static VASTModel Parse(Document _data) {
        VASTModel model = new VASTModel();

        // Serialization happens before the fill check so the raw response is kept even when there
        // is no ad.
        model.data_string = documentToString(_data);

        if (!noFillCheck(_data)) {
            model.has_ad_to_fill = true;

            setSpeedTestLink(_data, model);
            setClickThroughLinks(_data, model);
            setMediaFiles(_data, model);
            setCampaignParams(_data, model);
            setAdditionalParams(_data, model);
            setCustomTrackingLinks(_data, model);
            setCustomTrackingLinksV2(_data, model);
            setTrackingEvents(_data, model);

            // Must follow every setter that appends to tracking_events; moving it earlier would
            // hand the tracker a partial list.
            model.tracker.Init(model.tracking_events);

            model.tracker.addErrorEvent(model.getErrorLink());
            model.tracker.addClickEvent(model.getClickTrackingLink());
            model.tracker.addImpressionEvent(model.getImpressionLink());
        }

        return model;
    }

    /**
     * Reads only the direct children of each _start_node element. Only children named
     * ImpressionEvents or ClickEvents are read, and every element child of those, whatever its
     * tag, becomes one TrackingEvent whose link is its trimmed text. _event_type picks the event
     * name for each one. For example, _event_type CUSTOM_LINK_VIDEO with an ImpressionEvents
     * holding two element children "a" and " b " yields two events named
     * CUSTOM_LINK_IMPRESSION_VIDEO with links "a" and "b". A _event_type outside the six checked
     * constants leaves the event name unset, but the event is still added.
     */
    private static void addCustomTrackingLinks(Document _data, VASTModel _model, String _start_node,
            String _event_type) {
        // Tag matching is exact, so "CustomTrackingEvents" does not also collect
        // "CustomTrackingEventsV2" elements.
        NodeList nodes = _data.getElementsByTagName(_start_node);
        TrackingEvent event;

        for (int s = 0; s < nodes.getLength(); s++) {
            // getChildNodes includes text and whitespace nodes, so every level filters on
            // ELEMENT_NODE before reading.
            if (nodes.item(s).getNodeType() == Node.ELEMENT_NODE) {
                NodeList arguments = nodes.item(s).getChildNodes();

                for (int i = 0; i < arguments.getLength(); i++) {
                    Node child_node = arguments.item(i);

                    if (child_node.getNodeType() == Node.ELEMENT_NODE) {
                        if (child_node.getNodeName().equals("ImpressionEvents")) {
                            NodeList values = child_node.getChildNodes();

                            for (int j = 0; j < values.getLength(); j++) {
                                if (values.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                    // trim strips the indentation and newlines around a URL that
                                    // spans lines in the XML.
                                    String val = ((Element) values.item(j)).getTextContent().trim();

                                    // A fresh event per value, since each one is stored in the
                                    // list.
                                    event = new TrackingEvent();

                                    // These checks are independent ifs rather than else-ifs, but
                                    // the constants are compared by equals, so at most one applies
                                    // when they are distinct.
                                    if (TrackerModel.CUSTOM_LINK_GENERIC.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_IMPRESSION);
                                    }
                                    if (TrackerModel.CUSTOM_LINK_INTERSTITIAL_VIDEO.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_IMPRESSION_INTERSTITIAL_VIDEO);
                                    }
                                    if (TrackerModel.CUSTOM_LINK_VIDEO.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_IMPRESSION_VIDEO);
                                    }

                                    if (TrackerModel.CUSTOM_LINK_GENERIC_V2.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_IMPRESSION_V2);
                                    }
                                    if (TrackerModel.CUSTOM_LINK_INTERSTITIAL_VIDEO_V2.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_IMPRESSION_INTERSTITIAL_VIDEO_V2);
                                    }
                                    if (TrackerModel.CUSTOM_LINK_VIDEO_V2.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_IMPRESSION_VIDEO_V2);
                                    }

                                    event.setTrackingLink(val);

                                    _model.tracking_events.add(event);
                                }
                            }
                        }

                        // Same mapping as the impression branch, but to the CLICK constants. An
                        // element named neither ImpressionEvents nor ClickEvents is ignored.
                        if (child_node.getNodeName().equals("ClickEvents")) {
                            NodeList values = child_node.getChildNodes();

                            for (int j = 0; j < values.getLength(); j++) {
                                if (values.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                    String val = ((Element) values.item(j)).getTextContent().trim();

                                    event = new TrackingEvent();

                                    if (TrackerModel.CUSTOM_LINK_GENERIC.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_CLICK);
                                    }
                                    if (TrackerModel.CUSTOM_LINK_INTERSTITIAL_VIDEO.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_CLICK_INTERSTITIAL_VIDEO);
                                    }
                                    if (TrackerModel.CUSTOM_LINK_VIDEO.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_CLICK_VIDEO);
                                    }

                                    if (TrackerModel.CUSTOM_LINK_GENERIC_V2.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_CLICK_V2);
                                    }
                                    if (TrackerModel.CUSTOM_LINK_INTERSTITIAL_VIDEO_V2.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_CLICK_INTERSTITIAL_VIDEO_V2);
                                    }
                                    if (TrackerModel.CUSTOM_LINK_VIDEO_V2.equals(_event_type)) {
                                        event.setEvent(TrackerModel.CUSTOM_LINK_CLICK_VIDEO_V2);
                                    }

                                    event.setTrackingLink(val);

                                    _model.tracking_events.add(event);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the DOM back out as indented UTF-8 XML with its declaration. On a
     * TransformerException it logs and returns the four-character text "null", not a null
     * reference, so callers get a non-null string either way.
     */
    private static String documentToString(Document _document) {
        try {
            StringWriter sw = new StringWriter();
            // A new factory and transformer on every call; neither is kept between calls.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            transformer.transform(new DOMSource(_document), new StreamResult(sw));

            return sw.toString();
        } catch (TransformerException ex) {
            Logger.d("TutoAds", "TransformerException");
            return "null";
        }
    }

    // Returns the text of the first matching child found under any of the parent nodes.
    private static String getNodeValue(Document _data, String _parent_node, String _node_name) {
        NodeList nodes = _data.getElementsByTagName(_parent_node);

        for (int s = 0; s < nodes.getLength(); s++) {
            Node node = nodes.item(s);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                NodeList matches = element.getElementsByTagName(_node_name);
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    return match.getTextContent();
                }
            }
        }

        return null;
    }

    // An <error> element inside <VAST> means there is no ad to fill.
    private static boolean noFillCheck(Document _data) {
        NodeList nodes = _data.getElementsByTagName("VAST");

        for (int s = 0; s < nodes.getLength(); s++) {
            Node node = nodes.item(s);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                NodeList matches = element.getElementsByTagName("error");
                if (matches.item(0) != null) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void setAdditionalParams(Document _data, VASTModel _model) {
        // Each field takes the first match among InLine (or VideoClicks) elements, and null when
        // the tag is absent. The values are untrimmed.
        _model.production_app_id = getNodeValue(_data, "InLine", "AdCampaignProductionAppID");

        // Reads the same tag as campaign_title in setCampaignParams, but from the first InLine
        // that has it. setCampaignParams keeps the last one, so the two can differ when several
        // InLine elements carry a title.
        _model.ad_title = getNodeValue(_data, "InLine", "AdCampaignTitle");

        _model.error_url = getNodeValue(_data, "InLine", "Error");
        _model.impression_url = getNodeValue(_data, "InLine", "Impression");
        _model.impression_video_url = getNodeValue(_data, "InLine", "ImpressionVideo");
        _model.impression_video_interstitial_url = getNodeValue(_data, "InLine", "ImpressionInterstitial");
        _model.referrer = getNodeValue(_data, "InLine", "Referrer");
        _model.referrer_video = getNodeValue(_data, "InLine", "ReferrerVideo");
        _model.referrer_video_interstitial = getNodeValue(_data, "InLine", "ReferrerInterstitial");

        // The click-tracking URLs come from VideoClicks rather than InLine.
        _model.click_tracking_url = getNodeValue(_data, "VideoClicks", "ClickTracking");
        _model.click_tracking_video_url = getNodeValue(_data, "VideoClicks", "ClickTrackingVideo");
        _model.click_tracking_video_interstitial_url = getNodeValue(_data, "VideoClicks", "ClickTrackingInterstitial");

        _model.ad_bundle_id = getNodeValue(_data, "InLine", "AdCampaignBundleID");
    }

    /**
     * Visits every InLine, so a later InLine overwrites fields set by an earlier one. A tag
     * missing from an InLine leaves the earlier value in place.
     */
    private static void setCampaignParams(Document _data, VASTModel _model) {
        NodeList nodes = _data.getElementsByTagName("InLine");

        for (int s = 0; s < nodes.getLength(); s++) {
            Node node = nodes.item(s);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;

                NodeList matches = element.getElementsByTagName("AdCampaignTitle");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    _model.campaign_title = match.getTextContent();
                }

                matches = element.getElementsByTagName("AdCampaignId");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    // Integer.valueOf gets the untrimmed text. Non-numeric text, including a
                    // number with surrounding whitespace, throws NumberFormatException, which is
                    // not caught here and propagates out of Parse.
                    _model.campaign_id = Integer.valueOf(match.getTextContent());
                }
                matches = element.getElementsByTagName("AdCampaignPriority");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    // The same parsing rule applies to the priority and the creative id.
                    _model.campaign_priority = Integer.valueOf(match.getTextContent());
                }
                matches = element.getElementsByTagName("AdCreativeTitle");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    _model.creative_title = match.getTextContent();
                }
                matches = element.getElementsByTagName("AdCreativeId");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    _model.creative_id = Integer.valueOf(match.getTextContent());
                }
            }
        }
    }

    /**
     * Each of the six tags is matched exactly, so "ClickThrough" does not pick up
     * "ClickThroughVideo". A later VideoClicks element overwrites what an earlier one set. Texts
     * are stored untrimmed.
     */
    private static void setClickThroughLinks(Document _data, VASTModel _model) {
        NodeList nodes = _data.getElementsByTagName("VideoClicks");

        for (int s = 0; s < nodes.getLength(); s++) {
            Node node = nodes.item(s);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                NodeList matches = element.getElementsByTagName("ClickThrough");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    _model.click_through = match.getTextContent();
                }

                matches = element.getElementsByTagName("ClickThroughVideo");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    _model.click_through_video = match.getTextContent();
                }

                matches = element.getElementsByTagName("ClickThroughInterstitial");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    _model.click_through_video_interstitial = match.getTextContent();
                }

                matches = element.getElementsByTagName("ClickThroughAlternative");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    _model.click_through_alternative = match.getTextContent();
                }

                matches = element.getElementsByTagName("ClickThroughAlternativeVideo");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    _model.click_through_alternative_video = match.getTextContent();
                }

                matches = element.getElementsByTagName("ClickThroughAlternativeInterstitial");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    _model.click_through_alternative_video_interstitial = match.getTextContent();
                }
            }
        }
    }

    /**
     * Sends the three v1 container tags through the shared collector, each with its own event
     * family. All of them append to the same tracking_events list.
     */
    private static void setCustomTrackingLinks(Document _data, VASTModel _model) {
        addCustomTrackingLinks(_data, _model, "CustomTrackingEvents", TrackerModel.CUSTOM_LINK_GENERIC);
        addCustomTrackingLinks(_data, _model, "CustomTrackingEventsInterstitial",
                TrackerModel.CUSTOM_LINK_INTERSTITIAL_VIDEO);
        addCustomTrackingLinks(_data, _model, "CustomTrackingEventsVideo", TrackerModel.CUSTOM_LINK_VIDEO);
    }

    /**
     * Same as the v1 method, with the V2 container tags and constants. Being called after it,
     * these events follow the v1 ones in the list.
     */
    private static void setCustomTrackingLinksV2(Document _data, VASTModel _model) {
        addCustomTrackingLinks(_data, _model, "CustomTrackingEventsV2", TrackerModel.CUSTOM_LINK_GENERIC_V2);
        addCustomTrackingLinks(_data, _model, "CustomTrackingEventsInterstitialV2",
                TrackerModel.CUSTOM_LINK_INTERSTITIAL_VIDEO_V2);
        addCustomTrackingLinks(_data, _model, "CustomTrackingEventsVideoV2",
                TrackerModel.CUSTOM_LINK_VIDEO_V2);
    }

    /**
     * Builds one MediaFile per MediaFile element found at any depth under each MediaFiles element,
     * in document order, and appends each to media_files. DOM getAttribute returns an empty string
     * for a missing attribute, which is why each attribute is tested against "" before it is set.
     * A missing attribute keeps whatever default MediaFile has.
     */
    private static void setMediaFiles(Document _data, VASTModel _model) {
        NodeList nodes = _data.getElementsByTagName("MediaFiles");

        for (int s = 0; s < nodes.getLength(); s++) {
            Node node = nodes.item(s);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;

                // The descendant list is fetched again on each pass and for the item itself. It is
                // a live DOM list, so the count and item stay in step.
                for (int i = 0; i < element.getElementsByTagName("MediaFile").getLength(); i++) {
                    Element mediaNode = (Element) element.getElementsByTagName("MediaFile").item(i);
                    MediaFile mediaFile = new MediaFile();

                    // A non-integer value such as "12a" is logged and skipped, and the element is
                    // still added without that field. The numeric attributes below follow the same
                    // rule.
                    if (!mediaNode.getAttribute("id").equals("")) {
                        try {
                            mediaFile.setId(Integer.parseInt(mediaNode.getAttribute("id")));
                        } catch (Exception e) {
                            Logger.d("TutoAds", "Exception parsing ID");
                        }
                    }

                    if (!mediaNode.getAttribute("size").equals("")) {
                        // Size, delivery and type are stored as raw strings with no parsing.
                        mediaFile.setSize(mediaNode.getAttribute("size"));
                    }

                    if (!mediaNode.getAttribute("delivery").equals("")) {
                        mediaFile.setDelivery(mediaNode.getAttribute("delivery"));
                    }

                    if (!mediaNode.getAttribute("type").equals("")) {
                        mediaFile.setType(mediaNode.getAttribute("type"));
                    }

                    if (!mediaNode.getAttribute("duration").equals("")) {
                        try {
                            mediaFile.setDuration(Integer.parseInt(mediaNode
                                    .getAttribute("duration")));
                        } catch (Exception e) {
                            Logger.d("TutoAds", "Exception parsing duration");
                        }
                    }

                    if (!mediaNode.getAttribute("bitrate").equals("")) {
                        try {
                            mediaFile.setBitrate(Integer.parseInt(mediaNode
                                    .getAttribute("bitrate")));
                        } catch (Exception e) {
                            Logger.d("TutoAds", "Exception parsing bitrate");
                        }
                    }

                    if (!mediaNode.getAttribute("minBitrate").equals("")) {
                        try {
                            mediaFile.setMinBitrate(Integer.parseInt(mediaNode
                                    .getAttribute("minBitrate")));
                        } catch (Exception e) {
                            Logger.d("TutoAds", "Exception parsing min_bitrate");
                        }
                    }

                    if (!mediaNode.getAttribute("maxBitrate").equals("")) {
                        try {
                            mediaFile.setMaxBitrate(Integer.parseInt(mediaNode
                                    .getAttribute("maxBitrate")));
                        } catch (Exception e) {
                            Logger.d("TutoAds", "Exception parsing max_bitrate");
                        }
                    }

                    if (!mediaNode.getAttribute("width").equals("")) {
                        try {
                            mediaFile.setWidth(Integer.parseInt(mediaNode.getAttribute("width")));
                        } catch (Exception e) {
                            Logger.d("TutoAds", "Exception parsing width");
                        }
                    }

                    if (!mediaNode.getAttribute("height").equals("")) {
                        try {
                            mediaFile.setHeight(Integer
                                    .parseInt(mediaNode.getAttribute("height")));
                        } catch (Exception e) {
                            Logger.d("TutoAds", "Exception parsing height");
                        }
                    }

                    if (!mediaNode.getAttribute("scalable").equals("")) {
                        try {
                            // Boolean.parseBoolean does not throw. Any value other than "true", in
                            // any letter case, gives false, so this catch is not reached for bad
                            // text.
                            mediaFile.setScalable(Boolean.parseBoolean(mediaNode
                                    .getAttribute("scalable")));
                        } catch (Exception e) {
                            Logger.d("TutoAds", "Exception parsing scalable");
                        }
                    }

                    if (!mediaNode.getAttribute("maintainAspectRatio").equals("")) {
                        try {
                            mediaFile.setMaintainAspectRatio(Boolean.parseBoolean(mediaNode
                                    .getAttribute("maintainAspectRatio")));
                        } catch (Exception e) {
                            Logger.d("TutoAds", "Exception parsing maintainAspectRatio");
                        }
                    }

                    if (!mediaNode.getAttribute("codec").equals("")) {
                        try {
                            // The codec attribute is parsed as an integer. Non-numeric text is
                            // logged and left unset.
                            mediaFile.setCodec(Integer.parseInt(mediaNode.getAttribute("codec")));
                        } catch (Exception e) {
                            Logger.d("TutoAds", "Exception parsing codec");
                        }
                    }

                    // The file URL is the element's trimmed text content.
                    mediaFile.setLinkToFile(mediaNode.getTextContent().trim());

                    _model.media_files.add(mediaFile);
                }
            }
        }
    }

    /**
     * For every InLine element, the package size is first reset to 100 * 1024 = 102400 and then
     * replaced by the "size" attribute when it parses as a long. An unparseable size such as "big"
     * keeps 102400. Since the loop covers every InLine, the last one decides the size. The link
     * comes from the first SpeedTest descendant, untrimmed, and a later InLine with a SpeedTest
     * overwrites it. With no InLine at all, neither field is touched.
     */
    private static void setSpeedTestLink(Document _data, VASTModel _model) {
        NodeList nodes = _data.getElementsByTagName("InLine");

        for (int s = 0; s < nodes.getLength(); s++) {
            Node node = nodes.item(s);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;

                _model.speed_test_package_size = 100 * 1024;
                if (!element.getAttribute("size").equals("")) {
                    try {
                        _model.speed_test_package_size = Long.parseLong(element
                                .getAttribute("size"));
                    } catch (Exception e) {
                        Logger.d("TutoAds", "Exception parsing speed package size");
                    }
                }

                NodeList matches = element.getElementsByTagName("SpeedTest");
                if (matches.item(0) != null) {
                    Element match = (Element) matches.item(0);
                    _model.speed_test_link = match.getTextContent();
                }
            }
        }
    }

    /**
     * Appends one TrackingEvent per Tracking element at any depth under each TrackingEvents
     * element. These come after all the custom links already in the list. A Tracking element with
     * no "event" attribute is still added, just without an event name. The link is the trimmed
     * text.
     */
    private static void setTrackingEvents(Document _data, VASTModel _model) {
        NodeList nodes = _data.getElementsByTagName("TrackingEvents");

        for (int s = 0; s < nodes.getLength(); s++) {
            Node node = nodes.item(s);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;

                // The descendant list is re-queried on each iteration, just as in setMediaFiles.
                for (int i = 0; i < element.getElementsByTagName("Tracking").getLength(); i++) {
                    TrackingEvent event;
                    Element tracking_node = (Element) element.getElementsByTagName("Tracking").item(i);

                    event = new TrackingEvent();

                    if (!tracking_node.getAttribute("event").equals("")) {
                        event.setEvent(tracking_node.getAttribute("event"));
                    }

                    event.setTrackingLink(tracking_node.getTextContent().trim());

                    _model.tracking_events.add(event);
                }
            }
        }
    }

}
