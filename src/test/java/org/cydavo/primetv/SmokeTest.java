package org.cydavo.primetv;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        server.TvServer.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.fragment_channels);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000);
        System.out.println("count=" + rv.getAdapter().getItemCount() + " children=" + rv.getChildCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            System.out.println(((TextView) rv.getChildAt(i).findViewById(R.id.name)).getText() + " | " + ((TextView) rv.getChildAt(i).findViewById(R.id.currentProgram)).getText());
        }
    }
}
