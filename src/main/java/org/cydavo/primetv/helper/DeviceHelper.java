/*
 * Static helpers shared by the activities: device identifiers, a network check, long toasts, and
 * starting VideoPlayerActivity with either a live channel or an archive programme. Live playback
 * of a category 7 channel first needs the adult password. The result is kept in the static
 * adultPasswordCorrect, so it holds for every later call in the process until something sets it
 * false again. The dialog's OK handler calls playChannel a second time, and that call passes the
 * check once the password has matched.
 */
package org.cydavo.primetv.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.cydavo.primetv.R;
import org.cydavo.primetv.VideoPlayerActivity;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;

/**
 * Device identity, connectivity, messages and the start of playback.
 */
public class DeviceHelper {

    /**
     * Set once the adult password was entered correctly; category 7 plays without asking after
     * that.
     */
    public static boolean adultPasswordCorrect = false;

    /**
     * The Wi-Fi MAC address, or "" when there is none.
     */
    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getMacAddress can return null, which is mapped to "" so callers never get null.
        String mac = wifi.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * The device's ANDROID_ID, or "" when there is none.
     */
    public static String getHardwareId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static boolean isInternetConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, and the result is false rather than an
        // exception.
        return info != null && info.isConnected();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the live player. A channel of category 7 first asks for the adult password, until it
     * has been entered correctly once.
     */
    public static void playChannel(final Context context, final Channel channel) {
        if (!adultPasswordCorrect && channel.getCategory().getId() == 7) {
            // The view is inflated without a parent because the dialog hosts it through setView.
            final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_adult_pass, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            builder.setMessage(R.string.dialog_adult_pass_hint);
            builder.setPositiveButton(R.string.dialog_adult_pass_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EditText text = dialogView.findViewById(R.id.adult_pass);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The entry is compared with the stored adult_pass, or with "0000" when none
                    // is stored. The assignment also writes false on a wrong entry, so a mismatch
                    // never leaves the flag set.
                    adultPasswordCorrect = prefs.getString("adult_pass", "0000").equals(text.getText().toString());
                    dialog.cancel();
                    if (adultPasswordCorrect) {
                        // This second call skips the check because the flag is now true, and it
                        // goes straight to starting the player.
                        playChannel(context, channel);
                    } else {
                        Toast.makeText(context, R.string.pref_settings_adultpass_wrong, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_adult_pass_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
            // Returning here makes playback wait for the dialog; without it the player would start
            // before the password was checked.
            return;
        }
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        // The live player gets only the channel; playArchive instead sends a programme under the
        // key "program".
        intent.putExtra("channel", channel);
        context.startActivity(intent);
    }

    /**
     * Starts the archive player for a programme that has begun on a channel with an archive.
     */
    public static void playArchive(Context context, Channel channel, Program program) {
        // begin is in epoch seconds, so the current time is divided down to seconds. With begin
        // 1000 and now 999, the archive is refused. A channel without an archive is refused
        // whatever the time.
        if (channel.hasArchive() && program.getBegin() <= System.currentTimeMillis() / 1000) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("program", program);
            context.startActivity(intent);
        } else {
            showMessage(context, "Архив " + channel.getName() + " - " + program.getName() + " не доступен.");
        }
    }
}
