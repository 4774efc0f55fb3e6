/*
 * Checks that a silent exception handed to ACRA travels through its sender service to the test
 * server's report store as form fields. ACRA's Build-constant collection is shadowed so that it
 * can run under Robolectric. The test polls the main looper until ACRA starts SenderService, runs
 * that service's intent itself, then waits for TvServer.reports to hold the report whose stack
 * trace carries a marker unique to this run.
 */
package org.cydavo.primetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import server.TvServer;

public class CrashReportTest extends AppTest {

    /**
     * ACRA reads every public field of android.os.Build as a constant; under Robolectric that class
     * also has a public instance field, which ACRA cannot read. The host's adaptation: skip it.
     */
    @Implements(className = "org.acra.collector.ReflectionCollector")
    public static class ShadowReflectionCollector {
        @Implementation
        protected static void collectConstants(Class<?> someClass, JSONObject container) throws Exception {
            for (Field field : someClass.getFields()) {
                // Only static fields are read, with a null receiver; array values are stored as
                // their Arrays.toString text rather than as the array object.
                if (Modifier.isStatic(field.getModifiers())) {
                    Object value = field.get(null);
                    container.put(field.getName(), value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
                }
            }
        }
    }

    @Test
    public void silentReportReachesTheTraceCallAsFormFields() throws Exception {
        // nanoTime makes the marker unique, so this report can be told apart from any others
        // TvServer has already collected.
        String marker = "crash-" + System.nanoTime();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException(marker));
        Intent send = null;
        // At most 200 rounds of 20 ms, about four seconds; the loop stops as soon as a started
        // service appears, and if none does, send stays null and the next line throws
        // NullPointerException.
        for (int i = 0; i < 200 && send == null; i++) {
            Thread.sleep(20);
            idle();
            send = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(SenderService.class.getName(), send.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the intent is handled
        // here to make the send happen.
        Robolectric.buildIntentService(SenderService.class, send).handleIntent();

        waitFor(() -> TvServer.reports.stream().anyMatch(r -> r.getOrDefault("STACK_TRACE", "").contains(marker)));
        // findFirst().get() relies on the wait above having seen a match; without one it would
        // throw NoSuchElementException.
        Map<String, String> report = TvServer.reports.stream().filter(r -> r.get("STACK_TRACE").contains(marker)).findFirst().get();
        assertEquals("org.cydavo.primetv", report.get("PACKAGE_NAME"));
        assertEquals("400", report.get("APP_VERSION_CODE"));
        assertTrue(report.containsKey("REPORT_ID"));
        // The sent fields must not include LOGCAT.
        assertTrue(!report.containsKey("LOGCAT"));
    }
}
