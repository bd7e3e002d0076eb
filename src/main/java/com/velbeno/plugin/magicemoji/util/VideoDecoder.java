/*
 * Declares a frame-by-frame video reader and a default implementation backed by
 * MediaMetadataRetriever. open() must run first: it sets the data source, takes the width and
 * height from one decoded frame, and reads the duration in milliseconds. nextBitmap() then fetches
 * the frame at the current position and steps forward by getDelay(), while seekByTime() moves that
 * position.
 */
package com.velbeno.plugin.magicemoji.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

public interface VideoDecoder {
    void open(File videoFile);

    boolean nextBitmap(Bitmap bmp);

    void seekByTime(long millis);

    int getWidth();

    int getHeight();

    int getDelay();

    long getDuration();

    void close();

    class DefaultDecoder implements VideoDecoder {
        MediaMetadataRetriever mRetriever;
        private long mCurrentPosition;
        private int mVideoDuration;
        private int mWidth;
        private int mHeight;

        {
            mRetriever = new MediaMetadataRetriever();
        }

        @Override
        public void open(File videoFile) {
            mRetriever.setDataSource(videoFile.getAbsolutePath());

            Bitmap bmp = mRetriever.getFrameAtTime();
            mWidth = bmp.getWidth();
            mHeight = bmp.getHeight();

            bmp.recycle();

            mVideoDuration = Integer
                    .parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }

        @Override
        public boolean nextBitmap(Bitmap bmp) {
            // The position is kept in milliseconds and multiplied by 1000 because getFrameAtTime
            // takes microseconds. After seekByTime(1000), this call asks for the frame at
            // 1,000,000 µs and leaves the position at 1050.
            Bitmap retBmp = mRetriever.getFrameAtTime(mCurrentPosition * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST).copy(Bitmap.Config.ARGB_8888, true);
            mCurrentPosition += getDelay();

            // The buffer is sized from the caller's bitmap and rewound to 0 after filling, so the
            // copy into that bitmap starts at its first pixel.
            ByteBuffer buf = ByteBuffer.allocateDirect(bmp.getRowBytes() * bmp.getHeight());
            retBmp.copyPixelsToBuffer(buf);
            ((Buffer) buf).position(0);
            bmp.copyPixelsFromBuffer(buf);

            retBmp.recycle();

            return true;
        }

        @Override
        public void seekByTime(long millis) {
            mCurrentPosition = millis;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public int getDelay() {
            // A fixed 50 ms step, which gives 20 frames per second of video time.
            return 50;
        }

        @Override
        public long getDuration() {
            return mVideoDuration;
        }

        @Override
        @SneakyThrows
        public void close() {
            mRetriever.release();
        }
    }
}
