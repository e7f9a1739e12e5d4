/*
 * Holds one referrer record: a bundle identifier, an integer app id, a referrer string and a boxed
 * timestamp, all set in the constructor and read-only afterwards.
 */
package com.seltevel.utils.DataStructures;

public class Referrer {

    private String bundle_id;
    private int production_app_id;
    private String referrer;
    private Long timestamp;

    public Referrer (String _bundle_id, int _production_app_id, String _referrer, Long _timestamp) {
        bundle_id = _bundle_id;
        production_app_id = _production_app_id;
        referrer = _referrer;
        timestamp = _timestamp;
    }

    public String getBundleId() {
        return bundle_id;
    }

    public int getProductionAppId() {
        return production_app_id;
    }

    public String getReferrer() {
        return referrer;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Joins the four fields with single spaces; a null referrer or timestamp prints as the
        // text null.
        return bundle_id + " " + production_app_id + " " + referrer + " " + timestamp;
    }

}
