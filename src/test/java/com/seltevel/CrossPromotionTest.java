/*
 * Plays game A's side by writing click rows into a second provider registered under game A's
 * authority, then runs init and inspects the install request on the test ad server. The tracked
 * case expects the newest click for this game in the request. It also expects this game's rows
 * deleted, the other game's row kept and every cursor closed. The other cases expect no install
 * request and a log line ending with the reason. @Before sets a non-Android platform, because
 * Android is one of those reasons.
 */
package com.seltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.seltevel.providers.TutoProvider;
import com.seltevel.unity.UnityBridge;
import com.seltevel.utils.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/* Job 7: a click on this game's ad in game A, kept in game A's TutoProvider, tracks this game's install */
@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest extends GameTest {
    /**
     * Rows written through this URI reach GameAProvider by its registered authority.
     */
    private static final Uri GAME_A_CLICKS = Uri.parse("content://com.example.game.a.tutoprovider/referrers");

    // Game A's provider, keeping the cursors that it hands out
    public static class GameAProvider extends TutoProvider {
        /**
         * Collects every cursor the provider hands out, so the test can check that all of them
         * were closed.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri _uri, String[] _projection, String _selection, String[] _selection_args, String _sort_order) {
            Cursor cursor = super.query(_uri, _projection, _selection, _selection_args, _sort_order);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Before
    public void installGameA() {
        PackageInfo game_a = new PackageInfo();
        game_a.packageName = "com.example.game.a";
        game_a.versionName = "1.0";
        game_a.applicationInfo = new ApplicationInfo();
        game_a.applicationInfo.packageName = game_a.packageName;
        // With flags left at 0 the package is not a system app, so Data.getAppList includes it.
        shadowOf(context.getPackageManager()).installPackage(game_a);
        // TutoProvider names its database after the authority, so game A's rows sit in their own
        // file, apart from this game's provider.
        Robolectric.setupContentProvider(GameAProvider.class, "com.example.game.a.tutoprovider");
        // "Amazon" makes Data.isCustomPlatform true.
        UnityBridge.setPlatformName("Amazon");
    }

    private void clickInGameA(String _bundle_id, String _referrer, long _seconds_ago) {
        ContentValues values = new ContentValues();
        values.put("bundle_id", _bundle_id);
        values.put("production_app_id", 1234);
        values.put("referrer", _referrer);
        // Seconds since the epoch; _seconds_ago of 3600 places the click an hour earlier.
        values.put("timestamp", System.currentTimeMillis() / 1000 - _seconds_ago);
        context.getContentResolver().insert(GAME_A_CLICKS, values);
    }

    private void assertNotTracked(String _reason) throws Exception {
        UnityBridge.init(context);
        // An absence cannot be waited for, so a fixed 1.5 s of looper time and 200 ms of real time
        // pass before the check.
        idle(1500);
        Thread.sleep(200);
        assertTrue(server.getRequests().stream().noneMatch(request -> request.startsWith("GET /install?")));
        assertTrue(ShadowLog.getLogsForTag("TutoAds").stream().anyMatch(log -> log.msg.endsWith(_reason)));
    }

    @Test
    public void theNewestClickForThisGameTracksItsInstall() throws Exception {
        // Two clicks are for this game, 2 h and 1 h old, and one is for another game; only the 1 h
        // click is expected in the request.
        clickInGameA("com.seltevel", "utm_campaign=old", 7200);
        clickInGameA("com.seltevel", "utm_campaign=new", 3600);
        clickInGameA("com.example.other", "utm_campaign=other", 60);

        UnityBridge.init(context);
        idle(1100);

        String request = server.waitFor("GET /install?");
        assertTrue(request, request.startsWith("GET /install?id=com.seltevel&production_app_id=1234&platform=Amazon&app_version=3.0&"));
        // The referrer is URL-encoded, so "=" arrives as %3D.
        assertTrue(request, request.endsWith("&ref=utm_campaign%3Dnew"));
        assertTrue(GameAProvider.cursors.stream().allMatch(Cursor::isClosed));
        // Only the other game's row is left, so both of this game's rows were deleted.
        try (Cursor left = context.getContentResolver().query(GAME_A_CLICKS, null, null, null, null)) {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals("com.example.other", left.getString(left.getColumnIndex("bundle_id")));
        }
    }

    @Test
    public void aClickOlderThan72HoursIsNotTracked() throws Exception {
        // 72 h plus one minute, just past the limit.
        clickInGameA("com.seltevel", "utm_campaign=old", 72 * 3600 + 60);
        assertNotTracked("App was installed after 72hours limit");
    }

    @Test
    public void onAndroidNothingIsReadFromOtherGames() throws Exception {
        clickInGameA("com.seltevel", "utm_campaign=new", 3600);
        // This overrides the "Amazon" set in @Before.
        UnityBridge.setPlatformName("Android");
        assertNotTracked("On Android Install Tracker is disabled");
    }

    @Test
    public void aSessionAfterTheFirstIsNotTracked() throws Exception {
        // This earlier init stores session_started, so the init inside assertNotTracked is not the
        // first session.
        Data.init(context);
        clickInGameA("com.seltevel", "utm_campaign=new", 3600);
        assertNotTracked("This is not first session");
    }
}
