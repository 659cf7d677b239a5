package app.tv;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/**
 * The Context handed to a radio UI plugin: the app context, except that every preference file it
 * opens is the given (style-scoped) preferences.
 */
public final class RadioConfig extends ContextWrapper {
    public final SharedPreferences prefs;

    public RadioConfig(Context base, SharedPreferences prefs) {
        super(base);
        this.prefs = prefs;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return prefs;
    }
}
