/*
 * Moves ad-click referrers between apps through content providers. getReferrers queries the
 * provider "<bundle>.tutoprovider/referrers" of each app in Data.getAppList for rows addressed to
 * this package. It collects those rows and deletes each one after reading it, so repeated calls do
 * not return the same click twice. setAdClick inserts a click record into this app's own provider,
 * stamped with the current time in seconds, which is the unit trackCustom compares against.
 */
package com.seltevel.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.seltevel.utils.Data;
import com.seltevel.utils.DataStructures.AppData;
import com.seltevel.utils.DataStructures.Referrer;
import com.seltevel.utils.Logger;

import java.util.ArrayList;

public class DataManager {

    public static ArrayList<Referrer> getReferrers(Context _context) {
        ArrayList<Referrer> referrers = new ArrayList<>();
        // Each listed app is queried separately. An empty list returns an empty result.
        ArrayList<AppData> apps = Data.getAppList(_context);

        for (AppData app : apps) {
            Cursor c = null;
            try {
                // In SQL LIKE, "_" matches any single character, and package names can contain it,
                // so rows are re-checked with equals below.
                String WHERE = "bundle_id LIKE ?";
                Uri ad_clicks_providers = Uri.parse("content://" + app.getBundleID() + ".tutoprovider/referrers");
                c = _context.getContentResolver().query(ad_clicks_providers, null, WHERE, new String[]{_context.getPackageName()}, null, null);

                if (c != null && c.moveToFirst()) {
                    do {
                        // If a column is missing, getColumnIndex gives -1 and the read throws. The
                        // outer catch then ends the loop for this app, but rows already added stay
                        // in the result.
                        String _bundle_id = c.getString(c.getColumnIndex("bundle_id"));
                        int _production_app_id = c.getInt(c.getColumnIndex("production_app_id"));
                        String _referrer = c.getString(c.getColumnIndex("referrer"));
                        Long _timestamp = c.getLong(c.getColumnIndex("timestamp"));

                        if(_bundle_id.equals(_context.getPackageName())){
                            referrers.add(new Referrer(_bundle_id, _production_app_id, _referrer, _timestamp));

                            try {
                                // Delete referrer from provider to not duplicate it next time
                                String DELETE_WHERE = "bundle_id LIKE ? AND "
                                        + "referrer LIKE ? AND "
                                        + "timestamp = " + _timestamp;

                                // Failures other than SQLiteException reach the outer catch and
                                // stop reading further rows from this app.
                                _context.getContentResolver().delete(ad_clicks_providers, DELETE_WHERE, new String[]{_bundle_id, _referrer});
                            } catch (SQLiteException ignored) {}
                        }
                    } while (c.moveToNext());
                }
            } catch(Exception ignored) {
            } finally {
                // The cursor is closed whether the loop finished normally or an exception was
                // swallowed.
                if (c != null) c.close();
            }
        }
        return referrers;
    }

    public static void setAdClick(Context _context, String _bundle_id, String _referrer, int _production_app_id) {
        // Unix seconds, so InstallTracker can subtract this value directly from its own seconds
        // clock.
        long _timestamp = System.currentTimeMillis()/1000;

        ContentValues values = new ContentValues();
        values.put("bundle_id", _bundle_id);
        values.put("production_app_id", _production_app_id);
        values.put("referrer", _referrer);
        values.put("timestamp", _timestamp);

        Logger.d("TutoAds", "DataManager:setAdClick with bundle_id " + _bundle_id + " prod_app_id " + _production_app_id + " referrer " + _referrer);

        try {
            // Any exception from the insert, not only an authority error, is logged and swallowed,
            // so callers get no failure signal.
            _context.getContentResolver().insert(TutoProvider.CONTENT_URI_AD_CLICKS, values);
        } catch (Exception e) {
            Logger.d("TutoAds", "DataManager:setAdClick Invalid authority exception");
        }
    }
}
