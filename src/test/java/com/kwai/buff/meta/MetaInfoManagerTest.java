package com.kwai.buff.meta;

import android.graphics.BitmapFactory;

import com.bralalin.api.ApiTestSupport;
import com.kwai.buff.model.StringPair;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.utils.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.BuffServer;

import static com.kwai.buff.ScreenTestSupport.idle;
import static com.kwai.buff.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MetaInfoManagerTest {

    private BuffServer server;
    private final MetaInfoManager manager = MetaInfoManager.getInstance();

    @Before
    public void setUp() throws Exception {
        server = ApiTestSupport.startServer();
        server.chatStart = "20:00:00";
        server.chatEnd = "23:00:00";
        server.recordReport = true;
        manager.getQrFile().delete();
        // Lets the application's own start-up refresh (made before the test pointed it here) end.
        idle(100);
    }

    @After
    public void tearDown() {
        ApiTestSupport.stopServer(server);
    }

    /**
     * /meta gives the settings; the QR image is downloaded to its file and the chat hours are
     * posted for Home.
     */
    @Test
    public void metaIsFetchedAndItsQrFileSaved() {
        manager.refreshMeta();
        File qr = manager.getQrFile();
        waitUntil(() -> qr.length() > 0, "QR image not saved");
        assertNotNull(BitmapFactory.decodeFile(qr.getAbsolutePath()));
        assertEquals(server.baseUrl() + "/qr.jpg", manager.getMetaInfo().downloadQRUrl);
        assertTrue(manager.getMetaInfo().enableVideoRecord);
        StringPair hours = EventBusHelper.getStickyEvent(StringPair.class);
        assertEquals("20:00:00", hours.name);
        assertEquals("23:00:00", hours.value);
        assertTrue(manager.ensureQrFile());
    }

    /**
     * A failed refresh drops the settings in memory; the stored copy stays for the next start.
     */
    @Test
    public void failedRefreshKeepsTheStoredCopy() {
        manager.refreshMeta();
        waitUntil(() -> manager.getMetaInfo() != null, "meta not fetched");
        server.stop();
        manager.refreshMeta();
        waitUntil(() -> manager.getMetaInfo() == null, "meta kept after a failure");
        String stored = PrefsStore.getString(GlobalContext.getAppContext(), "PREF_KEY_META_INFO", "");
        assertTrue(stored, stored.contains("/qr.jpg"));
    }
}
