/*
 * Drives CrashReporter through Firebase start-up, init, user id, key, log and a script exception,
 * then reads back the JSON files that Crashlytics writes under the app's open-sessions folder to
 * check that each value arrived. The session helper polls those files because they are written
 * after the calls return. JobHost.startFirebase must run before init, and close switches reporting
 * off until the next init. The second case removes the Firebase instances first, so init fails and
 * the later calls must pass without throwing.
 */
package com.g5e.crashreport;

import static org.junit.Assert.*;

import com.g5e.JobHost;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's reports reach the served Crashlytics, which keeps each session on disk for upload. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    /** The file of the open session once it holds `text`. */
    private static String session(String name, String text) throws Exception {
        // Each open session has its own subdirectory here, and every one is searched for the named
        // file.
        File sessions = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".crashlytics.v3/com.g5e.app/open-sessions");
        // Polls up to 200 passes with a 50 ms sleep in the loop update, which gives about 10
        // seconds, because the files appear asynchronously.
        for (int i = 0; i < 200; ++i, Thread.sleep(50))
            for (File dir : sessions.exists() ? sessions.listFiles() : new File[0]) {
                File file = new File(dir, name);
                // A file that does not exist yet reads as empty, so the loop keeps waiting instead
                // of throwing.
                String content = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
                if (content.contains(text))
                    return content;
            }
        // Reached only after every pass missed the text, so a report that never lands fails with
        // the file name.
        throw new AssertionError(text + " not in " + name);
    }

    @Test
    public void reportsReachCrashlyticsUntilClosed() throws Exception {
        JobHost.startFirebase();
        CrashReporter.init();
        assertFalse(CrashReporter.isInitializationFailed());
        CrashReporter.setUserID("player-7");
        CrashReporter.setKeyValue("level", "12");
        CrashReporter.log("entered shop");
        CrashReporter.reportException("attempt to index nil", new String[] {"buy", "onTap"},
                new String[] {"shop.lua", "ui.lua"}, new int[] {42, 7});

        // event0000000000 is the session's first event file; waiting for "reason" makes sure the
        // exception is written before it is parsed.
        JSONObject exception = new JSONObject(session("event0000000000", "reason")).getJSONObject("app").getJSONObject("execution").getJSONObject("exception");
        assertEquals("attempt to index nil", exception.getString("reason"));
        // Each frame gets pc 0, "Script." before the function name, the file, and the line as
        // offset, so ("buy", "shop.lua", 42) becomes symbol Script.buy at offset 42.
        assertEquals("[{\"pc\":0,\"symbol\":\"Script.buy\",\"file\":\"shop.lua\",\"offset\":42,\"importance\":4},"
                + "{\"pc\":0,\"symbol\":\"Script.onTap\",\"file\":\"ui.lua\",\"offset\":7,\"importance\":4}]",
                exception.getJSONArray("frames").toString());
        assertEquals("12", new JSONObject(session("keys", "level")).getString("level"));
        session("userlog", "entered shop");
        assertEquals("player-7", new JSONObject(session("user-data", "userId")).getString("userId"));

        // Nothing reaches Crashlytics after close: the next report after a new init is its second event.
        CrashReporter.close();
        assertTrue(CrashReporter.isInitializationFailed());
        CrashReporter.reportException("after close", null, null, null);
        CrashReporter.init();
        CrashReporter.reportException("again", null, null, null);
        assertEquals("again", new JSONObject(session("event0000000001", "reason")).getJSONObject("app").getJSONObject("execution")
                .getJSONObject("exception").getString("reason"));
    }

    @Test
    public void failedInitLeavesReportingOff() {
        // With no Firebase app, init must fail, and the calls below check that a failed init
        // leaves them doing nothing rather than throwing.
        FirebaseApp.clearInstancesForTest();
        CrashReporter.init();
        assertTrue(CrashReporter.isInitializationFailed());
        CrashReporter.setUserID("player-7");
        CrashReporter.reportException("lost", new String[] {"f"}, new String[] {"a.lua"}, new int[] {1});
    }
}
