/*
 * Round-trips a small folder tree through ZipUtils.zip and unzip inside a JUnit temporary folder,
 * then compares a text file and a binary file exactly. It also covers zipping a missing source and
 * the trailing separator that FileUtils2.ensureDirPath adds.
 */
package com.kwai.chat.components.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A folder zipped and unzipped elsewhere comes back with its sub-folders and contents, as a
     * downloaded effect is unpacked.
     */
    @Test
    public void zipAndUnzipKeepTheTree() throws Exception {
        File src = tmp.newFolder("effect");
        // ensureDir creates both nested folders and returns the innermost one, which the image
        // goes into.
        File sub = FileUtils2.ensureDir(new File(src, "res/images"));
        Files.write(new File(src, "config.json").toPath(), "{\"name\":\"cat\"}".getBytes(StandardCharsets.UTF_8));
        byte[] image = new byte[20000];
        for (int i = 0; i < image.length; i++) {
            // The byte cast wraps every 256 values, giving varied binary content across all 20000
            // bytes.
            image[i] = (byte) i;
        }
        Files.write(new File(sub, "1.png").toPath(), image);

        File zip = new File(tmp.getRoot(), "effect.zip");
        assertTrue(ZipUtils.zip(src, zip));
        File dest = new File(tmp.getRoot(), "out/effect");
        // out/effect is not created beforehand, so unzip has to make it along with res/images.
        assertTrue(ZipUtils.unzip(zip, dest));

        assertEquals("{\"name\":\"cat\"}", new String(Files.readAllBytes(new File(dest, "config.json").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(image, Files.readAllBytes(new File(dest, "res/images/1.png").toPath()));
        // A source that does not exist makes zip return false.
        assertFalse(ZipUtils.zip(new File(tmp.getRoot(), "none"), new File(tmp.getRoot(), "none.zip")));
        assertEquals(dest.getPath() + "/", FileUtils2.ensureDirPath(dest.getPath()));
    }
}
