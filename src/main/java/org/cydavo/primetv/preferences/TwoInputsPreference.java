/*
 * A settings dialog for changing the adult password: it shows fields for the old and new password
 * and, when the positive button is pressed, checks the old entry against the stored "adult_pass"
 * value before saving the new one. onCreateDialogView creates the two EditText fields that onClick
 * later reads, so the dialog view must be built before a click is handled.
 */
package org.cydavo.primetv.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.cydavo.primetv.R;
import org.cydavo.primetv.helper.DeviceHelper;

public class TwoInputsPreference extends DialogPreference {
    /**
     * XML namespace used to look up android:defaultValue among the preference's attributes.
     */
    private static final String androidns="http://schemas.android.com/apk/res/android";

    /**
     * Kept for building the views, opening the shared preferences and showing the toast.
     */
    private Context context;
    private EditText oldPassword, newPassword;
    private String defaultValue;

    public TwoInputsPreference(Context context) {
        super(context, null);
        this.context=context;
        defaultValue = "";
    }

    public TwoInputsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        // getAttributeValue returns null when the XML sets no android:defaultValue.
        defaultValue = attrs.getAttributeValue(androidns, "defaultValue");
    }

    @Override protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(15, 15, 15, 15);

        oldPassword = new EditText(context);
        oldPassword.setId(R.id.adult_old_password);
        oldPassword.setHint(R.string.pref_settings_adultpass_old);
        newPassword = new EditText(context);
        newPassword.setId(R.id.adult_new_password);
        newPassword.setHint(R.string.pref_settings_adultpass_new);

        // One params object is shared by both fields, so each gets the same 0.5 weight and margins
        // in the vertical layout.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.5f);
        params.setMargins(40, 0, 40, 0);
        layout.addView(oldPassword, params);
        layout.addView(newPassword, params);

        return layout;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // With no password saved yet, the old-password field must contain "0000" to pass the
            // check.
            String old_adult_pass = sharedPref.getString("adult_pass", "0000");
            String new_adult_pass = newPassword.getText().toString();
            // The new password is stored only if the old one was entered correctly
            if (old_adult_pass.equals(oldPassword.getText().toString())) {
                // Clears the shared DeviceHelper flag once the password changes.
                DeviceHelper.adultPasswordCorrect = false;
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putString("adult_pass", new_adult_pass);
                // commit() writes synchronously, so the new password is saved before the dialog
                // closes.
                ed.commit();
            } else {
                Toast.makeText(context, R.string.pref_settings_adultpass_wrong, Toast.LENGTH_SHORT).show();
            }
        }
        // Called for every button, not only the positive one.
        super.onClick(dialog, which);
    }
}
