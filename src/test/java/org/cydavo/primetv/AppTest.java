package org.cydavo.primetv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.apiconnector.PrimeTV;
import org.cydavo.primetv.database.DbHelper;
import org.cydavo.primetv.helper.DeviceHelper;
import org.cydavo.primetv.models.Program;
import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the replacement server and gives each test the app's singletons anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server.TvServer.start();
    }

    @Before
    public void resetApp() {
        context = RuntimeEnvironment.getApplication();
        // The models read the shadow clock (robolectric.properties); it starts at the wall time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ReflectionHelpers.setStaticField(OttClub.class, "instance", null);
        ReflectionHelpers.setStaticField(PrimeTV.class, "instance", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "INSTANCE", null);
        DeviceHelper.adultPasswordCorrect = false;
        // Background tasks run where they are started, so none outlives its test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** ACRA starts once a process, but the host makes an application a test: let the next one start it. */
    @After
    public void releaseAcra() {
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
    }

    protected void setPreference(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, (String) value).commit();
        }
    }

    protected void logIn() {
        setPreference("login", "demo");
        setPreference("password", "demo123");
    }

    /** Runs the step while the replacement server's data file is moved aside, so its answers fail. */
    protected static void withoutServerData(String file, ThrowingRunnable step) throws Throwable {
        Path data = Paths.get("stubs/data", file);
        Path aside = Paths.get("target", file);
        Files.move(data, aside);
        try {
            step.run();
        } finally {
            Files.move(aside, data);
        }
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The position of the programme on air in a guide. */
    protected static int indexOfCurrent(List<Program> programs) {
        int i = 0;
        while (!programs.get(i).isCurrent()) {
            i++;
        }
        return i;
    }

    /** Lays the window out and draws it, as a frame would. */
    protected static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
    }
}
