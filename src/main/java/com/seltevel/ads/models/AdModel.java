/*
 * Builds a serializable ad description from a parsed VAST model. The constructor reads the
 * click-through links and the tracker from the model, then picks an image media entry, and for the
 * two video ad types also a video entry. Each pick filters by kind and size label, falls back to
 * the other label when nothing matches, and then takes the entry closest to the screen's aspect
 * ratio. The chosen files are downloaded into the external cache directory, and their paths are
 * kept. Construction does network and disk I/O on the calling thread and returns only after each
 * download finishes or fails.
 */
package com.seltevel.ads.models;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.vast.MediaFile;
import com.seltevel.ads.models.vast.VASTModel;
import com.seltevel.unity.UnityBridge;
import com.seltevel.utils.Data;
import com.seltevel.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AdModel implements Serializable {
    /**
     * Alphabet for randomString: 10 digits plus 26 upper-case and 26 lower-case letters, 62
     * characters in all.
     */
    private static final String CHAR_SEQUENCE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Read once from vast_model in the constructor; these fields are not refreshed later.
     */
    private String click_through, click_through_video, click_through_video_interstitial;
    private String click_through_alternative, click_through_alternative_video, click_through_alternative_video_interstitial;
    /**
     * Size label that media selection prefers first; any value other than "large" takes the
     * "small" branch of the selection switches.
     */
    private String connection_speed;
    private TrackerModel tracker;
    private int ad_type;
    private VASTModel vast_model;
    /**
     * Chosen media entries; media_file_video stays null for non-video ad types or when no video
     * entry exists under either label.
     */
    private MediaFile media_file_image, media_file_video;
    /**
     * Absolute paths returned by cacheFile, or null when no entry was chosen or the download or
     * write failed.
     */
    private String file_dir_image, file_dir_playable, file_dir_video;

    /**
     * Set only by setCustomTrackerV2State in the constructor; it is true when any of the six V2
     * custom link lists is non-empty at that moment.
     */
    private Boolean is_custom_tracker_v2_enabled = false;
    /**
     * Copied from the chosen video entry; all three stay 0 when no video entry was chosen.
     */
    private int video_height, video_width, video_duration;

    public AdModel(Context _context, int _ad_type, VASTModel _vast_model, String _connection_speed) {
        this.vast_model = _vast_model;
        this.ad_type = _ad_type;
        this.connection_speed = _connection_speed;
        this.click_through = _vast_model.getClickThroughLink();
        this.click_through_video = this.vast_model.getClickThroughVideoLink();
        this.click_through_video_interstitial = this.vast_model.getClickThroughVideoInterstitialLink();
        this.click_through_alternative = this.vast_model.getClickThroughAlternativeLink();
        this.click_through_alternative_video = this.vast_model.getClickThroughAlternativeVideoLink();
        this.click_through_alternative_video_interstitial = this.vast_model.getClickThroughAlternativeVideoInterstitialLink();
        this.tracker = this.vast_model.getEventTracker();
        // Must run after vast_model and tracker are assigned, because the V2 link getters it calls
        // dereference both.
        setCustomTrackerV2State();
        // An image is chosen and cached for every ad type, video ones included, so video ads also
        // carry a static image path.
        this.media_file_image = getImageMedia(vast_model.getMediaFiles(), _context.getResources().getDisplayMetrics(), connection_speed);
        this.file_dir_image = cacheFile(_context, media_file_image, "StaticAssets");
        if (this.ad_type == AdLoader.AD_TYPE_VIDEO || this.ad_type == AdLoader.AD_TYPE_VIDEO_INTERSTITIAL) {
            this.media_file_video = getVideoMedia(vast_model.getMediaFiles(), _context.getResources().getDisplayMetrics(), connection_speed);
            // Guard so the dimensions stay 0 instead of throwing when no video entry matched;
            // cacheFile below also returns null for a null entry.
            if (media_file_video != null) {
                video_height = media_file_video.getHeight();
                video_width = media_file_video.getWidth();
                video_duration = media_file_video.getDuration();
            }
            this.file_dir_video = cacheFile(_context, media_file_video, "VideoAssets");
        }
    }

    /**
     * Fills named bracket placeholders with URL-encoded campaign, creative and app values. For
     * example, with campaign_id 42, "/i?c=[campaignID]&u=[x] y" becomes "/i?c=42&u=%5Bx%5D+y". Any
     * exception stops the loop, and the links built so far are returned.
     */
    private ArrayList<String> addParamsToCustomTrackingLinks(ArrayList<String> _event_links) {
        ArrayList<String> new_links = new ArrayList<>();
        try {
            for (int i = 0; i < _event_links.size(); i++) {
                String link_temp = _event_links.get(i);
                link_temp = link_temp.replace("[platform]", encodeURL(Data.getPlatformName()));
                link_temp = link_temp.replace("[campaignName]", encodeURL(this.vast_model.ad_title));
                link_temp = link_temp.replace("[campaignID]", encodeURL(Integer.toString(this.vast_model.campaign_id)));
                link_temp = link_temp.replace("[creativeName]", encodeURL(this.vast_model.creative_title));
                link_temp = link_temp.replace("[creativeID]", encodeURL(Integer.toString(this.vast_model.creative_id)));
                link_temp = link_temp.replace("[publisherSiteName]", encodeURL(Data.getApplicationName(UnityBridge.getContext())));
                link_temp = link_temp.replace("[publisherSiteID]", encodeURL(Data.getBundleID(UnityBridge.getContext())));
                // Runs after the named replacements, so only unrecognised placeholders are left to
                // percent-encode; encoded values contain no raw brackets to be hit again.
                link_temp = link_temp.replace("[", encodeURL("["));
                link_temp = link_temp.replace("]", encodeURL("]"));
                link_temp = link_temp.replace(" ", encodeURL(" "));
                new_links.add(link_temp);
            }
        } catch (Exception e) {
        }
        return new_links;
    }

    /**
     * Appends a query string with fixed short keys to each link. For example, "/c" becomes
     * "/c?p=…&psid=…&psn=…&pcrn=…&pcid=7&pcn=…&pcrid=…&pshid=…", with pshid taken from getReferrer
     * for the given ad type. Output order matches input order.
     */
    private ArrayList<String> addParamsToCustomTrackingLinksV2(ArrayList<String> _event_links, int _ad_type) {
        ArrayList<String> new_links = new ArrayList<>();
        try {
            for (int i = 0; i < _event_links.size(); i++) {
                String link_temp = _event_links.get(i) + "?";
                link_temp += "p=" + encodeURL(Data.getPlatformName());
                link_temp += "&psid=" + encodeURL(Data.getBundleID(UnityBridge.getContext()));
                link_temp += "&psn=" + encodeURL(Data.getApplicationName(UnityBridge.getContext()));
                link_temp += "&pcrn=" + encodeURL(this.vast_model.ad_title);
                link_temp += "&pcid=" + encodeURL(Integer.toString(this.vast_model.campaign_id));
                link_temp += "&pcn=" + encodeURL(this.vast_model.creative_title);
                link_temp += "&pcrid=" + encodeURL(Integer.toString(this.vast_model.creative_id));
                link_temp += "&pshid=" + encodeURL(getReferrer(_ad_type));
                new_links.add(link_temp);
            }
        } catch (Exception e) {
        }
        return new_links;
    }

    /**
     * FileUtils.writeByteArrayToFile creates missing parent directories and overwrites any
     * existing file; an IOException propagates to cacheFile, which logs it.
     */
    private String createFile(String _path, byte[] _data) throws IOException {
        final File file = new File(_path);
        FileUtils.writeByteArrayToFile(file, _data);
        file.createNewFile();
        Logger.d("TutoAds", "File cached: " + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /**
     * Uses form encoding, so a space becomes "+". On any exception, including a null input, it
     * returns "", so a missing title becomes an empty parameter.
     */
    private String encodeURL(String _link) {
        try {
            return URLEncoder.encode(_link, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Keeps entries that are images and whose size label equals _speed exactly. Each entry needs a
     * non-null getSize(), or equals throws. The playable and video variants below follow the same
     * rule.
     */
    private ArrayList<MediaFile> getImageMediaList(ArrayList<MediaFile> _media_files, String _speed) {
        ArrayList<MediaFile> media_files_filtered = new ArrayList<>();
        for (int i = 0; i < _media_files.size(); i++) {
            if (_media_files.get(i).isImage() && _media_files.get(i).getSize().equals(_speed))
                media_files_filtered.add(_media_files.get(i));
        }
        return media_files_filtered;
    }

    private ArrayList<MediaFile> getPlayableMediaList(ArrayList<MediaFile> _media_files, String _speed) {
        ArrayList<MediaFile> media_files_filtered = new ArrayList<>();
        for (int i = 0; i < _media_files.size(); i++) {
            if (_media_files.get(i).isPlayable() && _media_files.get(i).getSize().equals(_speed))
                media_files_filtered.add(_media_files.get(i));
        }
        return media_files_filtered;
    }

    /**
     * Video and interstitial-video types read their own referrer fields; every other type,
     * including AD_TYPE_DEFAULT, falls back to vast_model.referrer.
     */
    private String getReferrer(int _ad_type) {
        if (_ad_type == AdLoader.AD_TYPE_VIDEO) return this.vast_model.referrer_video;
        if (_ad_type == AdLoader.AD_TYPE_VIDEO_INTERSTITIAL) return this.vast_model.referrer_video_interstitial;
        return this.vast_model.referrer;
    }

    private ArrayList<MediaFile> getVideoMediaList(ArrayList<MediaFile> _media_files, String _speed) {
        ArrayList<MediaFile> media_files_filtered = new ArrayList<>();
        for (int i = 0; i < _media_files.size(); i++) {
            if (_media_files.get(i).isVideo() && _media_files.get(i).getSize().equals(_speed))
                media_files_filtered.add(_media_files.get(i));
        }
        return media_files_filtered;
    }

    /**
     * Math.random() lies in [0,1), so multiplying by 62 and truncating gives an index from 0 to
     * 61. Names from here make cache files distinct in practice but are not checked for
     * collisions.
     */
    private String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(CHAR_SEQUENCE.charAt((int) (Math.random() * CHAR_SEQUENCE.length())));
        }
        return sb.toString();
    }

    // Picks the media file whose aspect ratio is closest to the screen's; null if there is none
    private MediaFile selectMediaFile(ArrayList<MediaFile> _media_files, DisplayMetrics _metrics) {
        int w = _metrics.widthPixels;
        int h = _metrics.heightPixels;

        // Height over width: a 1080x1920 portrait screen gives 1.78.
        float screen_ratio = (float) h / w;
        // This initial 10 matters only for an empty list; otherwise it is replaced by entry 0's
        // difference before the loop.
        float ratio_difference = 10;
        int best_index = 0;
        if (_media_files.size() > 0)
            ratio_difference = Math.abs(screen_ratio - ((float) _media_files.get(0).getHeight() / _media_files.get(0).getWidth()));

        // Strict less-than keeps the earliest entry on ties. Example: with a screen ratio of 1.78,
        // entries at 1.50, 1.78 and 1.33 differ by 0.28, 0 and 0.45, so index 1 wins.
        for (int i = 0; i < _media_files.size(); i++) {
            final float ratio = Math.abs(screen_ratio - ((float) _media_files.get(i).getHeight() / _media_files.get(i).getWidth()));
            if (ratio < ratio_difference) {
                ratio_difference = ratio;
                best_index = i;
            }
        }
        return _media_files.size() > 0 ? _media_files.get(best_index) : null;
    }

    /**
     * Builds all six V2 lists just to test their sizes; || stops at the first non-empty one. A V2
     * list is non-empty whenever the tracker holds at least one link under that event name.
     */
    private void setCustomTrackerV2State() {
        if (getCustomImpressionEventLinksV2().size() > 0 || getCustomClickEventLinksV2().size() > 0 || getCustomImpressionEventLinksInterstitialVideoV2().size() > 0 || getCustomClickEventLinksInterstitialVideoV2().size() > 0 || getCustomImpressionEventLinksVideoV2().size() > 0 || getCustomClickEventLinksVideoV2().size() > 0)
            is_custom_tracker_v2_enabled = true;
        else
            is_custom_tracker_v2_enabled = false;
    }

    public int adType() {
        return this.ad_type;
    }

    /**
     * Downloads the entry's link and saves it as TutoAds/<_file_type>/<Kind>_<15 random
     * chars>.<extension> under the external cache directory. Returns the absolute path, or null
     * for a missing or empty link, a directory that cannot be created, a failed download or write,
     * or an entry that is none of image, video or playable.
     */
    public String cacheFile(Context _context, MediaFile _media_file, String _file_type) {
        if (_media_file == null || _media_file.getLinkToFile() == null || _media_file.getLinkToFile().equals("")) {
            return null;
        }
        final File file = new File(_context.getExternalCacheDir(), "TutoAds/" + _file_type);
        // mkdirs also creates intermediate directories; when it returns false, nothing is
        // downloaded.
        if (!file.exists()) {
            //Creating directories
            if (!file.mkdirs()) {
                return null;
            }
        }
        try {
            final URL url = new URL(_media_file.getLinkToFile());
            Logger.d("TutoAds", _media_file.getLinkToFile());
            final URLConnection connection = url.openConnection();
            // Only the read timeout is set here; the connect timeout keeps the URLConnection
            // default.
            connection.setReadTimeout(AdLoader.getConnectionTimeout());
            final byte[] data;
            // The whole body is buffered in memory before writing, so a large file can raise the
            // OutOfMemoryError caught below.
            try (final InputStream is = connection.getInputStream()) {
                data = IOUtils.toByteArray(is);
            }
            // Image is tested first, then video, then playable; an entry flagged as more than one
            // kind gets the first matching prefix.
            if (_media_file.isImage())
                return createFile(file + File.separator + "Image_" + randomString(15) + "." + _media_file.getExtension(), data);
            else if (_media_file.isVideo())
                return createFile(file + File.separator + "Video_" + randomString(15) + "." + _media_file.getExtension(), data);
            else if (_media_file.isPlayable())
                return createFile(file + File.separator + "Playable_" + randomString(15) + "." + _media_file.getExtension(), data);
        } catch (OutOfMemoryError e) {
            // Each failure is only logged, and control falls through to return null, so callers
            // receive a null path instead of an exception.
            Logger.d("TutoAds", Log.getStackTraceString(e));
        } catch (NumberFormatException e) {
            Logger.d("TutoAds", Log.getStackTraceString(e));
        } catch (IOException e) {
            Logger.d("TutoAds", Log.getStackTraceString(e));
        } catch (Exception e) {
            Logger.d("TutoAds", Log.getStackTraceString(e));
        }
        return null;
    }

    public String getClickThroughAlternativeLink() {
        return this.click_through_alternative;
    }
    public String getClickThroughAlternativeVideoInterstitialLink() {
        return this.click_through_alternative_video_interstitial;
    }
    public String getClickThroughAlternativeVideoLink() {
        return this.click_through_alternative_video;
    }

    public String getClickThroughLink() {
        return this.click_through;
    }
    public String getClickThroughVideoInterstitialLink() {
        return this.click_through_video_interstitial;
    }

    public String getClickThroughVideoLink() {
        return this.click_through_video;
    }

    /**
     * Every call queries the tracker again and rebuilds the list, so links added to the tracker
     * after construction appear here. The other non-V2 getters work the same way.
     */
    public ArrayList<String> getCustomClickEventLinks() {
        return addParamsToCustomTrackingLinks(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_CLICK));
    }

    public ArrayList<String> getCustomClickEventLinksInterstitialVideo() {
        return addParamsToCustomTrackingLinks(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_CLICK_INTERSTITIAL_VIDEO));
    }

    /**
     * The V2 getters pass a fixed ad type, which decides the referrer placed in pshid by
     * getReferrer.
     */
    public ArrayList<String> getCustomClickEventLinksInterstitialVideoV2() {
        return addParamsToCustomTrackingLinksV2(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_CLICK_INTERSTITIAL_VIDEO_V2), AdLoader.AD_TYPE_VIDEO_INTERSTITIAL);
    }

    public ArrayList<String> getCustomClickEventLinksV2() {
        return addParamsToCustomTrackingLinksV2(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_CLICK_V2), AdLoader.AD_TYPE_DEFAULT);
    }

    public ArrayList<String> getCustomClickEventLinksVideo() {
        return addParamsToCustomTrackingLinks(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_CLICK_VIDEO));
    }

    public ArrayList<String> getCustomClickEventLinksVideoV2() {
        return addParamsToCustomTrackingLinksV2(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_CLICK_VIDEO_V2), AdLoader.AD_TYPE_VIDEO);
    }

    public ArrayList<String> getCustomImpressionEventLinks() {
        return addParamsToCustomTrackingLinks(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_IMPRESSION));
    }

    public ArrayList<String> getCustomImpressionEventLinksInterstitialVideo() {
        return addParamsToCustomTrackingLinks(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_IMPRESSION_INTERSTITIAL_VIDEO));
    }

    public ArrayList<String> getCustomImpressionEventLinksInterstitialVideoV2() {
        return addParamsToCustomTrackingLinksV2(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_IMPRESSION_INTERSTITIAL_VIDEO_V2), AdLoader.AD_TYPE_VIDEO_INTERSTITIAL);
    }

    public ArrayList<String> getCustomImpressionEventLinksV2() {
        return addParamsToCustomTrackingLinksV2(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_IMPRESSION_V2), AdLoader.AD_TYPE_DEFAULT);
    }

    public ArrayList<String> getCustomImpressionEventLinksVideo() {
        return addParamsToCustomTrackingLinks(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_IMPRESSION_VIDEO));
    }

    public ArrayList<String> getCustomImpressionEventLinksVideoV2() {
        return addParamsToCustomTrackingLinksV2(this.tracker.getEventLinks(TrackerModel.CUSTOM_LINK_IMPRESSION_VIDEO_V2), AdLoader.AD_TYPE_VIDEO);
    }

    public String getImageLink() {
        return this.file_dir_image;
    }

    /**
     * Looks for image entries under the preferred label first, then under the other label. For
     * example, "large" with only "small" images still returns the best small image. Returns null
     * when neither label has images. A null _speed throws from the string switch.
     */
    public MediaFile getImageMedia(ArrayList<MediaFile> _media_files, DisplayMetrics _metrics, String _speed) {
        ArrayList<MediaFile> selected_medias = new ArrayList<MediaFile>();
        switch (_speed) {
            case "small":
            default:
                selected_medias = getImageMediaList(_media_files, "small");
                if (selected_medias.size() == 0) selected_medias = getImageMediaList(_media_files, "large");
                break;
            case "large":
                selected_medias = getImageMediaList(_media_files, "large");
                if (selected_medias.size() == 0) selected_medias = getImageMediaList(_media_files, "small");
                break;
        }
        return selectMediaFile(selected_medias, _metrics);
    }

    public String getPlayableLink() {
        return this.file_dir_playable;
    }

    /**
     * Same label preference and aspect-ratio match as getImageMedia, limited to playable entries.
     */
    public MediaFile getPlayableMedia(ArrayList<MediaFile> _media_files, DisplayMetrics _metrics, String _speed_link, long _package_size, String _speed) {
        ArrayList<MediaFile> selected_medias = new ArrayList<MediaFile>();
        switch (_speed) {
            case "small":
            default:
                selected_medias = getPlayableMediaList(_media_files, "small");
                if (selected_medias.size() == 0) selected_medias = getPlayableMediaList(_media_files, "large");
                break;
            case "large":
                selected_medias = getPlayableMediaList(_media_files, "large");
                if (selected_medias.size() == 0) selected_medias = getPlayableMediaList(_media_files, "small");
                break;
        }
        return selectMediaFile(selected_medias, _metrics);
    }

    public TrackerModel getTracker() {
        return this.tracker;
    }

    public VASTModel getVastModel() {
        return vast_model;
    }

    public int getVideoDuration() {
        return video_duration;
    }

    public int getVideoHeight() {
        return video_height;
    }

    public String getVideoLink() {
        return this.file_dir_video;
    }

    /**
     * Same label preference and aspect-ratio match as getImageMedia, limited to video entries; the
     * constructor copies the result's dimensions and duration.
     */
    public MediaFile getVideoMedia(ArrayList<MediaFile> _media_files, DisplayMetrics _metrics, String _speed) {
        ArrayList<MediaFile> selected_medias = new ArrayList<MediaFile>();
        switch (_speed) {
            case "small":
            default:
                selected_medias = getVideoMediaList(_media_files, "small");
                if (selected_medias.size() == 0)
                    selected_medias = getVideoMediaList(_media_files, "large");
                break;
            case "large":
                selected_medias = getVideoMediaList(_media_files, "large");
                if (selected_medias.size() == 0)
                    selected_medias = getVideoMediaList(_media_files, "small");
                break;
        }
        return selectMediaFile(selected_medias, _metrics);
    }

    public int getVideoWidth() {
        return video_width;
    }

    /**
     * Reports the state computed in the constructor; it is not recomputed if tracker events change
     * afterwards.
     */
    public Boolean isCustomTrackerV2Enabled() {
        return is_custom_tracker_v2_enabled;
    }
}
