/*
 * Packs a folder tree into a zip file and unpacks a zip file into a folder. Both walk entries one
 * at a time and stream each file through copy with an 8 KB buffer. Failures are logged through
 * Tracer and reported as false. The outer zip stream is always closed quietly in a finally block.
 */
package com.kwai.chat.components.utils;

import com.kwai.chat.components.tracer.Tracer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zip打包与解包
 */
public class ZipUtils {

    /**
     * Packs every file under srcDir into outZip, with paths relative to srcDir. Returns false when
     * srcDir is not a folder or writing fails.
     */
    public static boolean zip(File srcDir, File outZip) {
        if (srcDir == null || !srcDir.isDirectory()) {
            return false;
        }
        ZipOutputStream out = null;
        try {
            // The FileOutputStream creates or truncates outZip before anything is added.
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outZip)));
            // An empty prefix keeps names relative: srcDir/a.txt becomes "a.txt" and
            // srcDir/sub/b.txt becomes "sub/b.txt".
            addDir(out, srcDir, "");
            // finish() writes the zip's central directory. Without it, closeQuietly could swallow
            // a failure in that final step, and true would be returned for a broken archive.
            out.finish();
            return true;
        } catch (IOException e) {
            Tracer.errorException(e);
            return false;
        } finally {
            StreamUtils.closeQuietly(out);
        }
    }

    private static void addDir(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder cannot be read; such a folder contributes no
        // entries.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = prefix + file.getName();
            // Folders get no entry of their own, only their files, so an empty folder does not
            // appear in the archive.
            if (file.isDirectory()) {
                addDir(out, file, name + "/");
            } else {
                // Each file needs putNextEntry before its bytes and closeEntry after them, in that
                // order. The input file is closed even when copying fails.
                out.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Unpacks zip into destDir, creating folders as needed. Entries that would land outside
     * destDir are skipped.
     */
    public static boolean unzip(File zip, File destDir) {
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(zip));
            // The separator is appended so a sibling such as "/data/out2" does not pass the prefix
            // test for "/data/out".
            String root = FileUtils2.ensureDir(destDir).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names come from the archive, and a name like "../x" may resolve outside
                // destDir.
                File target = new File(destDir, entry.getName());
                // getCanonicalPath resolves ".." and symbolic links, so the test applies to the
                // real target location.
                if (!target.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    FileUtils2.ensureDir(target);
                } else {
                    // Creates the parent folders first, because an archive may list a file before,
                    // or without, an entry for its folder.
                    FileUtils2.ensureDir(target.getParentFile());
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // Reading a ZipInputStream returns -1 at the end of the current entry, so
                        // copy takes exactly one entry's bytes.
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Tracer.errorException(e);
            return false;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read() may fill only part of the buffer; only count bytes are written, and -1 ends the
        // loop.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
