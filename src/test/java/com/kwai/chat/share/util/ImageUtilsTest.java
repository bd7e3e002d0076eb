/*
 * Checks that ImageUtils.saveBitmapToFile creates a missing parent folder before writing, by
 * saving a 20x20 PNG under a share folder that does not yet exist in a temporary directory.
 */
package com.kwai.chat.share.util;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bitmapSavedForQqLandsInAFolderNotMadeYet() {
        // As QQProxy's /sdcard/share/qq.png, whose folder nothing else creates.
        File file = new File(tmp.getRoot(), "share/qq.png");
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);

        ImageUtils.saveBitmapToFile(bitmap, file, Bitmap.CompressFormat.PNG);

        // A non-empty file shows that both the folder and the encoded image were written.
        assertTrue(file.length() > 0);
    }
}
