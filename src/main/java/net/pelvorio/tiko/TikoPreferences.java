/*
 * Wraps two SharedPreferences stores: one private to the activity, and one shared file named
 * "PrefShared". The int value switch_global_v1 in the shared file decides where most values are
 * read, and where int values are written. convertToGlobal copies the current values into the
 * shared file and sets that switch in one commit. Plain strings always stay in the activity store,
 * and DatabaseSyncHelper only supplies the default sort order.
 */
package net.pelvorio.tiko;

import android.app.Activity;
import android.content.SharedPreferences;

public class TikoPreferences {
    /**
     * getPreferences gives a store tied to this activity, while the global store is one named
     * file.
     */
    private SharedPreferences mLocalPreferences = null;
    private SharedPreferences mGlobalPreferences = null;
    /**
     * Reassigned by each put method and used only within that call.
     */
    private SharedPreferences.Editor mEditor = null;
    private DatabaseSyncHelper db = null;

    public TikoPreferences(Activity activity) {

        mGlobalPreferences = activity.getSharedPreferences("PrefShared", Activity.MODE_PRIVATE);
        mLocalPreferences = activity.getPreferences(Activity.MODE_PRIVATE);
        this.db = new DatabaseSyncHelper(activity);

    }

    /**
     * Reads the store that putInt writes to.
     */
    public int getInt(String key, int defaultValue) {
        // The switch is read on every call, so convertToGlobal takes effect on the very next read.
        if (this.mGlobalPreferences.getInt("switch_global_v1", 0) == 1)
            return this.mGlobalPreferences.getInt(key, defaultValue);
        return this.mLocalPreferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        if (this.mGlobalPreferences.getInt("switch_global_v1", 0) == 1) {
            mEditor = this.mGlobalPreferences.edit();
            mEditor.putInt(key, value);
            // commit writes synchronously; its boolean result is ignored.
            mEditor.commit();
        } else {
            mEditor = this.mLocalPreferences.edit();
            mEditor.putInt(key, value);
            mEditor.commit();
        }
    }

    /**
     * Unlike the int methods, strings ignore the switch and always use the activity store.
     */
    public String getString(String key, String defaultValue) {
        return this.mLocalPreferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        mEditor = this.mLocalPreferences.edit();
        mEditor.putString(key, value);
        mEditor.commit();
    }

    public String getRegistrierung() {
        if (this.mGlobalPreferences.getInt("switch_global_v1", 0) == 1)
            return this.mGlobalPreferences.getString("registrierung", "");
        else
            return this.mLocalPreferences.getString("registrierung", "");
    }

    /**
     * Always writes the global store, while getRegistrierung reads it from there only once the
     * switch is 1.
     */
    public void putRegistrierung(String registrierung) {
        mEditor = this.mGlobalPreferences.edit();
        mEditor.putString("registrierung", registrierung);
        mEditor.commit();
    }

    public String getRegCode() {
        if (this.mGlobalPreferences.getInt("switch_global_v1", 0) == 1)
            return this.mGlobalPreferences.getString("reg_code", "");
        else
            return this.mLocalPreferences.getString("reg_code", "");
    }

    /**
     * Same split as registration: written globally, read globally only after the switch.
     */
    public void putRegCode(String regCode) {
        mEditor = this.mGlobalPreferences.edit();
        mEditor.putString("reg_code", regCode);
        mEditor.commit();
    }

    /**
     * Both go through getInt and putInt, so after the switch they use the global store.
     */
    public int getSyncDbInitV3() {
        return getInt("sync_db_init_v3", 0);
    }

    public void putSyncDbInitV3(int value) {
        putInt("sync_db_init_v3", value);
    }

    public int getSortOrder() {
        // When the key is absent, the default is db.sortNone().
        if (this.mGlobalPreferences.getInt("switch_global_v1", 0) == 1)
            return this.mGlobalPreferences.getInt("sort_order", this.db.sortNone());
        else
            return this.mLocalPreferences.getInt("sort_order", this.db.sortNone());
    }

    public void putSortOrder(int sortOrder) {
        putInt("sort_order", sortOrder);
    }

    public int getRatingV1() {
        return getInt("rating_v1", 0);
    }

    public void putRatingV1(int rating) {
        putInt("rating_v1", rating);
    }

    public int getRatingV2() {
        if (this.mGlobalPreferences.getInt("switch_global_v1", 0) == 1)
            return this.mGlobalPreferences.getInt("rating_v2", 0);
        else
            return this.mLocalPreferences.getInt("rating_v2", 0);
    }

    public void putRatingV2(int rating) {
        putInt("rating_v2", rating);
    }

    /**
     * Each getter still reads the activity store while the switch is 0, so the local values are
     * copied into the global store. The switch is set in the same commit, so the copy and the
     * switch land together; for example, a local sort_order of 2 becomes the global sort_order of
     * 2. Strings written by putString are not copied.
     */
    public void convertToGlobal() {
        // wenn schon auf global geschaltet -> nichts machen

        if (this.mGlobalPreferences.getInt("switch_global_v1", 0) == 0) {
            SharedPreferences.Editor pref = this.mGlobalPreferences != null ? this.mGlobalPreferences.edit() : null;
            if (pref != null) {
                pref.putString("registrierung", this.getRegistrierung());
                pref.putString("reg_code", this.getRegCode());
                pref.putInt("sort_order", this.getSortOrder());
                pref.putInt("sync_db_init_v3", this.getSyncDbInitV3());
                pref.putInt("rating_v1", this.getRatingV1());
                pref.putInt("rating_v2", this.getRatingV2());
                pref.putInt("switch_global_v1", 1);
                pref.commit();
            }
        }
    }

}
