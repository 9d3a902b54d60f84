package com.telrovik.rszg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrovik.crash.MGNCrashReporter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import standin.StandInServer;

/** The C++ side reports a native crash; the dump goes to the crash server. */
@RunWith(RobolectricTestRunner.class)
public class CrashUploadTest extends GameTestSupport {

    /**
     * Both markers are matched with contains, so they only have to appear somewhere in what the
     * reporter prints.
     */
    private static final String SUCCESS = "成功-----------";
    private static final String FAILURE = "失败--";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aNativeCrashUploadsTheDumpAndPrintsSuccess() throws Exception {
        File dump = folder.newFile("crash.dmp");
        // Five known bytes let the server's record be checked for an exact size of 5.
        Files.write(dump.toPath(), new byte[] {1, 2, 3, 4, 5});

        assertTrue(onNativeCrashed(dump.getPath()).contains(SUCCESS));
        List<StandInServer.CrashUpload> uploads = StandInServer.crashUploads();
        assertEquals(1, uploads.size());
        assertEquals("crash.dmp", uploads.get(0).fileName);
        assertEquals(5, uploads.get(0).size);
    }

    @Test
    public void aMissingDumpOrARefusingServerPrintsFailure() throws Exception {
        // The file is named but never created, so the reporter has no dump to read.
        String missing = onNativeCrashed(new File(folder.getRoot(), "none.dmp").getPath());
        assertTrue(missing.contains(FAILURE));
        assertFalse(missing.contains(SUCCESS));

        // This file exists but is empty, so one upcrashlog request reaches the server, yet no
        // upload is recorded.
        String refused = onNativeCrashed(folder.newFile("empty.dmp").getPath()); // the server answers "fail"
        assertTrue(refused.contains(FAILURE));
        assertFalse(refused.contains(SUCCESS));
        assertEquals(1, StandInServer.requests("upcrashlog").size());
        assertTrue(StandInServer.crashUploads().isEmpty());
    }

    /** What the crash report prints. */
    private static String onNativeCrashed(String aPath) {
        // System.out is swapped for a buffer and restored in finally, so a reporter that throws
        // still leaves later output going to the console.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, and UTF-8 is used both here and in toString, so the non-ASCII markers
        // come back unchanged.
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            MGNCrashReporter.onNativeCrashed(aPath);
        } finally {
            System.setOut(out);
        }
        return printed.toString(UTF_8);
    }
}
