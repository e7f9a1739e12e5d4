/*
 * Shows a single ad panel over an activity's content view, slides it in, keeps it swinging while
 * it is visible, and removes it on request. All state is static, so there is one panel per process
 * at a time, and delayed retries reuse the stored activity and context. ShowAd takes a cached
 * panel ad, or starts a load and polls every 500 ms. On the first show it waits 200 ms for the
 * activity, then inflates the layout, fires impression tracking and starts the slide-in. HideAd
 * slides the panel out or removes it at once, and RemovePanelAssets tears down the views and
 * animators, calling ShowAd again if a show was requested meanwhile.
 */
package com.seltevel.ads.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltevel.R;
import com.seltevel.ads.TrackEvent;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.AdModel;
import com.seltevel.ads.models.TrackerModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.providers.DataManager;
import com.seltevel.utils.Data;

import java.util.ArrayList;
import java.util.List;

public class Panel
{
    private static Activity activity;
    private static Context context;
    private static AdModel ad_model;
    /**
     * False from the end of the slide-in (or from an unanimated show) until HideAd runs. The idle
     * loop restarts only while this is false, and HideAd returns early while it is true.
     */
    private static boolean is_hidden;
    /**
     * Set by ShowAd while a show is wanted but not yet done. The polling runnable and
     * RemovePanelAssets call ShowAd again while it is true.
     */
    private static boolean show_when_ready;
    /**
     * Set by HideAd and read when the slide-in ends, so a panel hidden during its arrival is
     * hidden as soon as it is fully in.
     */
    private static boolean hide_when_ready;
    /**
     * Re-entry guard for ShowAd, cleared on every return path after it is set.
     */
    private static boolean is_executing_show;
    private static ImageView ui_panel_background;
    private static ImageView ui_panel_icon;
    private static TextView ui_panel_top_title;
    private static TextView ui_panel_bottom_title;
    private static ImageView ui_panel_click_area;
    private static ViewGroup ui_panel_group;
    private static Handler handler;
    private static boolean is_animated;
    /**
     * Becomes true 200 ms after the first ShowAd attempt and is reset by HideAd, so every show
     * after a hide waits again. activity_loading stops a second delayed retry from being queued
     * meanwhile.
     */
    private static boolean activity_ready;
    private static boolean activity_loading;
    /**
     * The running animator sets, kept so RemovePanelAssets can stop them. Each one is nulled once
     * it finishes or is cancelled.
     */
    private static AnimatorSet anim_set_slide_in;
    private static AnimatorSet anim_set_slide_out;
    private static AnimatorSet anim_set_idle;

    /**
     * Builds the endless swing. The group rotates to -10 degrees over 800 ms while the bottom
     * title fades from 0 to 1 twice (repeat count 1, so 1600 ms), then rotates to +10 degrees over
     * 800 ms. The set ends after 1600 ms and its listener restarts it unless the panel has been
     * hidden.
     */
    private static void AnimatePanelIdle()
    {
        if(ui_panel_group == null) return;
        if(ui_panel_background == null) return;
        if(ui_panel_bottom_title == null) return;

        // The pivot is in the group's coordinates: the background's position plus its own pivot,
        // which is the background's centre unless set otherwise. The group therefore swings around
        // the background.
        ui_panel_group.setPivotX(ui_panel_background.getX() + ui_panel_background.getPivotX());
        ui_panel_group.setPivotY(ui_panel_background.getY() + ui_panel_background.getPivotY());


        ObjectAnimator anim_rotate_to_left = ObjectAnimator.ofFloat(ui_panel_group, "rotation", -10.0f);
        anim_rotate_to_left.setInterpolator(new LinearInterpolator());
        anim_rotate_to_left.setRepeatCount(0);
        anim_rotate_to_left.setDuration(800);

        ObjectAnimator anim_rotate_to_right = ObjectAnimator.ofFloat(ui_panel_group, "rotation", 10.0f);
        anim_rotate_to_right.setInterpolator(new LinearInterpolator());
        anim_rotate_to_right.setRepeatCount(0);
        anim_rotate_to_right.setDuration(800);

        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(ui_panel_bottom_title, "alpha", 0f, 1f);
        fadeAnimator.setInterpolator(new DecelerateInterpolator());
        fadeAnimator.setRepeatCount(1);
        fadeAnimator.setDuration(800);

        anim_set_idle = new AnimatorSet();
        anim_set_idle.playTogether(anim_rotate_to_left, fadeAnimator);
        anim_set_idle.play(anim_rotate_to_left).before(anim_rotate_to_right);

        anim_set_idle.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                // RemovePanelAssets removes this listener before ending the set, so tearing down
                // does not restart the loop.
                if(!is_hidden)
                {
                    anim_set_idle.start();
                }
            }
        });


        anim_set_idle.start();
    }

    /**
     * Slides the group up from 220 dp below its place to -50 px over 1000 ms, back down to 20 px
     * over 260 ms, then settles at 0 over 150 ms, which gives an overshoot and a bounce. The -50
     * and 20 are raw pixels, not converted from dp.
     */
    private static void AnimatePanelIn(final Activity _activity, final Context _context)
    {
        if(ui_panel_group == null) return;
        if(ui_panel_background == null) return;

        float start = ConvertDpToPx(220, _context);
        float end = -50;
        ObjectAnimator anim_transY_1 = ObjectAnimator.ofFloat(ui_panel_group, "translationY", start, end);
        anim_transY_1.setRepeatCount(0);
        anim_transY_1.setDuration(1000);

        end = 20;
        ObjectAnimator anim_transY_2 = ObjectAnimator.ofFloat(ui_panel_group, "translationY", end);
        anim_transY_2.setRepeatCount(0);
        anim_transY_2.setDuration(260);

        end = 0;
        ObjectAnimator anim_transY_3 = ObjectAnimator.ofFloat(ui_panel_group, "translationY", end);
        anim_transY_3.setRepeatCount(0);
        anim_transY_3.setDuration(150);

        anim_set_slide_in = new AnimatorSet();
        anim_set_slide_in.play(anim_transY_1).before(anim_transY_2);
        anim_set_slide_in.play(anim_transY_2).before(anim_transY_3);

        anim_set_slide_in.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                // Listeners are removed before end() and cancel(), since end() would otherwise
                // fire this callback again.
                if(anim_set_slide_in != null)
                {
                    anim_set_slide_in.removeAllListeners();
                    anim_set_slide_in.end();
                    anim_set_slide_in.cancel();
                    anim_set_slide_in = null;

                    is_hidden = false;

                    // A HideAd call made during the slide-in, while is_hidden was still true,
                    // returned early and left hide_when_ready set. It is carried out here now that
                    // the panel is fully in.
                    if(hide_when_ready)
                    {
                        HideAd(_activity, _context, is_animated);
                    }
                    else
                    {
                        PreAnimatePanelIdle();
                    }
                }
            }
        });


        anim_set_slide_in.start();
    }

    /**
     * Slides the group from 0 to 220 dp down over 1000 ms, the reverse of the first slide-in step,
     * then removes all panel views. If the views are already gone, it removes at once.
     */
    private static void AnimatePanelOut(final Activity _activity, final Context _context)
    {
        if(ui_panel_group == null || ui_panel_background == null)
        {
            RemovePanelAssets(_activity, _context);
            return;
        }

        float start = 0;
        float end = ConvertDpToPx(220, _context);
        ObjectAnimator anim_transY = ObjectAnimator.ofFloat(ui_panel_group, "translationY", start, end);
        anim_transY.setRepeatCount(0);
        anim_transY.setDuration(1000);

        anim_set_slide_out = new AnimatorSet();
        anim_set_slide_out.play(anim_transY);

        anim_set_slide_out.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                RemovePanelAssets(_activity, _context);
            }
        });

        anim_set_slide_out.start();
    }

    /**
     * Scales by densityDpi / 160, the baseline density. For example, 220 dp at 480 dpi gives 220 *
     * 3 = 660 px.
     */
    public static float ConvertDpToPx(float _dp, Context _context)
    {
        float density = _context.getResources().getDisplayMetrics().densityDpi;
        return _dp * (density / 160);
    }

    /**
     * Records the hide request first, so it survives the early return below. If is_hidden is still
     * true, as during a slide-in, the slide-in's end listener sees hide_when_ready and calls back
     * here.
     */
    public static void HideAd(final Activity _activity, final Context _context, boolean _animated)
    {
        if(!_animated)
        {
            RemovePanelAssets(_activity, _context);
        }

        hide_when_ready = true;
        show_when_ready = false;
        is_animated = _animated;

        //Sanity
        if(is_hidden) return;
        // Past the guard the request is acted on now, so both pending flags are cleared.
        is_hidden = true;
        show_when_ready = false;
        hide_when_ready = false;

        // Makes the next ShowAd wait 200 ms for the activity again.
        activity_ready = false;
        activity_loading = false;

        if (_animated)
        {
            AnimatePanelOut(_activity ,_context);
        }
        else
        {
            RemovePanelAssets(_activity, _context);
        }
    }

    /**
     * True when a view with the panel background id is already under the content root. ShowAd uses
     * this to avoid adding a second panel.
     */
    private static boolean IsPanelInScene(final Activity _activity, final Context _context)
    {
        ViewGroup root_group = _activity.findViewById(android.R.id.content);
        return root_group.findViewById(R.id.panel_background) != null;
    }

    /**
     * Records the click with DataManager, then opens the app store URL if some activity can handle
     * it. Otherwise a thrown ActivityNotFoundException sends control to the web store URL. The
     * click tracking event is dispatched only just before an activity is started. With a null app
     * store URL neither link is tried. Integer.parseInt throws NumberFormatException if the
     * production app id is not numeric.
     */
    public static void OpenStore(Context _context, String _url_to_app_store, String _url_to_web_store, String _event_click)
    {
        DataManager.setAdClick(_context, ad_model.getVastModel().getBundleId(), ad_model.getVastModel().getReferrer(), Integer.parseInt(ad_model.getVastModel().getProductionAppId()));

        if (_url_to_app_store != null)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url_to_app_store));
                // FLAG_ACTIVITY_NEW_TASK is required when starting from a Context that may not be
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(isCallable(_context, intent))
                {
                    TrackEvent.dispatchEvent(_event_click);
                    _context.startActivity(intent);
                }
                else
                {
                    // Thrown on purpose so that a missing handler and a failing startActivity
                    // share the web fallback below.
                    throw new ActivityNotFoundException();
                }
            }
            catch (ActivityNotFoundException anfe)
            {
                if (_url_to_web_store != null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url_to_web_store));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(isCallable(_context, intent))
                    {
                        TrackEvent.dispatchEvent(_event_click);
                        _context.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Polls every 500 ms while a show is still wanted, calling ShowAd once a panel ad is cached.
     * The loop ends when show_when_ready is cleared by a completed show or by HideAd.
     */
    static final Runnable update = new Runnable()
    {
        public void run()
        {
            if(show_when_ready)
            {
               if(AdLoader.getCachedAdsCount(AdLoader.AD_TYPE_PANEL) > 0)
               {
                   ShowAd(activity, context, is_animated);
               }
               else
               {
                  handler.postDelayed(this, 500);
               }
            }
        }
    };

    /**
     * Opening swing from 0 to 10 degrees over 400 ms, then hands over to AnimatePanelIdle. The
     * idle loop's first leg therefore starts from +10, like every later cycle.
     */
    private static void PreAnimatePanelIdle()
    {
        if(ui_panel_group == null) return;
        if(ui_panel_background == null) return;
        if(ui_panel_bottom_title == null) return;

        ui_panel_group.setPivotX(ui_panel_background.getX() + ui_panel_background.getPivotX());
        ui_panel_group.setPivotY(ui_panel_background.getY() + ui_panel_background.getPivotY());

        ObjectAnimator anim_rotate_to_right = ObjectAnimator.ofFloat(ui_panel_group, "rotation", 0.0f, 10.0f);
        anim_rotate_to_right.setInterpolator(new LinearInterpolator());
        anim_rotate_to_right.setRepeatCount(0);
        anim_rotate_to_right.setDuration(400);

        anim_set_idle = new AnimatorSet();
        anim_set_idle.play(anim_rotate_to_right);

        anim_set_idle.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                if(anim_set_idle != null)
                {
                    anim_set_idle.removeAllListeners();
                    anim_set_idle.end();
                    anim_set_idle.cancel();
                    anim_set_idle = null;

                    AnimatePanelIdle();
                }
            }
        });


        anim_set_idle.start();
    }

    /**
     * Finds the panel views by id under the content root rather than through the static
     * references, so it also clears views left by an earlier show. Each animator set has its
     * listeners removed before it is stopped, so its end callback does not restart the idle loop
     * or run removal again.
     */
    private static void RemovePanelAssets(final Activity _activity, final Context _context)
    {
        //Sanity
        ViewGroup root_group = _activity.findViewById(android.R.id.content);
        ImageView ui_panel_background_tmp = null;
        ImageView ui_panel_icon_tmp = null;
        TextView ui_panel_top_title_tmp = null;
        TextView ui_panel_bottom_title_tmp = null;
        ImageView ui_panel_click_area_tmp = null;
        ImageView ui_panel_underlay_tmp = null;
        ViewGroup ui_panel_group_tmp = null;

        ui_panel_background_tmp = root_group.findViewById(R.id.panel_background);
        ui_panel_icon_tmp = root_group.findViewById(R.id.panel_icon);
        ui_panel_top_title_tmp = root_group.findViewById(R.id.panel_top_title);
        ui_panel_bottom_title_tmp = root_group.findViewById(R.id.panel_top_bottom);
        ui_panel_click_area_tmp = root_group.findViewById(R.id.panel_click_area);
        ui_panel_underlay_tmp = root_group.findViewById(R.id.panel_underlay);

        if(anim_set_slide_in != null)
        {
            anim_set_slide_in.removeAllListeners();
            anim_set_slide_in.end();
            anim_set_slide_in.cancel();
            anim_set_slide_in = null;
        }

        if(anim_set_idle != null)
        {
            anim_set_idle.removeAllListeners();
            anim_set_idle.end();
            anim_set_idle.cancel();
            anim_set_idle = null;
        }

        if(anim_set_slide_out != null)
        {
            anim_set_slide_out.removeAllListeners();
            anim_set_slide_out.end();
            anim_set_slide_out.cancel();
            anim_set_slide_out = null;
        }

        //remove icon
        if(ui_panel_icon_tmp != null)
        {
            ui_panel_icon_tmp.clearAnimation();
            ((ViewManager)ui_panel_icon_tmp.getParent()).removeView(ui_panel_icon_tmp);
        }

        //remove top_tittle
        if(ui_panel_top_title_tmp != null)
        {
            ui_panel_top_title_tmp.clearAnimation();
            ((ViewManager)ui_panel_top_title_tmp.getParent()).removeView(ui_panel_top_title_tmp);
        }

        //remove bottom_tittle
        if(ui_panel_bottom_title_tmp != null)
        {
            ui_panel_bottom_title_tmp.clearAnimation();
            ((ViewManager)ui_panel_bottom_title_tmp.getParent()).removeView(ui_panel_bottom_title_tmp);
        }

        //remove button_background
        if(ui_panel_background_tmp != null)
        {
            ui_panel_background_tmp.clearAnimation();
            // The group is taken from the background's parent before the background is detached,
            // since afterwards that parent can no longer be reached.
            ui_panel_group_tmp = (ViewGroup) ui_panel_background_tmp.getParent();
            ((ViewManager)ui_panel_background_tmp.getParent()).removeView(ui_panel_background_tmp);
            // The ad is cleared only when a panel was actually on screen, so the next ShowAd
            // fetches a fresh one.
            ad_model = null;
        }

        //remove click_area
        if(ui_panel_click_area_tmp != null)
        {
            ui_panel_click_area_tmp.clearAnimation();
            ((ViewManager)ui_panel_click_area_tmp.getParent()).removeView(ui_panel_click_area_tmp);
        }

        //remove group
        if(ui_panel_group_tmp != null)
        {
            ui_panel_group_tmp.clearAnimation();
            ((ViewManager)ui_panel_group_tmp.getParent()).removeView(ui_panel_group_tmp);
        }

        //remove underlay
        if(ui_panel_underlay_tmp != null)
        {
            ui_panel_underlay_tmp.clearAnimation();
            ((ViewManager)ui_panel_underlay_tmp.getParent()).removeView(ui_panel_underlay_tmp);
        }

        ui_panel_background = null;
        ui_panel_icon = null;
        ui_panel_top_title = null;
        ui_panel_bottom_title = null;
        ui_panel_click_area = null;
        ui_panel_group = null;

        // A show requested while removal was pending is carried out now.
        if(show_when_ready)
        {
            ShowAd(_activity, _context, is_animated);
        }
    }

    /**
     * Runs in stages and may return early. An already-shown panel, a missing ad (which starts
     * loading and polling) or an activity not yet marked ready (which retries once after 200 ms
     * with the stored activity and context) all leave show_when_ready set for a later call. Only
     * the last stage builds the views, fires show and impression tracking and starts the slide-in.
     */
    public static void ShowAd(final Activity _activity, final Context _context, final boolean _animated)
    {
        if(is_executing_show) return;
        is_executing_show = true;

        activity = _activity;
        context = _context;

        ViewGroup root_group = _activity.findViewById(android.R.id.content);

        //Sanity
        if(IsPanelInScene(_activity, _context))
        {
            is_executing_show = false;
            return;
        }

        show_when_ready = true;
        hide_when_ready = false;
        is_animated = _animated;

        // A model kept from an earlier attempt is reused. RemovePanelAssets drops it.
        if(ad_model == null)
        {
            ad_model = AdLoader.getAdModel(AdLoader.AD_TYPE_PANEL);
        }

        //Load
        if(ad_model == null)
        {
            EventDispatcher.panelError("Panel not loaded");
            AdLoader.loadAd(_context, AdLoader.AD_TYPE_PANEL);

            // A new Handler bound to the calling thread's Looper runs the polling runnable.
            handler = new Handler();
            handler.post(update);

            is_executing_show = false;
            return;
        }

        //Certify that the activity is loaded to start adding the panel
        if(!activity_ready)
        {
            is_executing_show = false;
            if(!activity_loading)
            {
                activity_loading = true;
                root_group.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity_ready = true;
                        activity_loading = false;
                        ShowAd(activity, context, is_animated);
                    }
                }, 200);
            }
            return;
        }

        // Cleared because the show is now being performed, so later polling and RemovePanelAssets
        // do not start another.
        show_when_ready = false;

        final LayoutInflater inflater = _activity.getLayoutInflater();
        // A transparent underlay under the content root, removed by its id in RemovePanelAssets.
        ImageView ui_panel_underlay = new ImageView(_context);
        ui_panel_underlay.setId(R.id.panel_underlay);
        ui_panel_underlay.setAlpha(0);
        root_group.addView(ui_panel_underlay);

        View button_layout = null;
        if(Data.isTablet(_activity))
        {
            button_layout = inflater.inflate(R.layout.activity_panel_button_tablet_default, null, true);
        }
        else
        {
            button_layout = inflater.inflate(R.layout.activity_panel_button_phone_default, null, true);
        }

        // The full-size panel layout is added on top of the existing content.
        _activity.addContentView(button_layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        //Create the UI for the panel dinamically
        ui_panel_background = button_layout.findViewById(R.id.panel_background);
        ui_panel_icon = button_layout.findViewById(R.id.panel_icon);
        ui_panel_top_title = button_layout.findViewById(R.id.panel_top_title);
        ui_panel_bottom_title = button_layout.findViewById(R.id.panel_top_bottom);
        ui_panel_click_area = button_layout.findViewById(R.id.panel_click_area);

        ui_panel_group = (ViewGroup) ui_panel_background.getParent();

        // The image link is a local file path, decoded here into a bitmap.
        ui_panel_icon.setImageBitmap(BitmapFactory.decodeFile(ad_model.getImageLink()));

        ui_panel_click_area.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OpenStore(_context, ad_model.getClickThroughLink(), ad_model.getClickThroughAlternativeLink(), ad_model.getTracker().getEventLink(TrackerModel.BASE_AD_CLICK));
                EventDispatcher.panelClick();

                trackClickEventsToThirdParties();
            }
        });

        EventDispatcher.panelShow();
        TrackEvent.dispatchEvent(ad_model.getTracker().getEventLink(TrackerModel.BASE_AD_IMPRESSION));
        trackImpressionEventsToThirdParties();

        if(_animated)
        {
            AnimatePanelIn(_activity, _context);
        }
        else
        {
            // Without the slide-in no idle animation starts. Only is_hidden is set, so that HideAd
            // can act.
            is_hidden = false;
        }

        // Starts fetching the next panel ad so that a later show need not wait.
        if(AdLoader.canAutoCachePanel())
        {
            AdLoader.loadAd(_context, AdLoader.AD_TYPE_PANEL);
        }

        is_executing_show = false;
    }

    /**
     * Dispatches each custom click link from the ad model in order.
     */
    private static void trackClickEventsToThirdParties()
    {
        ArrayList<String> custom_click_event = ad_model.getCustomClickEventLinks();
        for(int i = 0; i < custom_click_event.size(); i++)
        {
            TrackEvent.dispatchEvent(custom_click_event.get(i));
        }
    }

    private static void trackImpressionEventsToThirdParties()
    {
        ArrayList<String> custom_impression_events = ad_model.getCustomImpressionEventLinks();
        for(int i = 0; i < custom_impression_events.size(); i++)
        {
            TrackEvent.dispatchEvent(custom_impression_events.get(i));
        }
    }

    /**
     * True when at least one activity in the default category can handle the intent.
     */
    public static boolean isCallable(Context context, Intent intent)
    {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
