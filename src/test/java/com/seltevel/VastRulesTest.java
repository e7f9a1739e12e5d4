/*
 * Checks how VASTParser turns VAST XML into a VASTModel and how AdModel picks media from that
 * model, under Robolectric so that Android classes such as DisplayMetrics can be built. Each test
 * writes its XML through parse, which wraps a bare fragment in VAST, Ad and InLine elements, and
 * through media, which writes one MediaFile element. It then asserts on the model's fill state,
 * speed-test size, media attributes, tracker links or chosen media. The tests share no state and
 * need no order.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.seltevel.ads.models.AdModel;
import com.seltevel.ads.models.TrackerModel;
import com.seltevel.ads.models.vast.MediaFile;
import com.seltevel.ads.models.vast.VASTModel;
import com.seltevel.ads.models.vast.VASTParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/* The VAST parsing and media choice that every load rests on */
@RunWith(RobolectricTestRunner.class)
public class VastRulesTest {

    /**
     * Input that already starts with "<VAST" is parsed as given, so a test can set attributes on
     * InLine or leave out Ad entirely; anything else is taken as InLine content.
     */
    private static VASTModel parse(String _inline) throws Exception {
        String vast = _inline.startsWith("<VAST") ? _inline : "<VAST><Ad><InLine>" + _inline + "</InLine></Ad></VAST>";
        return VASTParser.Parse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(vast.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Every attribute is written as text, so a test can pass size classes such as "small" or
     * "large", which the media choice compares with the speed argument.
     */
    private static String media(int _id, String _type, String _size, String _width, String _height) {
        return "<MediaFile id=\"" + _id + "\" type=\"" + _type + "\" size=\"" + _size + "\" width=\"" + _width + "\" height=\"" + _height + "\"></MediaFile>";
    }

    @Test
    public void anErrorElementMeansNoFill() throws Exception {
        // A document holding only an error element reports no fill, while an InLine with a
        // campaign id reports a fill.
        assertFalse(parse("<VAST><error/></VAST>").adFilled());
        assertTrue(parse("<AdCampaignId>7</AdCampaignId>").adFilled());
    }

    @Test
    public void theSpeedTestSizeIsTheInLineSizeElseItsDefault() throws Exception {
        assertEquals(2048, parse("<VAST><Ad><InLine size=\"2048\"><AdCampaignId>7</AdCampaignId></InLine></Ad></VAST>").getSpeedTestSize());
        // With no size attribute on InLine, the size falls back to 100 * 1024, which is 102400
        // bytes.
        assertEquals(100 * 1024, parse("<AdCampaignId>7</AdCampaignId>").getSpeedTestSize());
    }

    @Test
    public void mediaAttributesThatFailToParseAreSkipped() throws Exception {
        MediaFile media = parse("<MediaFiles><MediaFile type=\"video/mp4\" width=\"wide\" height=\"480\" duration=\"long\">"
                + " http://media/v.mp4 </MediaFile></MediaFiles>").getMediaFiles().get(0);

        // "wide" and "long" are not numbers, so width and duration stay 0, the valid height 480 is
        // kept and the spaces around the link are trimmed.
        assertEquals(0, media.getWidth());
        assertEquals(480, media.getHeight());
        assertEquals(0, media.getDuration());
        assertTrue(media.isVideo());
        assertEquals("http://media/v.mp4", media.getLinkToFile());
    }

    @Test
    public void customTrackingLinksGoToTheirV1OrV2Events() throws Exception {
        TrackerModel tracker = parse("<CustomTrackingEvents><ImpressionEvents><a>i1</a></ImpressionEvents><ClickEvents><a>c1</a></ClickEvents></CustomTrackingEvents>"
                + "<CustomTrackingEventsInterstitial><ImpressionEvents><a>ii</a></ImpressionEvents></CustomTrackingEventsInterstitial>"
                + "<CustomTrackingEventsVideoV2><ClickEvents><a>cv2</a></ClickEvents></CustomTrackingEventsVideoV2>").getEventTracker();

        assertEquals("[i1]", tracker.getEventLinks(TrackerModel.CUSTOM_LINK_IMPRESSION).toString());
        assertEquals("[c1]", tracker.getEventLinks(TrackerModel.CUSTOM_LINK_CLICK).toString());
        assertEquals("[ii]", tracker.getEventLinks(TrackerModel.CUSTOM_LINK_IMPRESSION_INTERSTITIAL_VIDEO).toString());
        assertEquals("[cv2]", tracker.getEventLinks(TrackerModel.CUSTOM_LINK_CLICK_VIDEO_V2).toString());
        // No CustomTrackingEventsV2 block is given, so its click list comes back empty, not null.
        assertEquals("[]", tracker.getEventLinks(TrackerModel.CUSTOM_LINK_CLICK_V2).toString());
    }

    @Test
    public void mediaAreChosenBySpeedWithAFallBackAndByAspectRatio() throws Exception {
        VASTModel model = parse("<MediaFiles>" + media(1, "image/png", "small", "480", "320") + media(2, "image/png", "small", "320", "480")
                + media(3, "image/png", "large", "320", "480") + media(4, "video/mp4", "small", "320", "480") + "</MediaFiles>");
        AdModel ad = new AdModel(RuntimeEnvironment.getApplication(), 1, model, "small");
        DisplayMetrics portrait = new DisplayMetrics();
        portrait.widthPixels = 320;
        portrait.heightPixels = 470;

        // The portrait screen is 320x470; media 2 and 3 are both 320x480 images, and the speed
        // argument picks 2 for "small" and 3 for "large", while media 1 at 480x320 loses on aspect
        // ratio.
        assertEquals(2, ad.getImageMedia(model.getMediaFiles(), portrait, "small").getId());
        assertEquals(3, ad.getImageMedia(model.getMediaFiles(), portrait, "large").getId());
        DisplayMetrics landscape = new DisplayMetrics();
        landscape.widthPixels = 470;
        landscape.heightPixels = 320;
        // The landscape screen is 470x320, which turns the choice to media 1, the only image wider
        // than it is tall.
        assertEquals(1, ad.getImageMedia(model.getMediaFiles(), landscape, "small").getId());
        // Media 4 is the only video, so it is chosen for "large" even though its size is "small".
        assertEquals(4, ad.getVideoMedia(model.getMediaFiles(), portrait, "large").getId());
    }

    @Test
    public void aVideoAdWithoutAVideoMediaHasNoVideoLink() throws Exception {
        VASTModel model = parse("<MediaFiles>" + media(1, "image/png", "small", "320", "480") + "</MediaFiles>");

        // The only media is an image, so getVideoLink returns null.
        assertNull(new AdModel(RuntimeEnvironment.getApplication(), 2, model, "small").getVideoLink());
    }
}
