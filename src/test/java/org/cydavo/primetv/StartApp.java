/*
 * Runs the app end to end for a look at the main screen: it starts the test server, launches
 * whatever activity the manifest names as launcher, lets queued work run, then lays the window out
 * at 720 by 1280, prints each channel row and saves a PNG. Native graphics mode lets the decor
 * view draw real pixels into the bitmap.
 */
package org.cydavo.primetv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: the replacement server, then the manifest's application and
 * launcher activity. Prints the rows of the main screen and writes target/main-screen.png.
 * Left out of the test run; README names its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server is started before the launcher activity, so that activity's requests find it
        // running.
        server.TvServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is resolved from the manifest intent, so this follows whatever activity is
        // declared there.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // 100 rounds of 40 ms give background loading about four seconds, with posted main-thread
        // work run each round; there is no early exit.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs fix a 720 by 1280 portrait size; without measure and layout the list would
        // have no row views.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        RecyclerView list = activity.findViewById(R.id.fragment_channels);
        // Only rows laid out within the 1280-pixel height exist as children, so only those are
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.currentProgram)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.begin)).getText() + "-" + ((TextView) row.findViewById(R.id.end)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, as FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/main-screen.png");
    }
}
