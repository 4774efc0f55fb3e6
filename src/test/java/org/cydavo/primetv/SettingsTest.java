/*
 * Tests SettingsActivity: the start-category list holds the server's categories, the adult
 * password changes only when the old one is entered right, and each change of login or password
 * triggers a new login whose outcome is shown as a toast. The password dialog is opened through
 * the preference's showDialog by reflection and confirmed through onClick.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.Arrays;

import org.cydavo.primetv.helper.DeviceHelper;
import org.cydavo.primetv.preferences.TwoInputsPreference;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SettingsTest extends AppTest {

    private void changeAdultPassword(TwoInputsPreference preference, String old, String changed) {
        // showDialog is protected on DialogPreference, hence reflection; a null Bundle means no
        // saved dialog state.
        ReflectionHelpers.callInstanceMethod(preference, "showDialog", ClassParameter.from(Bundle.class, null));
        Dialog dialog = preference.getDialog();
        ((EditText) dialog.findViewById(R.id.adult_old_password)).setText(old);
        ((EditText) dialog.findViewById(R.id.adult_new_password)).setText(changed);
        // Calling onClick with BUTTON_POSITIVE acts as pressing OK without a button click.
        preference.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private String adultPassword() {
        // 0000 is the value read when the preference was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("adult_pass", "0000");
    }

    @Test
    public void adultPasswordChangesOnlyWithTheRightOldOne() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference start = (ListPreference) activity.findPreference("startCategory");
        assertTrue(Arrays.asList(start.getEntries()).contains("Новости"));
        assertTrue(Arrays.asList(start.getEntryValues()).contains("2"));

        TwoInputsPreference preference = (TwoInputsPreference) activity.findPreference("adult_pass");
        changeAdultPassword(preference, "1234", "5555");
        // A wrong old password leaves the stored value at the default.
        assertEquals(context.getString(R.string.pref_settings_adultpass_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("0000", adultPassword());

        // Set beforehand so the check below shows that a successful change resets it.
        DeviceHelper.adultPasswordCorrect = true;
        changeAdultPassword(preference, "0000", "5555");
        assertEquals("5555", adultPassword());
        assertTrue(!DeviceHelper.adultPasswordCorrect);
    }

    @Test
    public void changedCredentialsLogInAgainAndShowTheOutcome() throws Throwable {
        Robolectric.buildActivity(SettingsActivity.class).setup();
        setPreference("login", "demo");
        // A login change alone, with no password yet, shows no toast.
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        setPreference("password", "wrong");
        // From here each step waits for exactly one more toast than before.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Неверный логин или пароль", ShadowToast.getTextOfLatestToast());

        setPreference("password", "demo123");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // Success shows the access end date as yyyy-MM-dd and the server; the text doubles as the
        // assertion's failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Доступ до \\d{4}-\\d{2}-\\d{2}, tv\\.example"));

        // The portal fails: no access is shown.
        withoutServerData("users.txt", () -> {
            // demo1234 differs from the stored password, so the change is registered and a login
            // is attempted while the server withholds users.txt.
            setPreference("password", "demo1234");
            waitFor(() -> ShadowToast.shownToastCount() == 3);
        });
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Доступ"));

        // wrong1 is another new value, so one more login runs and shows the bad-credentials
        // message.
        setPreference("password", "wrong1");
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertEquals("Неверный логин или пароль", ShadowToast.getTextOfLatestToast());
    }
}
