/*
 * Authenticates the device against the portal, keeps the resulting tokens, and checks for,
 * downloads and installs app updates. login reads credentials from the default shared preferences
 * and posts them with the device MAC and hardware id. It then calls requestTvToken with the
 * returned API token; the tv token stored there is what OttClub puts into stream URLs.
 * isNewerVersionAvailable must succeed before downloadApp, which only acts once a download path is
 * stored. One shared instance holds all this state, and each network call blocks the calling
 * thread.
 */
package org.cydavo.primetv.apiconnector;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.cydavo.primetv.helper.DeviceHelper;

public class PrimeTV {

    private static PrimeTV instance = null;
    private String loginUri = "https://portal.example/index.php?r=api/auth";
    private String tokenUri = "https://portal.example/index.php?r=api/token&access-token=";
    private String appUpdateUri = "http://portal.example/api/android_app.json";
    /**
     * Version of this build. The update feed's version must be strictly greater to count as an
     * update: 401 triggers one, 400 does not.
     */
    private final int appVersion = 400;
    private String appDownloadPath = "";
    private String appVersionMessage = "";
    private String appMessage = "";
    private int newVersion = 0;

    private String tvToken = "";
    private String tvAccess = "";
    private String tvServer = "";
    private String apiToken = "";
    private String lastErrMsg = "";
    private Context context;
    private boolean loggedIn = false;

    private PrimeTV(Context ctx) {
        this.context = ctx;
    }

    /**
     * Creates the singleton on the first call; later calls only swap in the caller's Context,
     * which is then used for preferences, Ion, DownloadManager and receiver registration.
     */
    public static PrimeTV getInstance(Context ctx) {
        if (instance == null)
            instance = new PrimeTV(ctx);
        else
            instance.setContext(ctx);
        return instance;
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns false at once, with no request, when either the stored login or password is empty.
     * Otherwise success needs both an auth reply without errors and requestTvToken returning true.
     * A server error object sets lastErrMsg, while timeouts or network failures only print the
     * stack trace and leave lastErrMsg unchanged.
     */
    public boolean login() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String login = sp.getString("login", "");
        String pass = sp.getString("password", "");
        if (login.length() <= 0 || pass.length() <= 0)
            return false;

        String mac = DeviceHelper.getMacAddress(context);
        String uuid = DeviceHelper.getHardwareId(context);

        try {
            Future<JsonObject> f    = Ion.with(context)
                    .load(loginUri)
                    .setTimeout(1000)
                    .setBodyParameter("username", login)
                    .setBodyParameter("password", pass)
                    .setBodyParameter("mac", mac)
                    .setBodyParameter("hwid", uuid)
                    .asJsonObject();
            JsonObject json = f.get();

            JsonObject jdata = json.get("data").getAsJsonObject();
            JsonElement jerrors = jdata.get("errors");
            // The server marks success by leaving out the errors element.
            if (jerrors == null) {
                apiToken = jdata.get("token").getAsString();
                loggedIn = requestTvToken();
            }
            else {
                loggedIn = false;
                lastErrMsg = jerrors.getAsJsonObject().get("msg").getAsString();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            loggedIn = false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            loggedIn = false;
        }

        return loggedIn;
    }

    public String getLastErrMsg() {
        return lastErrMsg;
    }

    /**
     * Exchanges the API token, appended to tokenUri, for the tv token, access date and server. A
     * reply with no errors and no tv-token still returns true and keeps the previous values, so
     * login then reports success.
     */
    private boolean requestTvToken() {
        String url = tokenUri + apiToken;

        String mac = DeviceHelper.getMacAddress(context);
        String uuid = DeviceHelper.getHardwareId(context);

        try {
            Future<JsonObject> f    = Ion.with(context)
                    .load(url)
                    .setBodyParameter("mac", mac)
                    .setBodyParameter("hwid", uuid)
                    .asJsonObject();
            JsonObject json = f.get();

            JsonObject jdata = json.get("data").getAsJsonObject();
            JsonElement jerrors = jdata.get("errors");
            if (jerrors == null) {
                JsonElement jtoken = jdata.get("tv-token");
                if (jtoken != null) {
                    tvToken = jtoken.getAsString();
                    tvAccess = jdata.get("access-date").getAsString();
                    tvServer = jdata.get("server").getAsString();
                }
            }
            else {
                lastErrMsg = jerrors.getAsJsonObject().get("msg").getAsString();
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public String getServer() {
        return tvServer;
    }

    public String getAccess() {
        return tvAccess;
    }

    public String getTvToken() {
        return tvToken;
    }

    public boolean isLoggedIn() { return loggedIn; }

    /**
     * Requests the update JSON with the current time in milliseconds as a query parameter, so no
     * cached copy is returned. The update fields are stored only for a newer version. Any
     * exception, including missing fields or no network, is swallowed and yields false.
     */
    public boolean isNewerVersionAvailable() {
        boolean result = false;

        try {
            Future<JsonObject> f    = Ion.with(context)
                    .load(appUpdateUri + "?v=" + System.currentTimeMillis())
                    .asJsonObject();
            JsonObject json = f.get();

            JsonObject jdata = json.get("primetv").getAsJsonObject();
            JsonElement jversion = jdata.get("version");
            JsonElement jdownload = jdata.get("download");
            JsonElement jvmsg = jdata.get("versionmessage");
            JsonElement jmsg = jdata.get("message");

            int appVer = jversion.getAsInt();
            String appDownload = jdownload.getAsString();

            if (appVer > appVersion) {
                appDownloadPath = appDownload;
                newVersion = appVer;
                appVersionMessage = jvmsg.getAsString();
                appMessage = jmsg.getAsString();
                result = true;
            }

        } catch (Exception e) {
        }
        return result;
    }

    public String getAppVersionMessage() {
        return appVersionMessage;
    }

    public String getAppMessage() {
        return appMessage;
    }

    /**
     * Queues the stored update URL with the system DownloadManager into the public Downloads
     * directory, named after the URL's last path segment (a URL ending in /app.apk saves as
     * app.apk). It then registers a receiver on the current Context that offers installation once
     * the download completes.
     */
    public void downloadApp() {
        if (appDownloadPath.equals(""))
            return;
        final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Uri path = Uri.parse(appDownloadPath);
        final File destinationFile = new File(path.toString());
        final File directoryFileLocation = new File(dir.getAbsolutePath(), destinationFile.getName());
        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(appDownloadPath);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(destinationFile.getName());
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.parse(directoryFileLocation.getAbsolutePath()));
        // This runs after setDestinationUri, so this destination is the one the request keeps.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationFile.getName());
        final long reference = downloadManager.enqueue(request);

        // Launches the package installer once the download has finished
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Every download-complete broadcast arrives here. The query by reference reads
                // this app's download row. The receiver unregisters itself after the first such
                // broadcast, whatever the result.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(reference);
                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = manager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            String apkPath = uriString == null ? null : Uri.parse(uriString).getPath();
                            // The installer is offered only when the downloaded archive has this
                            // app's package name and the same signatures as the installed app.
                            if (apkPath != null && hasOwnSignature(context, apkPath)) {
                                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                                promptInstall.setDataAndType(Uri.parse(uriString), "application/vnd.android.package-archive");
                                promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(promptInstall);
                            }
                        }
                    }
                    c.close();
                    context.unregisterReceiver(this);
                }
            }
        };

        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Reads signatures from the APK file and from the installed package and compares the arrays
     * element by element with Arrays.equals. An unreadable archive, a different package name or
     * missing signatures give false.
     */
    private static boolean hasOwnSignature(Context ctx, String apkPath) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !ctx.getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
