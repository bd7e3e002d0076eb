/*
 * Exercises Tracer's file output end to end. Records are written, and a record larger than the
 * write buffer pushes them to disk. A polling helper then reads the day folders under files/log
 * until the expected text appears. That folder is zipped through AppUtils.zipLogFile and the
 * archive entry is read back. The second test narrows the level mask and restores it in finally,
 * because the level is static state shared with later tests.
 */
package com.kwai.chat.components.tracer;

import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.toast.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TracerFileTest {

    /**
     * The application set the tracer up to write under files/log; a record past the 16 KB buffer
     * forces a flush, and the zipped log folder holds the dated log file with both records.
     */
    @Test
    public void logsGoToTheDatedFileAndIntoTheLogZip() throws Exception {
        File logRoot = new File(GlobalContext.getAppContext().getFilesDir(), "log");
        // At 17000 characters this record alone exceeds the buffer, so writing it flushes the
        // tracer and the short first record reaches the file.
        char[] filler = new char[17000];
        Arrays.fill(filler, 'x');
        Tracer.warnWithTag("feedback", "first record");
        Tracer.error(new String(filler));

        // The file is polled rather than read once, so the test does not depend on when the write
        // reaches disk.
        String log = waitForLog(logRoot, "first record");
        assertTrue(log.contains("[feedback] first record"));
        // The warn record comes first in the file, written with the level letter W and a slash.
        assertTrue(log.startsWith("W/"));

        File out = new File(GlobalContext.getAppContext().getCacheDir(), "zip");
        out.mkdirs();
        String zipPath = AppUtils.zipLogFile(logRoot, out);
        // The archive is named after the zipped folder, so log becomes log.zip inside out, and its
        // absolute path is returned.
        assertEquals(new File(out, "log.zip").getAbsolutePath(), zipPath);
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            ZipEntry entry = entries.nextElement();
            // Entry names are relative to the zipped folder: a day folder of 4-2-2 digits, then
            // 1.app.log. Only the first entry is checked.
            assertTrue(entry.getName(), entry.getName().matches("\\d{4}-\\d{2}-\\d{2}/1\\.app\\.log"));
            assertTrue(read(zip.getInputStream(entry)).contains("first record"));
        }
        // nothing to zip: no path
        assertEquals("", AppUtils.zipLogFile(new File(out, "missing"), out));
        assertFalse(new File(out, "log.zip").exists());
        // A null output folder also gives the empty string.
        assertEquals("", AppUtils.zipLogFile(logRoot, null));
    }

    /**
     * Records below the level mask are dropped; info is written with its own letter.
     */
    @Test
    public void levelMaskFiltersRecords() throws Exception {
        File logRoot = new File(GlobalContext.getAppContext().getFilesDir(), "log");
        // The level is static state shared by every test, so it is saved here and restored in
        // finally.
        int level = Tracer.getLevel();
        try {
            // A bit mask: only info and error records pass, and debug is not in it.
            Tracer.setLevel(Tracer.LEVEL_INFORMATION | Tracer.LEVEL_ERROR);
            Tracer.debug("hidden debug");
            Tracer.info("visible info");
            char[] filler = new char[17000];
            Arrays.fill(filler, 'y');
            Tracer.error(new String(filler));
            String log = waitForLog(logRoot, "visible info");
            assertTrue(log.contains("I/"));
            // The flush wrote the info record, so the absence of the debug record means the mask
            // dropped it.
            assertFalse(log.contains("hidden debug"));
        } finally {
            Tracer.setLevel(level);
        }
    }

    /**
     * Scans every day folder under root for 1.app.log, every 50 ms for up to 10 seconds, and
     * returns the whole file once it contains the text. If listFiles returns null because root
     * does not exist yet, the scan is simply retried.
     */
    private static String waitForLog(File root, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            File[] days = root.listFiles();
            if (days != null) {
                for (File day : days) {
                    File file = new File(day, "1.app.log");
                    if (file.exists()) {
                        String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                        if (log.contains(text)) {
                            return log;
                        }
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no log record " + text);
    }

    /**
     * Reads the stream to its end in 4 KB chunks and decodes the bytes as UTF-8. Closing the
     * stream is left to the caller's ZipFile.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
