/*
 * Holds an app's bundle identifier and version string; both are set only in the constructor and
 * read back through getters.
 */
package com.seltevel.utils.DataStructures;

public class AppData {

    private String bundle_id;
    private String app_version;

    public AppData (String _bundle_id, String _app_version) {
        bundle_id = _bundle_id;
        app_version = _app_version;
    }

    public String getAppVersion() {
        return app_version;
    }

    public String getBundleID() {
        return bundle_id;
    }

}
