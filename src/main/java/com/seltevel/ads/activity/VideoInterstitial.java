/*
 * Shows a full-screen video ad, with a static image fallback, and decides when the user may close
 * it. onCreate reads the ad model and picks a path from Data.supports_hardware_codecs. On the
 * video path, initLayout and initPlayer build an ExoPlayer view that starts playing in onStart.
 * When the player reports READY, update_video_ad_progress begins ticking on the main-thread
 * handler and counts unpaused wall-clock time until the close button may appear; when playback
 * ends, showEndScreen swaps in an end-screen layout. Otherwise, or when playback falls far behind,
 * initRewardedInterstitial shows an image with its own countdown runnable. closeAd, finish and
 * onDestroy release the player, delete the cached files and stop the handler.
 */
package com.seltevel.ads.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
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
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.seltevel.R;
import com.seltevel.ads.TutoAds;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.TrackerModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.utils.Data;

import java.io.File;

public class VideoInterstitial extends AdActivityBase {
    /**
     * Limit on paused ticks counted while Data.inForeground reports true. The video runnable ticks
     * every 1000 ms while paused, so this allows about 150 s; the image runnable ticks every 100
     * ms, so it allows about 15 s. onPause and onResume both reset the count to 0.
     */
    final private static int KILL_COUNTER = 15 * 10;
    /**
     * Filled by decodeAdImage on a worker thread and read by showEndScreen. It stays null until
     * decoding finishes, or for good if decoding runs out of memory; showEndScreen then decodes
     * the file again itself.
     */
    private Bitmap ad_image;
    /**
     * Wall-clock time of the last tick. Each unpaused tick adds the gap since then to
     * elapsed_time. Paused ticks only refresh it, so time spent paused is never counted.
     */
    private long ad_last_update_timestamp;
    private ImageView btn_close;
    private ImageView btn_close_bg;
    private ImageView btn_close_video;
    private ImageView btn_install;
    /**
     * Set once tryShowCloseButton has revealed the video close button; that makes the reveal
     * happen only once. onCreate initialises it together with completed and loader_deinitialized.
     */
    private Boolean closeable;
    /**
     * Makes closeAd run only once and stops the video runnable from posting itself again.
     */
    private boolean closed = false;
    /**
     * Copied from Data in onCreate. It selects the video or image path and gates the player
     * handling in onPause and onResume. videoHasRenderIssue stores a key through Data.setKeyValue
     * but does not change this field.
     */
    private boolean supports_hardware_codecs;
    private Boolean completed;
    private int current_kill_count;
    private int duration;
    /**
     * Milliseconds of unpaused display time counted by the progress runnables; the close countdown
     * is measured against it.
     */
    private double elapsed_time;
    private ImageView footer_bar;
    private Boolean footer_visible;
    private Handler handler;
    private String link_to_image;
    private String link_to_video;
    private ImageView loader;
    private Boolean loader_deinitialized;
    /**
     * Set by onPause and cleared by onResume. Both progress runnables check it first and, while it
     * is set, only keep polling.
     */
    private Boolean paused;
    /**
     * Player position saved in onPause; onResume seeks back to it.
     */
    private long paused_position;
    /**
     * Starts at 1; onPause saves the player volume here before muting, and onResume restores it.
     */
    private float paused_volume;
    private SimpleExoPlayer player;
    private PlayerView player_view;
    private ProgressBar progress_bar;
    private TextView progress_text;
    private RelativeLayout root_layout;
    private int video_height;
    private int video_width;
    /**
     * Milliseconds the ad must run before closing is allowed. onCreate replaces the default with
     * TutoAds.video_interstitial_duration, and it is capped to the video length once the player is
     * ready.
     */
    private long allow_to_close_after = 5000;
    /**
     * Video tick, posted on the first READY state and then again every 100 ms, or every 1000 ms
     * while paused.
     */
    Runnable update_video_ad_progress = new Runnable() {
        public void run() {
            if (player == null) return;
            // While paused, no time is counted and the timestamp is refreshed, so resuming does
            // not add the paused gap to elapsed_time.
            if (paused) {
                ad_last_update_timestamp = System.currentTimeMillis();
                if (Data.inForeground(getApplicationContext())) {
                    // After KILL_COUNTER paused ticks in the foreground, the ad reports an error
                    // and finishes.
                    if (current_kill_count >= KILL_COUNTER) {
                        EventDispatcher.videoInterstitialError("Failed to resume");
                        finish();
                        return;
                    }
                    current_kill_count++;
                }
                handler.postDelayed(update_video_ad_progress, 1000);
                return;
            }
            tryShowCloseButton();
            deinitializeLoader();
            if (!paused) {
                elapsed_time += System.currentTimeMillis() - ad_last_update_timestamp;
            }
            ad_last_update_timestamp = System.currentTimeMillis();
            // A content position of 0 means the video has not advanced yet. Clearing elapsed_time
            // here keeps buffering at the start from using up the countdown or triggering the
            // render check.
            if (player.getContentPosition() == 0) {
                elapsed_time = 0;
            }
            // On a render issue the player is released and the same activity switches to the
            // static image ad. Returning without reposting ends this tick chain;
            // initRewardedInterstitial starts its own runnable.
            if (videoHasRenderIssue(elapsed_time, player.getContentPosition())) {
                elapsed_time = 0;
                player.release();
                initRewardedInterstitial();
                return;
            } else if (elapsed_time > 0) {
                // Progress in thousandths of the close delay. For example, with elapsed 2000 ms of
                // 5000 ms it is 400, and it is clamped at 1000 once the delay has passed.
                double progress = (elapsed_time / allow_to_close_after) * 1000.0d;
                if (progress >= 1000.0d) {
                    progress = 1000.0d;
                }
                progress_bar.setProgress((int) progress);
                progress_text.setText(timeLeft(elapsed_time));
            }
            // Once closeAd has run, ticking stops.
            if (!closed) {
                handler.postDelayed(update_video_ad_progress, 100);
            }
        }
    };
    /**
     * Countdown tick for the static image ad, started by initRewardedInterstitial and repeated
     * every 100 ms until the close button shows.
     */
    Runnable update_interstitial_ad_progress = new Runnable() {
        public void run() {
            if (paused) {
                ad_last_update_timestamp = System.currentTimeMillis();
                if (Data.inForeground(getApplicationContext())) {
                    if (current_kill_count >= KILL_COUNTER) {
                        EventDispatcher.videoInterstitialError("Failed to resume");
                        finish();
                        return;
                    }
                    current_kill_count++;
                }
                handler.postDelayed(update_interstitial_ad_progress, 100);
                return;
            }
            elapsed_time += System.currentTimeMillis() - ad_last_update_timestamp;
            ad_last_update_timestamp = System.currentTimeMillis();
            double progress = elapsed_time / allow_to_close_after;
            progress_bar.setProgress((int) (progress * 1000.0d));
            // Remaining whole seconds, rounded up by the added 1000. For example, with allow 5000
            // and elapsed 2300: (5000 − 2300 + 1000) / 1000 = 3.7, truncated to 3.
            progress_text.setText(String.valueOf((int) ((allow_to_close_after - elapsed_time + 1000.0d) / 1000.0d)));
            // Once the fraction reaches 1 the close button appears and the runnable stops posting
            // itself.
            if (progress >= 1.0d) {
                showCloseButton();
            } else {
                handler.postDelayed(update_interstitial_ad_progress, 100);
            }
        }
    };

    /**
     * Toggles the footer bar and install button together by sliding them down by the footer's
     * measured height, or back up. After sliding up, the install button restarts its pulse.
     * Clickability follows visibility, so a hidden footer ignores taps; fillAfter keeps the views
     * at their moved position.
     */
    private void animateFooter() {
        if (footer_bar == null || btn_install == null) {
            return;
        }
        int measuredHeight = footer_bar.getMeasuredHeight();
        if (footer_visible) {
            footer_visible = false;
            slideVerticalAnimation(footer_bar, 0, measuredHeight, 250, false);
            slideVerticalAnimation(btn_install, 0, measuredHeight, 250, false);
        } else {
            footer_visible = true;
            slideVerticalAnimation(footer_bar, measuredHeight, 0, 250, false);
            slideVerticalAnimation(btn_install, measuredHeight, 0, 250, true);
        }
        footer_bar.setClickable(footer_visible);
        btn_install.setClickable(footer_visible);
    }

    /**
     * Runs once, whatever the caller is: onClick, onBackPressed or onDestroy. It reports the
     * close, tracks it, clears the background and releases the player while ignoring any
     * exception. The cached image and video files are deleted on a separate thread so the main
     * thread does not wait on file I/O.
     */
    private void closeAd() {
        if (closed) return;
        closed = true;
        EventDispatcher.videoInterstitialClosed();
        trackEvent(CONST_EVENT_CLOSE, AdLoader.AD_TYPE_VIDEO_INTERSTITIAL);
        root_layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        try {
            if (player != null) {
                player.release();
            }
        } catch (Exception ex) {
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                new File(link_to_image).delete();
                new File(link_to_video).delete();
            }
        });
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Decodes the end-screen image off the main thread while the video plays, so showEndScreen can
     * reuse the bitmap. If memory runs out, the field stays null.
     */
    private void decodeAdImage() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    ad_image = BitmapFactory.decodeFile(link_to_image);
                } catch (OutOfMemoryError unused) {
                }
            }
        });
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Hides the loading image the first time the player position moves past 0. The flag makes this
     * one-shot, even though it is called on every tick and on READY.
     */
    private void deinitializeLoader() {
        if (!loader_deinitialized && loader != null && player != null && player.getContentPosition() > 0) {
            loader_deinitialized = true;
            loader.setClickable(false);
            loader.setFocusable(false);
            loader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scores how badly a frame overflows the screen by adding the negative overflow in each
     * dimension; 0 means it fits. For example, with a 1080×1920 screen, a 1080×607 frame scores 0
     * and a 3413×1920 frame scores 1080 − 3413 = −2333.
     */
    private int frameFitScore(Point _screen_size, Point _frame_size) {
        int score = 0;
        if (_screen_size.x < _frame_size.x) {
            score = _screen_size.x - _frame_size.x;
        }
        return _screen_size.y < _frame_size.y ? score + (_screen_size.y - _frame_size.y) : score;
    }

    /**
     * Picks the candidate with less overflow. On a tie, the height-scaled frame wins.
     */
    private Point frameSelector(Point _screen_size, Point _scaled_to_width, Point _scaled_to_height) {
        return frameFitScore(_screen_size, _scaled_to_width) > frameFitScore(_screen_size, _scaled_to_height) ? _scaled_to_width : _scaled_to_height;
    }

    /**
     * Immersive sticky fullscreen with the navigation and status bars hidden; onResume reapplies
     * it each time.
     */
    private void hideUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Chooses one of four layouts by codec support and tablet check. If inflation runs out of
     * memory, it reports an error and finishes, leaving root_layout unassigned. It also keeps the
     * screen on for the ad's lifetime.
     */
    private void initLayout(boolean _supports_hardware_codecs) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            if (_supports_hardware_codecs) {
                if (!Data.isTablet(this)) {
                    root_layout = (RelativeLayout) layoutInflater.inflate(R.layout.activity_interstitial_video_phone_default, null);
                } else {
                    root_layout = (RelativeLayout) layoutInflater.inflate(R.layout.activity_interstitial_video_tablet_default, null);
                }
            } else if (!Data.isTablet(this)) {
                root_layout = (RelativeLayout) layoutInflater.inflate(R.layout.activity_interstitial_video_phone_no_codecs_default, null);
            } else {
                root_layout = (RelativeLayout) layoutInflater.inflate(R.layout.activity_interstitial_video_tablet_no_codecs_default, null);
            }
        } catch (OutOfMemoryError unused) {
            EventDispatcher.videoError("initLayout: Out Of Memory Exception");
            finish();
        }
    }

    /**
     * Needs root_layout inflated already: the player view goes in at index 0 so the layout's
     * overlays draw above it. The source is the local file in link_to_video. prepare runs with
     * playWhenReady false, so playback only starts in onStart.
     */
    private void initPlayer() {
        player = new SimpleExoPlayer.Builder(this).build();
        player_view = new PlayerView(this);
        recalculateVideoFrame(player_view);
        player_view.setUseController(false);
        player_view.setPlayer(player);
        root_layout.addView(player_view, 0);
        MediaSource mediaSource = new DefaultMediaSourceFactory(new DefaultDataSourceFactory(this, Util.getUserAgent(this, "PlayerInfo")), new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(Uri.parse(link_to_video)));
        player.addListener(new Player.EventListener() {
            public void onExperimentalOffloadSchedulingEnabledChanged(boolean _offloadSchedulingEnabled) {
            }

            public void onIsLoadingChanged(boolean _isLoading) {
            }

            public void onIsPlayingChanged(boolean isPlaying) {
            }

            public void onLoadingChanged(boolean _isLoading) {
            }

            public void onMediaItemTransition(MediaItem _mediaItem, int _reason) {
            }

            public void onPlayWhenReadyChanged(boolean _playWhenReady, int _reason) {
            }

            public void onPlaybackParametersChanged(PlaybackParameters _playbackParameters) {
            }

            public void onPlaybackStateChanged(int state) {
            }

            public void onPlaybackSuppressionReasonChanged(int _playbackSuppressionReason) {
            }

            // Any playback error ends the ad through finish.
            public void onPlayerError(ExoPlaybackException _error) {
                EventDispatcher.videoInterstitialError("Player error");
                finish();
            }

            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // End of the video replaces the player layout with the end screen.
                if (playbackState == Player.STATE_ENDED) {
                    showEndScreen();
                }
                if (playbackState == Player.STATE_READY) {
                    // Removing first keeps only one tick chain alive, because READY can be
                    // reported again, for example after the seekTo in onResume.
                    handler.removeCallbacks(update_video_ad_progress);
                    handler.post(update_video_ad_progress);
                    if (allow_to_close_after > player.getDuration()) {
                        allow_to_close_after = player.getDuration();
                    }
                    // The cast binds before the division, so this is integer seconds truncated.
                    // For example, 4800 ms shows 4.
                    progress_text.setText(String.valueOf((int) allow_to_close_after / 1000));
                    tryShowCloseButton();
                    deinitializeLoader();
                }
            }

            public void onPositionDiscontinuity(int _reason) {
            }

            public void onRepeatModeChanged(int _repeatMode) {
            }

            public void onSeekProcessed() {
            }

            public void onShuffleModeEnabledChanged(boolean _shuffleModeEnabled) {
            }

            public void onTimelineChanged(Timeline timeline, int _reason) {
            }

            public void onTimelineChanged(Timeline timeline, Object _manifest, int _reason) {
            }

            public void onTracksChanged(TrackGroupArray _trackGroups, TrackSelectionArray _trackSelections) {
            }
        });
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(false);
    }

    /**
     * Static image fallback, used from onCreate when codecs are unsupported and from the video
     * tick on a render issue. It shows the no-codec layout, hides the close views until the
     * countdown ends and decodes the image on the main thread. It resets the timestamp so counting
     * starts now.
     */
    private void initRewardedInterstitial() {
        initLayout(false);
        setContentView(root_layout);

        ImageView ad_image = findViewById(R.id.interstitial_video_end_screen_default_ad_image);
        btn_close = findViewById(R.id.interstitial_video_end_screen_default_btn_close);
        btn_close_bg = findViewById(R.id.interstitial_video_end_screen_default_btn_close_bg);
        progress_bar = findViewById(R.id.interstitial_video_default_progress_bar);
        progress_text = findViewById(R.id.interstitial_video_default_progress_text);
        btn_install = findViewById(R.id.interstitial_video_end_screen_default_btn_install);

        startObjPulsate(btn_install);

        // Without these views the countdown cannot run, so the ad reports an error and finishes.
        if (btn_close == null || btn_close_bg == null || progress_bar == null || progress_text == null) {
            EventDispatcher.videoInterstitialError("btn_close, btn_close_bg, progress_bar or progress_text is null");
            finish();
            return;
        }

        progress_bar.setProgress(0);
        btn_close.setVisibility(View.INVISIBLE);
        btn_close_bg.setVisibility(View.INVISIBLE);
        ad_image.setImageBitmap(BitmapFactory.decodeFile(link_to_image));
        ad_last_update_timestamp = System.currentTimeMillis();
        handler.post(update_interstitial_ad_progress);
    }

    /**
     * Sizes the player view to the video's aspect ratio inside the real screen size and centres
     * it. It builds one candidate that fills the width and one that fills the height, and
     * frameSelector keeps the one that overflows less. For example, a 1920×1080 video on a
     * 1080×2340 screen gives 1080×607 with score 0 against 4160×2340 with score −3080, so the
     * width-filled frame is kept. Negative video sizes skip resizing.
     */
    private void recalculateVideoFrame(PlayerView _video_frame) {
        if (video_height < 0 || video_width < 0) return;
        Point screen_size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(screen_size);
        double ratio = (double) video_width / video_height;
        Point frame_size = frameSelector(screen_size, new Point(screen_size.x, (int) (screen_size.x / ratio)), new Point((int) (screen_size.y * ratio), screen_size.y));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.width = frame_size.x;
        layoutParams.height = frame_size.y;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        _video_frame.setLayoutParams(layoutParams);
    }

    /**
     * End of the image countdown: it reports completion, marks the ad completed so back works, and
     * swaps the progress views for the close views.
     */
    private void showCloseButton() {
        EventDispatcher.videoInterstitialCompleted();
        completed = true;
        progress_bar.setVisibility(View.INVISIBLE);
        progress_text.setVisibility(View.INVISIBLE);
        btn_close.setVisibility(View.VISIBLE);
        btn_close_bg.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the whole content view, which removes the player view from the screen, with the
     * end-screen layout. It shows the pre-decoded bitmap when one exists. completed lets back and
     * the close controls end the ad.
     */
    private void showEndScreen() {
        if (footer_visible) {
            pulseInAnimation(btn_install, 0.0f, 100);
        }
        completed = true;

        if (!Data.isTablet(this)) {
            setContentView(R.layout.activity_interstitial_video_phone_end_screen_default);
        } else {
            setContentView(R.layout.activity_interstitial_video_tablet_end_screen_default);
        }

        ImageView ad_image = findViewById(R.id.interstitial_video_end_screen_default_ad_image);
        btn_install = findViewById(R.id.interstitial_video_end_screen_default_btn_install);

        startObjPulsate(btn_install);
        if (this.ad_image != null) {
            ad_image.setImageBitmap(this.ad_image);
        } else {
            ad_image.setImageBitmap(BitmapFactory.decodeFile(link_to_image));
        }
    }

    /**
     * Starts a 5% pulse with 500 ms phases, but only for views carrying one of the two
     * install-button ids. Either way it animates the btn_install field, not the passed view.
     */
    private void startObjPulsate(View _view) {
        int id = _view.getId();
        if (id == R.id.interstitial_video_default_btn_install) {
            pulsateAnimation(btn_install, 0.05f, 500);
        } else if (id == R.id.interstitial_video_end_screen_default_btn_install) {
            pulsateAnimation(btn_install, 0.05f, 500);
        }
    }

    /**
     * Whole seconds left, rounded up by the +1 and clamped at 0. For example, with allow 5000 and
     * elapsed 1200: (int) 3.8 = 3, plus 1, gives 4. With elapsed 7000: (int) −2 + 1 = −1, which
     * becomes 0.
     */
    private String timeLeft(double _elapsed_time) {
        int seconds_left = ((int) ((allow_to_close_after - _elapsed_time) / 1000.0d)) + 1;
        if (seconds_left <= 0) {
            seconds_left = 0;
        }
        return String.valueOf(seconds_left);
    }

    /**
     * Reveals the video close button once elapsed time passes the close delay, or at once when the
     * delay is 0. closeable makes the reveal and the completion event one-shot; completed also
     * unlocks the back button.
     */
    private void tryShowCloseButton() {
        if (allow_to_close_after < elapsed_time || allow_to_close_after == 0) {
            if (closeable) return;
            EventDispatcher.videoInterstitialCompleted();
            progress_text.setVisibility(View.INVISIBLE);
            btn_close_video.setVisibility(View.VISIBLE);
            closeable = true;
            completed = true;
        }
    }

    // Playback lagging far behind wall-clock time means decoding fails; hardware codecs get disabled.
    private boolean videoHasRenderIssue(double _elapsed_time, long _player_position) {
        // Example: after 10000 ms of counted time, a position below 3500 ms counts as a render
        // issue. Nothing is judged during the first 5 s, while paused or after playback has ended.
        if (paused || player.getPlaybackState() == Player.STATE_ENDED) return false;
        if (_elapsed_time <= 5000) return false;
        if (_elapsed_time * 0.35d > _player_position) {
            Data.setKeyValue(getBaseContext(), "supports_hardware_codecs", false);
            return true;
        }
        return false;
    }

    /**
     * Marks the ad completed and releases the player before the activity finishes, whichever path
     * called it: error, close click or the kill counter.
     */
    public void finish() {
        completed = true;
        try {
            if (player != null) {
                player.release();
            }
        } catch (NullPointerException ex) {
        }
        super.finish();
    }

    /**
     * Back is ignored until the ad is completed; after that the close is tracked before the
     * default back handling.
     */
    public void onBackPressed() {
        if (completed) {
            closeAd();
            super.onBackPressed();
        }
    }

    /**
     * The player overlay toggles the footer. Install buttons and the end-screen image open the
     * store. The end-screen close controls always close the ad. The video close controls only
     * close it once the ad is completed or closeable.
     */
    public void onClick(View _view) {
        int id = _view.getId();
        if (id == R.id.interstitial_video_default_player_overlay) {
            animateFooter();
        } else if (id == R.id.interstitial_video_default_btn_install || id == R.id.interstitial_video_end_screen_default_btn_install || id == R.id.interstitial_video_end_screen_default_ad_image) {
            openStore(AdLoader.AD_TYPE_VIDEO_INTERSTITIAL);
        } else if (id == R.id.interstitial_video_end_screen_default_btn_close_bg || id == R.id.interstitial_video_end_screen_default_btn_close) {
            closeAd();
            finish();
        } else if (id == R.id.interstitial_video_default_progress_bar_bg || id == R.id.interstitial_video_default_btn_close_wo_b) {
            if (completed || closeable) {
                closeAd();
                finish();
            }
        }
    }

    /**
     * Both orientations recompute the player frame for the new screen size. On the image path
     * there is no player view, so nothing happens.
     */
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (player_view == null) return;
            recalculateVideoFrame(player_view);
            root_layout.invalidate();
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (player_view == null) return;
            recalculateVideoFrame(player_view);
            root_layout.invalidate();
        }
    }

    /**
     * Copies the ad model's links and tracking URLs first, then builds a path. The video path must
     * inflate the layout before initPlayer adds the player view, and set the content view before
     * findViewById. Its progress tick waits for the player's READY state, while the image path
     * starts its countdown at once. Impression and open are tracked on both paths.
     */
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        handler = new Handler(Looper.getMainLooper());
        footer_visible = true;
        completed = closeable = loader_deinitialized = false;
        paused_volume = 1;
        elapsed_time = 0;
        supports_hardware_codecs = Data.supports_hardware_codecs;
        link_to_video = ad_model.getVideoLink();
        link_to_image = ad_model.getImageLink();
        url_store = ad_model.getClickThroughVideoInterstitialLink();
        url_web = ad_model.getClickThroughAlternativeVideoInterstitialLink();
        duration = ad_model.getVideoDuration();
        allow_to_close_after = TutoAds.video_interstitial_duration;
        event_impression = ad_model.getVastModel().getImpressionVideoInterstitialLink();
        event_open = ad_model.getTracker().getEventLink(TrackerModel.AD_OPEN);
        event_close = ad_model.getTracker().getEventLink(TrackerModel.AD_CLOSE);
        event_error = ad_model.getTracker().getEventLink(TrackerModel.BASE_AD_ERROR);
        event_click = ad_model.getVastModel().getClickVideoInterstitialTrackingLink();
        event_video_start = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_START);
        event_video_first_quartile = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_FIRST_QUARTILE);
        event_video_midpoint = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_MIDPOINT);
        event_video_third_quartile = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_THIRD_QUARTILE);
        event_video_completed = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_COMPLETED);
        event_video_pause = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_PAUSE);
        event_video_mute = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_MUTE);
        event_video_fullscreen = ad_model.getTracker().getEventLink(TrackerModel.AD_VIDEO_FULLSCREEN);
        video_height = ad_model.getVideoHeight();
        video_width = ad_model.getVideoWidth();
        referrer = ad_model.getVastModel().getReferrerVideoInterstitial();

        if (supports_hardware_codecs) {
            initLayout(true);
            initPlayer();
            setContentView(root_layout);

            progress_bar = findViewById(R.id.interstitial_video_default_progress_bar);
            progress_text = findViewById(R.id.interstitial_video_default_progress_text);
            footer_bar = findViewById(R.id.interstitial_video_default_footer_bar);
            btn_install = findViewById(R.id.interstitial_video_default_btn_install);
            btn_close_video = findViewById(R.id.interstitial_video_default_btn_close_wo_b);
            loader = findViewById(R.id.interstitial_video_default_loader);

            btn_close_video.setVisibility(View.INVISIBLE);
            progress_bar.setProgress(0);
            progress_text.setText("");
            ad_last_update_timestamp = System.currentTimeMillis();
            decodeAdImage();

            startObjPulsate(btn_install);
        } else {
            initRewardedInterstitial();
        }
        trackEvent(CONST_EVENT_IMPRESSION, AdLoader.AD_TYPE_VIDEO_INTERSTITIAL);
        trackEvent(CONST_EVENT_OPEN, AdLoader.AD_TYPE_VIDEO_INTERSTITIAL);
    }

    /**
     * Tracks the close if it has not happened yet, then drops every pending tick so no runnable
     * touches released views.
     */
    protected void onDestroy() {
        closeAd();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The video is muted rather than stopped and its position is stored. Paused ticks then stop
     * counting time and start the kill counter.
     */
    public void onPause() {
        paused = true;
        current_kill_count = 0;
        if (supports_hardware_codecs && player != null) {
            paused_position = player.getCurrentPosition();
            paused_volume = player.getVolume();
            player.setVolume(0);
        }
        super.onPause();
    }

    /**
     * Seeks back to the position stored at pause and restores the volume, so the muted stretch is
     * replayed. This is skipped once the ad is completed.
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
    }

    /**
     * Starts playback of the prepared player each time the activity becomes visible.
     */
    protected void onStart() {
        super.onStart();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public void pulsateAnimation(final View _view, final float _intensity, final int _duration) {
        pulseInAnimation(_view, _intensity, _duration);
    }

    /**
     * Scales the view from (1+intensity) back to 1 around its centre. When it ends,
     * pulseInAnimation starts again, so the two form an endless loop until another animation
     * replaces them on the view.
     */
    public void pulseOutAnimation(final View _view, final float _intensity, final int _duration) {
        if (_view == null) return;
        Animation anim = new ScaleAnimation(_intensity + 1.0f, 1.0f, _intensity + 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                pulseInAnimation(_view, _intensity, _duration);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        anim.setDuration(_duration);
        anim.setFillAfter(true);
        _view.startAnimation(anim);
    }

    /**
     * Scales the view from 1 up to 1+intensity around its centre; for example, 0.05 grows it to
     * 105%. When it ends, pulseOutAnimation is chained.
     */
    public void pulseInAnimation(final View _view, final float _intensity, final int _duration) {
        if (_view == null) return;
        Animation anim = new ScaleAnimation(1.0f, _intensity + 1.0f, 1.0f, _intensity + 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                pulseOutAnimation(_view, _intensity, _duration);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        anim.setDuration(_duration);
        anim.setFillAfter(true);
        _view.startAnimation(anim);
    }

    /**
     * Moves the view vertically by pixel offsets, and fillAfter keeps it at _to_y. When
     * _anim_after_end is set, the pulse restarts on arrival.
     */
    public void slideVerticalAnimation(final View _view, final int _from_y, final int _to_y, final int _duration, final boolean _anim_after_end) {
        if (_view == null) return;
        Animation anim = new TranslateAnimation(0.0f, 0.0f, _from_y, _to_y);
        anim.setDuration(_duration);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation _animation) {
                if (_anim_after_end) {
                    startObjPulsate(_view);
                }
            }

            public void onAnimationRepeat(Animation _animation) {
            }

            public void onAnimationStart(Animation _animation) {
            }
        });
        _view.startAnimation(anim);
    }
}
