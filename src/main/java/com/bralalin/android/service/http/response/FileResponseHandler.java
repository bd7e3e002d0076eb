/*
 * Saves a downloaded body to the file path given at construction and reports that File to
 * onSuccess. The bytes are written in full, replacing any existing file, on the thread that called
 * dispatchResponse. The charset is ignored, and the one-argument constructor delivers results on
 * the main thread.
 */
package com.bralalin.android.service.http.response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public abstract class FileResponseHandler extends ResponseHandler<File> {

    //保存文件的路径
    private String filePath;

    public FileResponseHandler(String filePath) {
        this(filePath, true);
    }

    public FileResponseHandler(String filePath,boolean isMainThread) {
        super(isMainThread);
        this.filePath = filePath;
    }

    @Override
    public File parse(byte[] data, Charset charset) throws IOException {
        return saveToFile(data, charset);
    }

    public File saveToFile(byte[] data, Charset charset) throws IOException {
        File file = new File(filePath);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            bufferedOutputStream.write(data);
            bufferedOutputStream.flush();
        } finally {
            bufferedOutputStream.close();
        }
        return file;
    }
}
