/*
 * Caches the timeCorrectionMinutes preference behind one lock. A null cache means it must be
 * reloaded. The setter and the change listener both clear the cache, so the next getter call reads
 * storage again.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class TimeCorrectionPrefs implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final Object lock = new Object();
    public final SharedPreferences prefs;
    /**
     * null means the value is not loaded yet or was cleared by a write or change.
     */
    public Integer cachedMinutes;

    public TimeCorrectionPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    public int getTimeCorrectionMinutes() {
        synchronized (lock) {
            if (cachedMinutes == null) {
                // 值也可能以字符串形式存储
                try {
                    // getInt throws ClassCastException when the value was stored as a string; the
                    // fallback parses it instead, with 0 when absent. Integer.valueOf throws
                    // NumberFormatException on non-numeric text.
                    cachedMinutes = prefs.getInt("timeCorrectionMinutes", 0);
                } catch (ClassCastException e) {
                    cachedMinutes = Integer.valueOf(prefs.getString("timeCorrectionMinutes", "0"));
                }
            }
            return cachedMinutes;
        }
    }

    public void setTimeCorrectionMinutes(int timeCorrectionMinutes) {
        synchronized (lock) {
            // commit() writes synchronously, and clearing the cache afterwards makes the next
            // getter call see the new value.
            prefs.edit().putInt("timeCorrectionMinutes", timeCorrectionMinutes).commit();
            cachedMinutes = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Under the lock, so a getter that read the old value stores it before the cache is
        // cleared; the next getter call reloads the value.
        synchronized (lock) {
            if (key.equals("timeCorrectionMinutes"))
                cachedMinutes = null;
        }
    }
}
