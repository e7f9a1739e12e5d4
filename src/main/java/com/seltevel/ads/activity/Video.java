/*
 * Shows a full-screen rewarded video ad with ExoPlayer and falls back to a timed image
 * interstitial when hardware codecs are unavailable or playback stalls, ending on an end screen
 * with an install button. onCreate reads links and tracking events from ad_model, builds the
 * player if codecs are supported, then setLayout inflates one of several layouts chosen from
 * completed, supports_hardware_codecs, device type and orientation. Progress is driven by two
 * main-looper Runnables that repost themselves on handler and share elapsed_time,
 * ad_last_update_timestamp, paused and current_kill_count with the lifecycle callbacks. Setting
 * completed stops the video loop, switches setLayout to the end screen and unlocks back and close,
 * while closeAd reports the close once and deletes the cached media files.
 */
package com.seltevel.ads.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.seltevel.R;
import com.seltevel.ads.TutoAds;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.TrackerModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.utils.Data;
import com.seltevel.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout changes go through setLayout, which throws away every view and re-inflates, so all view
 * fields are reassigned on each rebuild and any visible state (pop-up, hidden footer) must be
 * re-applied from the boolean fields afterwards.
 */
public class Video extends AdActivityBase {

    /**
     * KILL_COUNTER counts one-second ticks spent paused while in the foreground, so about 150 s
     * before giving up; DEFAULT_INTERSTITIAL_TIME is the interstitial countdown in milliseconds.
     */
    private static final int KILL_COUNTER = 150, DEFAULT_INTERSTITIAL_TIME = 15000;

    /**
     * Milliseconds of wall-clock time counted while neither paused nor showing the pop-up;
     * compared against the player position to detect stalled rendering.
     */
    private double elapsed_time;

    private Handler handler;

    private RelativeLayout root_layout;
    private ProgressBar progress_bar;
    ImageView btn_close, btn_close_bg;

    private SimpleExoPlayer player;
    private PlayerView player_view;

    private ImageView btn_install, footer_bar, loader;
    private ImageView pop_up_bg, pop_up, pop_up_btn_close, pop_up_btn_continue;
    private ImageView btn_close_wob;

    private TextView progress_text;

    private Bitmap ad_image;

    /**
     * Boxed flags; paused is written only by onPause and onResume, footer_visible and completed
     * are first set in onCreate.
     */
    private Boolean paused, footer_visible, completed;
    private boolean supports_hardware_codecs, loader_deinitialized, closed = false, is_pop_up_visible = false, is_video_closeable;

    private String link_to_video, link_to_image;

    private long paused_position, ad_last_update_timestamp;
    private int duration, current_kill_count, video_width, video_height;

    private float paused_volume;

    /**
     * Video progress loop, first posted when the player reports STATE_READY and reposted every 100
     * ms until completed becomes true.
     */
    Runnable update_video_ad_progress = new Runnable() {

        public void run() {

            // Once the player has been dropped for the interstitial fallback this loop ends for
            // good and the interstitial loop takes over.
            if (!supports_hardware_codecs) {

                return;

            }

            if (player != null) {

                // Hides the loading image as soon as playback has moved past position zero.
                deinitializeLoader();

                // While paused the loop keeps polling once per second, refreshing the timestamp so
                // the paused gap is never added to elapsed_time.
                if (paused) {

                    ad_last_update_timestamp = System.currentTimeMillis();

                    if (Data.inForeground(getApplicationContext())) {

                        // Only foreground ticks count: if the activity is visible yet still
                        // reported paused for 150 consecutive seconds, the ad reports an error and
                        // finishes; onPause and onResume reset the count.
                        if (current_kill_count >= KILL_COUNTER) {

                            EventDispatcher.videoError("Failed to resume");

                            finish();

                            return;

                        }

                        current_kill_count = current_kill_count + 1;

                    }

                    handler.postDelayed(this, 1000);

                    return;

                }

                if (!paused && !is_pop_up_visible) {

                    // Adds the time since the previous tick, normally about 100 ms, unless the
                    // pop-up has frozen playback.
                    elapsed_time = elapsed_time + (System.currentTimeMillis() - ad_last_update_timestamp);

                }

                ad_last_update_timestamp = System.currentTimeMillis();

                // Before the first frame the content position is still 0, so buffering time is
                // discarded instead of counting toward the render check.
                if (player.getContentPosition() == 0) {

                    elapsed_time = 0;

                }

                // On a stall the player is released, the fallback flag flips and setLayout
                // rebuilds into the no-codecs interstitial; returning here stops this loop.
                if (videoHasRenderIssue(elapsed_time, player.getContentPosition())) {

                    elapsed_time = 0;

                    player.release();

                    supports_hardware_codecs = false;

                    setLayout();

                    return;

                }

                if (elapsed_time > 0) {

                    // Scales progress to thousandths: position 7500 ms of a 30000 ms video gives
                    // 0.25 * 1000 = 250.
                    double progress = (int) (((double) player.getCurrentPosition() / player.getDuration()) * 1000);

                    if (progress_bar != null && progress_text != null) {

                        progress_bar.setProgress((int) progress);

                        progress_text.setText(timeLeft());

                    }

                }

                // completed is set by the end screen, the close button and finish, which is what
                // terminates this loop.
                if (!completed) {

                    handler.postDelayed(this, 100);

                }

            }

        }

    };

    /**
     * Interstitial countdown loop used in the no-codecs layout, ticking once per second until
     * DEFAULT_INTERSTITIAL_TIME has elapsed.
     */
    Runnable update_interstitial_ad_progress = new Runnable() {

        public void run() {

            // Same paused handling as the video loop: refresh the timestamp, count foreground
            // ticks toward KILL_COUNTER and retry in one second.
            if (paused) {

                ad_last_update_timestamp = System.currentTimeMillis();

                if (Data.inForeground(getApplicationContext())) {

                    if (current_kill_count >= KILL_COUNTER) {

                        EventDispatcher.videoError("Failed to resume");

                        finish();

                        return;

                    }

                    current_kill_count = current_kill_count + 1;

                }

                handler.postDelayed(this, 1000);

                return;

            }

            elapsed_time = elapsed_time + (System.currentTimeMillis() - ad_last_update_timestamp);

            ad_last_update_timestamp = System.currentTimeMillis();

            // Fraction of the 15 s countdown elapsed, e.g. 7500 ms gives 0.5 and a bar value of
            // 500.
            double progress = (elapsed_time / DEFAULT_INTERSTITIAL_TIME);

            progress_bar.setProgress((int) (progress * 1000));

            // Adding 1000 before dividing rounds the remaining seconds up: at 7500 ms elapsed,
            // (15000 - 7500 + 1000) / 1000 = 8.5 truncates to 8.
            progress_text.setText("" + (int) ((DEFAULT_INTERSTITIAL_TIME - elapsed_time + 1000) / 1000));

            // Reaching 1.0 reveals the close button and stops reposting; otherwise the loop
            // continues.
            if (progress >= 1) {

                showCloseButton();

            } else {

                handler.postDelayed(this, 1000);

            }

        }

    };

    /**
     * Toggles the footer bar and install button by sliding them down by the footer's own height or
     * back to zero.
     */
    private void animateFooter() {

        if (footer_bar == null && btn_install == null) {

            return;

        }

        // Uses the measured height, so it is meaningful only after layout has run.
        int size = footer_bar.getMeasuredHeight();

        if (footer_visible) {

            footer_visible = false;

            slideVerticalAnimation(footer_bar, 0, size, 250, false);

            slideVerticalAnimation(btn_install, 0, size, 250, false);

        } else {

            footer_visible = true;

            slideVerticalAnimation(footer_bar, size, 0, 250, false);

            // Only the install button's slide-in restarts its pulse when the slide ends.
            slideVerticalAnimation(btn_install, size, 0, 250, true);

        }

        // View animations move only the drawing, not the touch area, so clickability is switched
        // explicitly to stop taps on the off-screen footer.
        footer_bar.setClickable(footer_visible);

        btn_install.setClickable(footer_visible);

    }

    /**
     * Runs at most once per activity thanks to the closed flag, even though it is reached from
     * onDestroy, back press and both close buttons.
     */
    private void closeAd() {

        if (!closed) {

            closed = true;

            EventDispatcher.videoClosed();

            trackEvent(CONST_EVENT_CLOSE, AdLoader.AD_TYPE_VIDEO);

            try {

                if (player != null) {

                    player.release();

                }

            } catch (Exception e) {

            }

            // Deletes the cached image and video files on a low-priority background thread so file
            // I/O stays off the main thread.
            final Thread thread = new Thread(new Runnable() {

                public void run() {

                    File file_image = new File(link_to_image);

                    file_image.delete();

                    File file_video = new File(link_to_video);

                    file_video.delete();

                }

            });

            thread.setPriority(Thread.MIN_PRIORITY);

            thread.start();

        }

    }

    /**
     * Dismisses the pop-up: fades the background, slides the three pop-up views one screen height
     * upward, detaches their listeners and resumes playback.
     */
    private void closePopUp() {

        if (!is_pop_up_visible) {

            return;

        }

        // The background is hidden only when the fade ends; hiding it immediately would cut the
        // fade-out short.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);

        animation.setInterpolator(new DecelerateInterpolator());

        animation.setDuration(250);

        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation _animation) {

            }

            public void onAnimationRepeat(Animation _animation) {

            }

            public void onAnimationEnd(Animation _animation) {

                pop_up_bg.setVisibility(ImageView.INVISIBLE);

            }

        });

        pop_up_bg.startAnimation(animation);

        slideVerticalAnimation(pop_up, 0, -Data.getScreenHeight(this), 300, false);

        slideVerticalAnimation(pop_up_btn_close, 0, -Data.getScreenHeight(this), 300, false);

        slideVerticalAnimation(pop_up_btn_continue, 0, -Data.getScreenHeight(this), 300, false);

        pop_up.setOnClickListener(null);

        pop_up_btn_close.setOnClickListener(null);

        pop_up_btn_continue.setOnClickListener(null);

        // Resumes the video that showPopUp paused.
        player.setPlayWhenReady(true);

        pop_up_bg.setClickable(false);

        pop_up.setClickable(false);

        pop_up_btn_close.setClickable(false);

        pop_up_btn_continue.setClickable(false);

        // Clearing this flag also lets the video loop count elapsed_time again.
        is_pop_up_visible = false;

        // The install button stops visibly pulsing while the pop-up is open, so its pulse is
        // restarted here if the footer is showing.
        if (footer_visible) {

            startObjPulsate(btn_install);

        }

    }

    /**
     * Decodes the end-screen bitmap in the background while the video plays; an out-of-memory
     * failure leaves ad_image null and setEndScreen then decodes it itself.
     */
    private void decodeAdImage() {

        Thread thread = new Thread(new Runnable() {

            public void run() {

                try {

                    ad_image = BitmapFactory.decodeFile(link_to_image);

                } catch (OutOfMemoryError e) {
                }

            }

        });

        thread.setPriority(Thread.NORM_PRIORITY);

        thread.start();

    }

    /**
     * Hides the loading image once playback has started and keeps it hidden after a rebuild.
     */
    private void deinitializeLoader() {

        if (!loader_deinitialized && loader != null && player != null && player.getContentPosition() > 0) {

            loader_deinitialized = true;

            loader.setClickable(false);

            loader.setFocusable(false);

            loader.setVisibility(View.INVISIBLE);

        }

        // A rebuild inflates a fresh visible loader while loader_deinitialized stays true, so this
        // second check hides the new view without waiting for a position check.
        if (loader_deinitialized && loader.getVisibility() == View.VISIBLE) {

            loader.setClickable(false);

            loader.setFocusable(false);

            loader.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Returns 0 when the frame fits the screen, otherwise the negative sum of pixels by which it
     * overflows each axis, so a higher score means a better fit.
     */
    private int frameFitScore(Point _screen_size, Point _frame_size) {

        int score = 0;

        if (_screen_size.x < _frame_size.x) {

            score += _screen_size.x - _frame_size.x;

        }

        if (_screen_size.y < _frame_size.y) {

            score += _screen_size.y - _frame_size.y;

        }

        return score;

    }

    /**
     * Picks the scaled frame with the better fit, preferring the height-scaled frame on a tie.
     * Screen 1080x2340 with a 1920x1080 video gives 1080x607 (score 0) against 4160x2340 (score
     * -3080), so the width-scaled frame wins.
     */
    private Point frameSelector(Point _screen_size, Point _scaled_to_width, Point _scaled_to_height) {

        if (frameFitScore(_screen_size, _scaled_to_width) > frameFitScore(_screen_size, _scaled_to_height)) {

            return _scaled_to_width;

        } else {

            return _scaled_to_height;

        }

    }

    /**
     * Collects the leaf views under v by recursion; ViewGroups themselves are not included, and a
     * non-group view yields a list holding only itself.
     */
    private List<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {

            ArrayList<View> viewArrayList = new ArrayList<View>();

            viewArrayList.add(v);

            return viewArrayList;

        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup viewGroup = (ViewGroup) v;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            result.addAll(getAllChildren(child));

        }

        return result;

    }

    /**
     * Immersive sticky full screen: hides status and navigation bars, which reappear only briefly
     * on a swipe; reapplied in each onResume.
     */
    private void hideUI() {

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }

    /**
     * Finds the pop-up views and starts them all hidden and inert; the pop-up itself is shown
     * later by showPopUp.
     */
    private void initCloseableVideo() {

        btn_close_wob = findViewById(R.id.rewarded_video_default_btn_close_wo_b);
        pop_up_bg = findViewById(R.id.rewarded_video_default_pop_up_bg);
        pop_up = findViewById(R.id.rewarded_video_default_pop_up);
        pop_up_btn_close = findViewById(R.id.rewarded_video_default_pop_up_btn_close);
        pop_up_btn_continue = findViewById(R.id.rewarded_video_default_pop_up_btn_continue);

        btn_close_wob.setVisibility(View.INVISIBLE);
        pop_up_bg.setVisibility(View.INVISIBLE);
        pop_up.setVisibility(View.INVISIBLE);
        pop_up_btn_close.setVisibility(View.INVISIBLE);
        pop_up_btn_continue.setVisibility(View.INVISIBLE);

        btn_close_wob.setClickable(false);

        // For a closeable video the btn_close_wob button takes the countdown text's place and
        // opens the pop-up when tapped.
        if (is_video_closeable) {

            progress_text.setVisibility(View.INVISIBLE);
            btn_close_wob.setVisibility(View.VISIBLE);
            btn_close_wob.setClickable(true);

        }

    }

    /**
     * Builds and prepares the player without starting it; onStart sets playWhenReady to true.
     */
    private void initVideoPlayer() {

        player = new SimpleExoPlayer.Builder(this).build();

        // link_to_video is parsed as a Uri, so a local file path or a URL both go through the same
        // data source factory.
        String userAgent = Util.getUserAgent(Video.this, "PlayerInfo");
        DataSource.Factory factory = new DefaultDataSourceFactory(Video.this, userAgent);

        Uri uri = Uri.parse(link_to_video);

        MediaItem media_item = MediaItem.fromUri(uri);

        ExtractorsFactory extractor_factory = new DefaultExtractorsFactory();

        DefaultMediaSourceFactory default_media_source_factory = new DefaultMediaSourceFactory(factory, extractor_factory);

        MediaSource media_source = default_media_source_factory.createMediaSource(media_item);
        // Only errors and state changes are handled; the remaining callbacks are empty.
        player.addListener(new Player.EventListener() {

            public void onExperimentalOffloadSchedulingEnabledChanged(boolean offloadSchedulingEnabled) {

            }

            public void onIsLoadingChanged(boolean isLoading) {

            }

            public void onIsPlayingChanged(boolean isPlaying) {

            }

            public void onLoadingChanged(boolean isLoading) {

            }

            public void onMediaItemTransition(MediaItem mediaItem, int reason) {

            }

            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

            }

            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            public void onPlaybackStateChanged(int state) {

            }

            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

            }

            // Any playback error reports the failure and ends the ad.
            public void onPlayerError(ExoPlaybackException error) {

                EventDispatcher.videoError("Player error");

                finish();

            }

            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                if (playbackState == Player.STATE_ENDED) {

                    showEndScreen();

                }

                // Removing callbacks before posting keeps a single progress loop running when the
                // player returns to READY more than once, for example after the seek in onResume.
                if (playbackState == Player.STATE_READY) {

                    handler.removeCallbacks(update_video_ad_progress);
                    handler.post(update_video_ad_progress);

                }

            }

            public void onPositionDiscontinuity(int reason) {

            }

            public void onRepeatModeChanged(int repeatMode) {

            }

            public void onSeekProcessed() {

            }

            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            public void onTimelineChanged(Timeline timeline, int reason) {

            }

            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

        });

        player.setMediaSource(media_source);

        player.prepare();

        // Playback is held until onStart so nothing plays before the activity is visible.
        player.setPlayWhenReady(false);

    }

    /**
     * Logs the leaf views found by getAllChildren under v, or a note when v is null.
     */
    private void printChildrenCount(View v) {

        if (v == null) {

            Logger.d("TutoAds", "ChildrenCount View is null");

            return;

        }

        String children_count = "ChildrenCount: " + getAllChildren(v);

        Logger.d("TutoAds", children_count);

    }

    /**
     * Sizes the player view to the video aspect ratio, fitted to the real display size and
     * centred; negative stored dimensions leave the layout as it is.
     */
    private void recalculateVideoFrame(PlayerView _video_frame) {

        if (video_height < 0 || video_width < 0) {

            return;

        }

        Point screen_size = new Point();

        getWindowManager().getDefaultDisplay().getRealSize(screen_size);

        // ratio is width over height; each candidate keeps one screen edge and derives the other,
        // e.g. 1080 / 1.777 gives a height of 607.
        double ratio = (double) video_width / video_height;
        Point scaled_to_height = new Point((int) (ratio * screen_size.y), screen_size.y);
        Point scaled_to_width = new Point(screen_size.x, (int) (screen_size.x / ratio));

        Point frame_size = frameSelector(screen_size, scaled_to_width, scaled_to_height);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.width = frame_size.x;
        params.height = frame_size.y;
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        _video_frame.setLayoutParams(params);

    }

    /**
     * Fills the end screen with the ad image, using the bitmap prepared by decodeAdImage when it
     * is ready and decoding synchronously otherwise.
     */
    private void setEndScreen() {

        ImageView ad_image_ = findViewById(R.id.rewarded_video_end_screen_default_ad_image);

        btn_install = findViewById(R.id.rewarded_video_end_screen_default_btn_install);

        startObjPulsate(btn_install);

        if (ad_image != null) {

            ad_image_.setImageBitmap(ad_image);

        } else {

            Bitmap bitmap = BitmapFactory.decodeFile(link_to_image);

            ad_image_.setImageBitmap(bitmap);

        }

    }

    /**
     * Rebuilds the whole content view for the current state and is called on create, on
     * configuration change, after a detected stall and when the video ends.
     */
    private void setLayout() {

        ViewGroup parent;

        parent = getWindow().getDecorView().findViewById(android.R.id.content);

        if (parent != null) {

            // Clearing the old views first lets the newly inflated layout replace the previous one
            // completely.
            parent.removeAllViews();

        }

        try {

            // Orientation matters only for the video layouts; the no-codecs and end-screen layouts
            // depend only on device type.
            int orientation = getResources().getConfiguration().orientation;

            // is video or interstitial ?
            if (!completed) {

                // does support hardware codecs ?
                if (supports_hardware_codecs) {

                    // is tablet or phone ?
                    if (Data.isTablet(this)) {

                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                            setContentView(R.layout.activity_rewarded_video_tablet_landscape_default);

                            root_layout = findViewById(R.id.activity_rewarded_video_tablet_landscape_default);

                        } else {

                            setContentView(R.layout.activity_rewarded_video_tablet_portrait_default);

                            root_layout = findViewById(R.id.activity_rewarded_video_tablet_portrait_default);

                        }

                    } else {

                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                            setContentView(R.layout.activity_rewarded_video_phone_landscape_default);

                            root_layout = findViewById(R.id.activity_rewarded_video_phone_landscape_default);

                        } else {

                            setContentView(R.layout.activity_rewarded_video_phone_portrait_default);

                            root_layout = findViewById(R.id.activity_rewarded_video_phone_portrait_default);

                        }

                    }

                    setVideoAd();

                    // Re-creates the open pop-up after a rebuild without the slide-in animation.
                    if (is_pop_up_visible) {

                        showPopUp(false);

                    }

                    // A hidden footer is pushed far off-screen with a 1 ms slide so the new layout
                    // matches the previous state.
                    if (!footer_visible) {

                        slideVerticalAnimation(footer_bar, 0, 99999, 1, false);

                        slideVerticalAnimation(btn_install, 0, 99999, 1, false);

                        footer_bar.setClickable(false);

                        btn_install.setClickable(false);

                    }

                } else {

                    // No-codecs path: an image with a countdown instead of the player.
                    if (Data.isTablet(this)) {

                        setContentView(R.layout.activity_rewarded_video_tablet_no_codecs_default);

                        root_layout = findViewById(R.id.activity_rewarded_video_tablet_no_codecs_default);

                    } else {

                        setContentView(R.layout.activity_rewarded_video_phone_no_codecs_default);

                        root_layout = findViewById(R.id.activity_rewarded_video_phone_no_codecs_default);

                    }

                    setRewardedInterstitial();

                }

            } else {

                if (Data.isTablet(this)) {

                    setContentView(R.layout.activity_rewarded_video_tablet_end_screen_default);

                    root_layout = findViewById(R.id.activity_rewarded_video_tablet_end_screen_default);

                } else {

                    setContentView(R.layout.activity_rewarded_video_phone_end_screen_default);

                    root_layout = findViewById(R.id.activity_rewarded_video_phone_end_screen_default);

                }

                setEndScreen();

            }

        } catch (OutOfMemoryError e) {

            // Any failure while inflating or wiring the layout reports an error and ends the ad
            // instead of leaving a blank screen.
            EventDispatcher.videoError("selectRootLayout: Out Of Memory Exception");

            finish();

        } catch (Exception e) {

            EventDispatcher.videoError(e.getMessage());

            finish();

        }

    }

    /**
     * Creates a new PlayerView on each rebuild, attaches the existing player to it and inserts it
     * at index 0 so it is drawn beneath the layout's overlays.
     */
    private void setPlayerLayout() {

        player_view = new PlayerView(this);

        recalculateVideoFrame(player_view);

        player_view.setUseController(false);

        player_view.setPlayer(player);

        player_view.hideController();

        root_layout.addView(player_view, 0);

    }

    /**
     * Sets up the no-codecs interstitial; if any needed view is missing it reports an error and
     * finishes instead of starting the countdown.
     */
    private void setRewardedInterstitial() {

        ImageView ad_image_ = findViewById(R.id.rewarded_video_end_screen_default_ad_image);

        btn_close = findViewById(R.id.rewarded_video_end_screen_default_btn_close);

        btn_close_bg = findViewById(R.id.rewarded_video_end_screen_default_btn_close_bg);

        progress_bar = findViewById(R.id.rewarded_video_default_progress_bar);

        progress_text = findViewById(R.id.rewarded_video_default_progress_text);

        if (btn_close == null || btn_close_bg == null || progress_bar == null || progress_text == null) {

            EventDispatcher.videoError("btn_close, btn_close_bg, progress_bar or progress_text is null");

            finish();

        } else {

            progress_bar.setProgress(0);

            btn_close.setVisibility(View.INVISIBLE);

            btn_close_bg.setVisibility(View.INVISIBLE);

            // Decoded synchronously on the main thread.
            Bitmap bitmap = BitmapFactory.decodeFile(link_to_image);

            ad_image_.setImageBitmap(bitmap);

            // Resetting the timestamp stops time spent before this point from counting toward the
            // countdown.
            ad_last_update_timestamp = System.currentTimeMillis();

            handler.post(update_interstitial_ad_progress);

        }

    }

    /**
     * Ends the countdown; setting completed lets the back key and close buttons report completion.
     */
    private void showCloseButton() {

        completed = true;

        progress_bar.setVisibility(View.INVISIBLE);

        progress_text.setVisibility(View.INVISIBLE);

        btn_close.setVisibility(View.VISIBLE);

        btn_close_bg.setVisibility(View.VISIBLE);

    }

    /**
     * Stops the install button's visible pulse, then marks completion so setLayout inflates the
     * end screen.
     */
    private void showEndScreen() {

        if (footer_visible) {

            pulseInAnimation(btn_install, 0, 100);

        }

        completed = true;

        setLayout();

    }

    /**
     * Pauses playback and shows the pop-up; the close button ends the ad while the background and
     * continue button resume. _anim_in false skips the slide, as used after a rebuild.
     */
    private void showPopUp(boolean _anim_in) {

        is_pop_up_visible = true;

        // The video loop stops counting elapsed_time while is_pop_up_visible is true, so time
        // spent in the pop-up does not trigger the stall check.
        player.setPlayWhenReady(false);

        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);

        animation.setInterpolator(new DecelerateInterpolator());

        animation.setDuration(250);

        pop_up_bg.startAnimation(animation);

        pop_up_bg.setVisibility(ImageView.VISIBLE);

        pop_up.setVisibility(ImageView.VISIBLE);

        pop_up_btn_close.setVisibility(ImageView.VISIBLE);

        pop_up_btn_continue.setVisibility(ImageView.VISIBLE);

        pop_up_bg.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                closePopUp();

            }

        });

        // Closing from the pop-up does not send the completed event, unlike the end-screen close
        // when completed is set.
        pop_up_btn_close.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                closeAd();

                finish();

            }

        });

        pop_up_btn_continue.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                closePopUp();

            }

        });

        // With the slide, the continue button's pulse starts from its slide-end listener; without
        // it, the pulse starts here right away.
        if (_anim_in) {

            slideVerticalAnimation(pop_up, -Data.getScreenHeight(this), 0, 300, false);

            slideVerticalAnimation(pop_up_btn_close, -Data.getScreenHeight(this), 0, 300, false);

            slideVerticalAnimation(pop_up_btn_continue, -Data.getScreenHeight(this), 0, 300, true);

        } else {

            startObjPulsate(pop_up_btn_continue);

        }

        pop_up_bg.setClickable(true);

        pop_up.setClickable(true);

        pop_up_btn_close.setClickable(true);

        pop_up_btn_continue.setClickable(true);

        // A zero-intensity pulse replaces the install button's running pulse, so its loop
        // continues but the button no longer changes size.
        if (footer_visible) {

            pulseInAnimation(btn_install, 0, 100);

        }

    }

    /**
     * Starts the standard pulse only for the two install buttons and the pop-up continue button;
     * any other view id does nothing.
     */
    private void startObjPulsate(View _view) {

        switch (_view.getId()) {

            case R.id.rewarded_video_default_btn_install:

                pulsateAnimation(btn_install, 0.05f, 500);

                break;

            case R.id.rewarded_video_default_pop_up_btn_continue:

                pulsateAnimation(pop_up_btn_continue, 0.05f, 500);

                break;

            case R.id.rewarded_video_end_screen_default_btn_install:

                pulsateAnimation(btn_install, 0.05f, 500);

                break;

        }

    }

    /**
     * Remaining seconds rounded up by one: duration 30000 ms at position 12400 ms leaves 17600 ms,
     * giving 17 + 1 = 18.
     */
    private String timeLeft() {

        double time_left = player.getDuration() - player.getCurrentPosition();

        return String.valueOf(((int) (time_left / 1000)) + 1);

    }

    /**
     * Flags a stall once over 5 s of unpaused time has passed and the player is below 35% of it;
     * after 10000 ms, a position under 3500 ms counts as a stall. The result is also saved so
     * later ads skip the player.
     */
    private boolean videoHasRenderIssue(double _elapsed_time, long _player_position) {

        if (!paused && !is_pop_up_visible && _elapsed_time > 5000 && (_elapsed_time * 0.35) > _player_position) {

            Data.setKeyValue(getBaseContext(), "supports_hardware_codecs", false);

            return true;

        }

        return false;

    }

    /**
     * Marking completed first stops the video loop from reposting, then the player is released
     * before the activity finishes.
     */
    @Override
    public void finish() {

        completed = true;

        try {

            if (player != null) {

                player.release();

            }

        } catch (NullPointerException e) {
        }

        super.finish();

    }

    /**
     * The back key is ignored until the ad has completed; afterwards it reports completion, closes
     * the ad and goes back.
     */
    @Override
    public void onBackPressed() {

        if (completed) {

            EventDispatcher.videoCompleted();

            closeAd();

            super.onBackPressed();

        }

    }

    /**
     * Routes taps by view id: the overlay toggles the footer, install and image open the store,
     * close buttons end the ad, and btn_close_wob opens the pop-up.
     */
    public void onClick(View _view) {

        switch (_view.getId()) {

            case R.id.rewarded_video_default_player_overlay:

                animateFooter();

                break;

            case R.id.rewarded_video_default_btn_install:
            case R.id.rewarded_video_end_screen_default_btn_install:
            case R.id.rewarded_video_end_screen_default_ad_image:

                openStore(AdLoader.AD_TYPE_VIDEO);

                break;

            case R.id.rewarded_video_end_screen_default_btn_close_bg:
            case R.id.rewarded_video_end_screen_default_btn_close:

                // Closing before the countdown ends skips the completed event but still closes the
                // ad.
                if (completed) {

                    EventDispatcher.videoCompleted();

                }

                closeAd();

                finish();

                break;

            case R.id.rewarded_video_default_btn_close_wo_b:

                showPopUp(true);

                break;

        }

    }

    /**
     * Re-inflates the layout for the new orientation while the player and the timing fields carry
     * on.
     */
    public void onConfigurationChanged(Configuration _new_configuration) {

        super.onConfigurationChanged(_new_configuration);

        setLayout();

    }

    /**
     * Fields must be loaded from ad_model before setLayout, since the layout builders read the
     * links, sizes and flags.
     */
    protected void onCreate(Bundle _saved_instance_state) {

        super.onCreate(_saved_instance_state);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The handler runs on the main looper, so both progress loops may touch views directly.
        handler = new Handler(Looper.getMainLooper());

        footer_visible = true;

        loader_deinitialized = false;

        completed = false;

        paused_volume = 1.0f;

        elapsed_time = 0;

        // Starts from the shared codec flag; a stall detected during playback switches this
        // instance to the interstitial.
        supports_hardware_codecs = Data.supports_hardware_codecs;

        link_to_video = ad_model.getVideoLink();

        link_to_image = ad_model.getImageLink();

        url_store = ad_model.getClickThroughVideoLink();

        url_web = ad_model.getClickThroughAlternativeVideoLink();

        duration = ad_model.getVideoDuration();

        event_impression = ad_model.getVastModel().getImpressionVideoLink();

        event_open = ad_model.getTracker().getEventLink(TrackerModel.AD_OPEN);

        event_close = ad_model.getTracker().getEventLink(TrackerModel.AD_CLOSE);

        event_error = ad_model.getTracker().getEventLink(TrackerModel.BASE_AD_ERROR);

        event_click = ad_model.getVastModel().getClickVideoTrackingLink();

        event_video_start = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_START);

        event_video_first_quartile = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_FIRST_QUARTILE);

        event_video_midpoint = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_MIDPOINT);

        event_video_third_quartile = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_THIRD_QUARTILE);

        event_video_completed = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_COMPLETED);

        event_video_pause = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_PAUSE);

        event_video_mute = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_MUTE);

        event_video_fullscreen = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_FULLSCREEN);

        is_video_closeable = TutoAds.is_video_closeable;

        video_height = ad_model.getVideoHeight();

        video_width = ad_model.getVideoWidth();

        referrer = ad_model.getVastModel().getReferrerVideo();

        // Without codec support no player is created, so every player call in the video path stays
        // unreached and setLayout chooses the interstitial.
        if (supports_hardware_codecs) {

            initVideoPlayer();

        }

        setLayout();

        trackEvent(CONST_EVENT_IMPRESSION, AdLoader.AD_TYPE_VIDEO);

        trackEvent(CONST_EVENT_OPEN, AdLoader.AD_TYPE_VIDEO);

    }

    protected void onDestroy() {

        closeAd();

        // Stops both progress loops so none run after the activity is gone.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();

    }

    /**
     * Records the position and volume and mutes the player; the progress loops switch to their
     * paused one-second polling.
     */
    public void onPause() {

        paused = true;

        current_kill_count = 0;

        if (supports_hardware_codecs && player != null) {

            paused_position = player.getCurrentPosition();

            paused_volume = player.getVolume();

            player.setVolume(0.0f);

        }

        super.onPause();

    }

    /**
     * Restores the saved position and volume unless the ad has completed, and keeps the video
     * paused if the pop-up was open.
     */
    public void onResume() {

        current_kill_count = 0;

        super.onResume();

        hideUI();

        paused = false;

        if (supports_hardware_codecs && player != null && !completed) {

            player.seekTo(paused_position);
            player.setVolume(paused_volume);

        }

        // onStart has just set playWhenReady to true, so an open pop-up must pause the player
        // again here.
        if (is_pop_up_visible) {

            player.setPlayWhenReady(false);

        }

    }

    /**
     * Starts or resumes playback each time the activity becomes visible.
     */
    protected void onStart() {

        super.onStart();

        if (player != null) {

            player.setPlayWhenReady(true);

        }

    }

    /**
     * Starts an endless pulse: pulseInAnimation and pulseOutAnimation start each other when they
     * end.
     */
    public void pulsateAnimation(final View _view, final float _intensity, final int _duration) {

        pulseInAnimation(_view, _intensity, _duration);

    }

    /**
     * Shrinks from 1 + _intensity back to 1 around the view centre, then hands over to
     * pulseInAnimation.
     */
    public void pulseOutAnimation(final View _view, final float _intensity, final int _duration) {

        if (_view == null) {

            return;

        }

        Animation pulse_out_animation = new ScaleAnimation(1 + _intensity, 1f, 1 + _intensity, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        pulse_out_animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation _animation) {

            }

            public void onAnimationEnd(Animation _animation) {

                pulseInAnimation(_view, _intensity, _duration);

            }

            public void onAnimationRepeat(Animation _animation) {

            }

        });

        pulse_out_animation.setDuration(_duration);

        pulse_out_animation.setFillAfter(true);

        _view.startAnimation(pulse_out_animation);

    }

    /**
     * Grows from 1 to 1 + _intensity around the view centre, keeping the end state via fill-after,
     * then hands over to pulseOutAnimation.
     */
    public void pulseInAnimation(final View _view, final float _intensity, final int _duration) {

        if (_view == null) {

            return;

        }

        Animation pulse_in_animation = new ScaleAnimation(1.0f, 1 + _intensity, 1.0f, 1 + _intensity, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        pulse_in_animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation _animation) {

            }

            public void onAnimationEnd(Animation _animation) {

                pulseOutAnimation(_view, _intensity, _duration);

            }

            public void onAnimationRepeat(Animation _animation) {

            }
        });

        pulse_in_animation.setDuration(_duration);

        pulse_in_animation.setFillAfter(true);

        _view.startAnimation(pulse_in_animation);

    }

    /**
     * Wires the video layout: adds the player view, fetches the footer, loader and progress views,
     * sets up the pop-up, then starts the image decode and the install pulse.
     */
    public void setVideoAd() {

        setPlayerLayout();

        progress_bar = findViewById(R.id.rewarded_video_default_progress_bar);

        progress_text = findViewById(R.id.rewarded_video_default_progress_text);

        footer_bar = findViewById(R.id.rewarded_video_default_footer_bar);

        btn_install = findViewById(R.id.rewarded_video_default_btn_install);

        loader = findViewById(R.id.rewarded_video_default_loader);

        initCloseableVideo();

        progress_bar.setProgress(0);

        ad_last_update_timestamp = System.currentTimeMillis();

        decodeAdImage();

        startObjPulsate(btn_install);

    }

    /**
     * Slides a view vertically by pixel offsets and keeps it at the end position; with
     * _anim_after_end the view starts pulsing when the slide ends.
     */
    public void slideVerticalAnimation(final View _view, final int _from_y, final int _to_y, final int _duration, final boolean _anim_after_end) {

        if (_view == null) {

            return;

        }

        TranslateAnimation anim = new TranslateAnimation(0, 0, _from_y, _to_y);

        anim.setDuration(_duration);

        // Fill-after keeps the drawn offset, but the view's layout position and touch area do not
        // move, which is why callers toggle clickability.
        anim.setFillAfter(true);

        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation _animation) {

            }

            public void onAnimationEnd(Animation _animation) {

                if (_anim_after_end) {

                    startObjPulsate(_view);

                }

            }

            public void onAnimationRepeat(Animation _animation) {

            }
        });

        _view.startAnimation(anim);

    }

}
