/*
 * Builds the preference screen and fills the start-category choice from OttClub's categories.
 * While the screen is in front it listens for preference changes, registering in onResume and
 * unregistering in onPause, so edits made while it is paused are not handled. A change to the
 * credentials logs in on a background thread and shows the result in a toast on the main thread.
 */
package org.cydavo.primetv;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.apiconnector.PrimeTV;
import org.cydavo.primetv.helper.DeviceHelper;
import org.cydavo.primetv.models.Category;

/**
 * Настройки. A change of login or password logs in again at once, once both are filled, and shows the outcome.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The start category is picked from OttClub's categories and stored as the id's string.
        ArrayList<Category> categories = OttClub.getInstance(this).getCategories();
        // The two arrays run in parallel, so index i in both describes the same category;
        // ListPreference pairs entries with entry values by index.
        String[] names = new String[categories.size()];
        String[] ids = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            names[i] = categories.get(i).getName();
            // ListPreference values are strings, so the numeric id is stored as text.
            ids[i] = String.valueOf(categories.get(i).getId());
        }
        ListPreference startCategory = (ListPreference) findPreference("startCategory");
        startCategory.setEntries(names);
        startCategory.setEntryValues(ids);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // && binds tighter than ||, so this returns when the key is neither login nor password, or
        // when either value is still empty. For example, setting login to "demo" while password is
        // "" does nothing.
        if (!"login".equals(key) && !"password".equals(key)
                || sharedPreferences.getString("login", "").isEmpty() || sharedPreferences.getString("password", "").isEmpty()) {
            return;
        }
        // login is a network call, so it runs in doInBackground. The toast waits for
        // onPostExecute, which runs on the main thread.
        new AsyncTask<Void, Void, PrimeTV>()
        {
            @Override
            protected PrimeTV doInBackground(Void... params)
            {
                PrimeTV api = PrimeTV.getInstance(getApplicationContext());
                // The outcome is not returned by login; onPostExecute reads it from the instance's
                // state.
                api.login();
                return api;
            }

            @Override
            protected void onPostExecute(PrimeTV api)
            {
                DeviceHelper.showMessage(SettingsActivity.this, api.isLoggedIn()
                        ? getString(R.string.login_access) + " " + api.getAccess() + ", " + api.getServer()
                        : api.getLastErrMsg());
            }
        }.execute();
    }
}
