/*
 * Robolectric test of the update offer that MainActivity shows once set up. The dialog must name
 * version 4.0.1 and its change note. Accepting it asks for WRITE_EXTERNAL_STORAGE, and no download
 * is queued while that permission is missing or denied. Once it is granted, exactly one request
 * for the release APK is queued. A completed-download broadcast for id 0 must then start no
 * ACTION_VIEW activity, from the activity or from the application.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class UpdateTest extends AppTest {

    @Test
    public void newerVersionIsOfferedAndItsDownloadQueuedAfterThePermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // getLatestDialog gives the last dialog shown, so this relies on the update prompt being
        // the newest dialog after setup.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.text)).getText().toString();
        assertEquals(context.getString(R.string.app_donwload_text) + " 4.0.1?\nИсправлены ошибки.", text);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(DownloadManager.class));
        assertEquals(0, downloads.getRequestCount());

        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, downloads.getRequestCount());
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("http://portal.example/download/primetv-401.apk", shadowOf(request).getUri().toString());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Intent next;
        // getNextStartedActivity takes each recorded start off the queue, so the loop checks every
        // start made by the activity and stops at null.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            assertTrue(!Intent.ACTION_VIEW.equals(next.getAction()));
        }
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
