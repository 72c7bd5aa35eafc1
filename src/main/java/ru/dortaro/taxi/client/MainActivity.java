/*
 * Starts Updater's update check every time this activity resumes.
 */
package ru.dortaro.taxi.client;

import android.app.Activity;

public final class MainActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        Updater.check(this);
    }
}
