/*
 * Checks that the first start reports the Play install referrer to the server once, with the
 * referrer's timestamps and query, and that the report waits until a production app id other than
 * "0" is set. Before each test, a Play Store package and its referrer service are registered with
 * Robolectric's package manager. Binding to that service yields a stub that answers with a fixed
 * bundle. Each test then starts the bridge, lets time pass and counts the install requests the
 * test server recorded.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.seltevel.unity.UnityBridge;
import com.seltevel.utils.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Job 6: the install referrer of Google Play, given by a Play Store registered as the device would have it */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest extends GameTest {
    /**
     * Appears URL-encoded as the ref parameter of the install request, where = becomes %3D and &
     * becomes %26.
     */
    private static final String REFERRER = "utm_source=tutoads&utm_campaign=101";

    @Before
    public void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(80837300);
        shadowOf(context.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ServiceInfo info = new ServiceInfo();
        info.packageName = service.getPackageName();
        info.name = service.getClassName();
        shadowOf(context.getPackageManager()).addOrUpdateService(info);
        // The filter lets an intent carrying this bind action resolve to the service registered
        // just above.
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Any bind to this component hands back the stub below, so the referrer query is answered
        // in-process by the override that follows.
        shadowOf(context).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle _request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", REFERRER);
                // These seconds reach the request as ad_click_timestamp and
                // install_start_timestamp, and the false instant flag becomes
                // instant_experience_launched=0.
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                details.putBoolean("google_play_instant", false);
                return details;
            }
        });
    }

    private long installRequests() {
        // Only install requests are counted, so a second report after another init would show as
        // 2.
        return server.getRequests().stream().filter(request -> request.startsWith("GET /install?")).count();
    }

    @Test
    public void theFirstStartTracksTheInstallOnce() throws Exception {
        UnityBridge.init(context);
        idle(100);

        String request = server.waitFor("GET /install?");
        assertEquals("GET /install?id=com.seltevel&production_app_id=1234&platform=Android&app_version=3.0&ad_click_timestamp=1700000000"
                + "&install_start_timestamp=1700000100&instant_experience_launched=0&ref=utm_source%3Dtutoads%26utm_campaign%3D101", request);
        // The stored flag marks the install as tracked, and the single unbound connection shows
        // the referrer service was let go after its reply.
        assertTrue(Data.getBooleanValue(context, "app_install_tracked", false));
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());

        // A second init must find the flag and send nothing; the idle and the sleep give any stray
        // request time to reach the server before counting.
        UnityBridge.init(context);
        idle(1500);
        Thread.sleep(200);
        assertEquals(1, installRequests());
    }

    @Test
    public void theTrackingWaitsForTheProductionId() throws Exception {
        // With "0" as the production id the report is held back, here for more than two seconds.
        UnityBridge.setProductionAppId("0");
        UnityBridge.init(context);
        idle(2100);
        Thread.sleep(200);
        assertEquals(0, installRequests());

        // Setting a real id later, with no second init, is enough to release the held report.
        UnityBridge.setProductionAppId("1234");
        idle(1000);

        assertTrue(server.waitFor("GET /install?").contains("&production_app_id=1234&"));
    }
}
