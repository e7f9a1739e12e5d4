/*
 * Full-screen interstitial activity for a static image ad. onCreate copies the ad model's links
 * and tracking URLs into inherited fields, shows the image from a local file, starts a looping
 * pulse on the install button and records impression and open events. Taps on the image or the
 * install button open the store. The close buttons, the back key and onDestroy all lead to one
 * close event guarded by a flag, and onDestroy then deletes the image file on a background thread.
 */
package com.seltevel.ads.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.seltevel.R;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.TrackerModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.utils.Data;

import java.io.File;

public class Static extends AdActivityBase
{
    private String link_to_image;
    /**
     * Set once the close event has been sent, so the back key, the close buttons and onDestroy
     * together report closing only once.
     */
    private boolean closed;

    /**
     * Constructor
     */
    public Static()
    {
        closed = false;
    }

    /**
     * Hide the navigation UI and status bar
     */
    private void hideUI()
    {
        final View decor_view = getWindow().getDecorView();
        // IMMERSIVE_STICKY lets the bars reappear briefly after a swipe and then hide again.
        // onResume reapplies these flags each time the activity comes back.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decor_view.setSystemUiVisibility(flags);
    }

    /**
     * Dispatches the Close Event
     */
    private void sendCloseEvent()
    {
        if(!closed)
        {
            closed = true;
            EventDispatcher.staticClosed();
            trackEvent(CONST_EVENT_CLOSE, AdLoader.AD_TYPE_STATIC);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Sent before super.onBackPressed(), which finishes the activity and so leads to
        // onDestroy, where the closed flag stops a second event.
        sendCloseEvent();
        super.onBackPressed();
    }

    /**
     * The ad image and the install button both open the store. Either close view sends the close
     * event, then finishes the activity.
     */
    public void onClick(View _view)
    {
        int id = _view.getId();
        if (id == R.id.interstitial_default_ad_image)
        {
            openStore(AdLoader.AD_TYPE_STATIC);
        }
        else if (id == R.id.interstitial_default_btn_install)
        {
            openStore(AdLoader.AD_TYPE_STATIC);
        }
        else if (id == R.id.interstitial_default_btn_close || id == R.id.interstitial_default_btn_close_bg)
        {
            sendCloseEvent();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        link_to_image = ad_model.getImageLink();
        url_store = ad_model.getClickThroughLink();
        url_web = ad_model.getClickThroughAlternativeLink();
        event_impression = ad_model.getTracker().getEventLink(TrackerModel.BASE_AD_IMPRESSION);
        event_open = ad_model.getTracker().getEventLink(TrackerModel.AD_OPEN);
        event_close = ad_model.getTracker().getEventLink(TrackerModel.AD_CLOSE);
        event_error = ad_model.getTracker().getEventLink(TrackerModel.BASE_AD_ERROR);
        event_click = ad_model.getTracker().getEventLink(TrackerModel.BASE_AD_CLICK);
        referrer = ad_model.getVastModel().getReferrer();

        if(Data.isTablet(this))
        {
            setContentView(R.layout.activity_interstitial_tablet_default);
        }
        else
        {
            setContentView(R.layout.activity_interstitial_phone_default);
        }

        final ImageView ui_image_ad_image = findViewById(R.id.interstitial_default_ad_image);
        // The image link is a local file path, which is deleted again in onDestroy.
        ui_image_ad_image.setImageBitmap(BitmapFactory.decodeFile(link_to_image));

        //Keep SceneOn
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final ImageView ui_btn_install = findViewById(R.id.interstitial_default_btn_install);

        // Pulses the button between 100% and 105% scale, 500 ms each way.
        pulsateAnimation(ui_btn_install, 0.05f, 500);

        trackEvent(CONST_EVENT_IMPRESSION, AdLoader.AD_TYPE_STATIC);
        trackEvent(CONST_EVENT_OPEN, AdLoader.AD_TYPE_STATIC);
    }

    @Override
    protected void onDestroy()
    {
        sendCloseEvent();

        // Deletes the cached image file off the main thread at minimum priority. The result of
        // delete() is not checked.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                File file = new File(link_to_image);
                file.delete();
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        hideUI();
    }

    /**
     * Starts the endless pulse. pulseInAnimation and pulseOutAnimation each start the other when
     * they end.
     */
    public void pulsateAnimation(final View _view, final float _intensity, final int _duration)
    {
        pulseInAnimation(_view, _intensity, _duration);
    }

    public void pulseOutAnimation(final View _view, final float _intensity, final int _duration)
    {
        if(_view == null) return;

        // With intensity 0.05 the view shrinks from 1.05 back to 1.0 around its centre.
        float scale = 1f + _intensity;
        ScaleAnimation pulse_out_animation = new ScaleAnimation(scale, 1f, scale, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse_out_animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                pulseInAnimation(_view, _intensity, _duration);
            }
        });
        pulse_out_animation.setDuration(_duration);
        // fillAfter keeps the end scale between the two halves, so the view does not snap back to
        // its normal size.
        pulse_out_animation.setFillAfter(true);
        _view.startAnimation(pulse_out_animation);
    }

    public void pulseInAnimation(final View _view, final float _intensity, final int _duration)
    {
        if(_view == null) return;

        // With intensity 0.05 the view grows from 1.0 to 1.05 around its centre, where
        // pulseOutAnimation picks it up.
        float scale = 1f + _intensity;
        ScaleAnimation pulse_in_animation = new ScaleAnimation(1f, scale, 1f, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse_in_animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                pulseOutAnimation(_view, _intensity, _duration);
            }
        });
        pulse_in_animation.setDuration(_duration);
        pulse_in_animation.setFillAfter(true);
        _view.startAnimation(pulse_in_animation);
    }
}
