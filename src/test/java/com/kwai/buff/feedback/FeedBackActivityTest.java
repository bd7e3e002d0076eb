/*
 * Checks the feedback screen end to end against a local server that is started and logged in by
 * SMS before each test. Each test writes log data, fills the input on a fresh activity, taps the
 * title bar's right button and polls until the screen finishes or shows a toast. It then reads
 * what the server recorded under "/report" and, when the report carries one, downloads the zip at
 * its URL. Every helper uses the server field, so it works only between setUp and tearDown.
 */
package com.kwai.buff.feedback;

import com.bralalin.api.ApiTestSupport;
import com.google.gson.Gson;
import com.kwai.buff.R;
import com.kwai.buff.ui.view.TitleBarStyleA;
import com.kwai.chat.commonview.baseview.BaseEditText;
import com.kwai.chat.components.tracer.Tracer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import server.BuffServer;

import static com.kwai.buff.ScreenTestSupport.click;
import static com.kwai.buff.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    /**
     * Created anew for each test and stopped afterwards; records(path) lists what it received on a
     * path, and the assertions count those entries.
     */
    private BuffServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        ApiTestSupport.loginBySms(server, "13800000003", 70);
    }

    @After
    public void tearDown() {
        ApiTestSupport.stopServer(server);
    }

    /**
     * Commit zips the Tracer's log folder, /upload/log stores the zip, /report records the text
     * with the zip's URL, and the screen closes.
     */
    @Test
    public void feedbackIsSentWithTheLogZip() throws Exception {
        Tracer.warnWithTag("feedback", "record for the zip");
        char[] filler = new char[17000];
        Arrays.fill(filler, 'x');
        Tracer.error(new String(filler));
        File logRoot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log");
        // Commit must not start before the log folder holds a file, or the zip step would find
        // nothing to pack.
        waitUntil(() -> logRoot.exists() && logRoot.list().length > 0, "no log written");

        // The text has leading and trailing spaces, but the report is expected to carry the
        // trimmed text.
        FeedBackActivity activity = commit("  好用，希望多些特效 ");
        waitUntil(activity::isFinishing, "feedback not finished");

        Map<String, String> content = onlyReport();
        assertEquals("好用，希望多些特效", content.get("text"));
        // Fetching the zip from the URL inside the report proves the upload and the report belong
        // together; the tag appears in brackets in the written log line.
        String zipped = unzip(new URL(content.get("url")));
        assertTrue(zipped.contains("[feedback] record for the zip"));
    }

    /**
     * The code has no check on the text: an empty text is sent as it is. A missing log folder gives
     * no zip, so nothing is sent and the screen stays with the failure toast.
     */
    @Test
    public void emptyTextIsSentAndMissingLogsFail() throws Exception {
        File logRoot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log");
        // A marker file makes the log folder exist and be non-empty without any Tracer record, so
        // the zip can still be built.
        logRoot.mkdirs();
        File marker = new File(logRoot, "marker.log");
        Files.write(marker.toPath(), "marker".getBytes(StandardCharsets.UTF_8));
        FeedBackActivity sent = commit("");
        waitUntil(sent::isFinishing, "empty feedback not finished");
        assertEquals("", onlyReport().get("text"));

        // Removes the folder itself as well as its files, so the next commit meets a missing log
        // folder.
        deleteAll(logRoot);
        FeedBackActivity failed = commit("无日志");
        waitUntil(() -> activityToast().equals(failed.getString(R.string.feed_back_failed)), "no failure toast");
        assertFalse(failed.isFinishing());
        // Still only the report from the empty text: the failed commit sent nothing.
        assertEquals(1, server.records("/report").size());
    }

    /**
     * Runs the full create/start/resume lifecycle, types the text and taps the send button; it
     * returns at once, so callers poll for the outcome.
     */
    private FeedBackActivity commit(String text) {
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((BaseEditText) activity.findViewById(R.id.feed_back_input)).setText(text);
        TitleBarStyleA titleBar = activity.findViewById(R.id.title_bar);
        click(titleBar.getRightBtnView());
        return activity;
    }

    private static String activityToast() {
        // Null when no toast has been shown yet; mapping it to "" keeps the polling lambda's
        // equals call from throwing.
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> onlyReport() {
        List<Object> reports = server.records("/report");
        // Exactly one report is expected, and its type must be "suggestion"; the content parameter
        // is a JSON object.
        assertEquals(1, reports.size());
        Map<String, String> params = (Map<String, String>) reports.get(0);
        assertEquals("suggestion", params.get("type"));
        // Gson reads the JSON into a raw Map, so the values come back as whatever JSON types the
        // server stored; here the test reads "text" and "url".
        return new Gson().fromJson(params.get("content"), Map.class);
    }

    private static String unzip(URL url) throws Exception {
        StringBuilder all = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(url.openStream())) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Each entry adds its name, a newline and its whole content, so a contains check
                // can match text from any file in the zip.
                all.append(entry.getName()).append('\n').append(read(zip));
            }
        }
        return all.toString();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // On a ZipInputStream, read returns -1 at the end of the current entry, which ends the
        // loop; the collected bytes are decoded as UTF-8.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, which stops the recursion;
        // children are deleted first because a directory must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
