/*
 * Describes a source of audio: getAudioInfo returns a file path with an array of segments, each
 * holding three long values (offset, seek, length), and getCurrentPosition returns an int
 * position. The two nested classes are plain mutable holders with public fields and no validation.
 */
package com.velbeno.gifshow.magicemoji;

import java.util.Arrays;

public interface AudioSource {

    class AudioSegment {
        public long offset;
        public long seek;
        public long length;

        public AudioSegment(long offset, long seek, long length) {
            this.offset = offset;
            this.seek = seek;
            this.length = length;
        }

        @Override
        public String toString() {
            return "AudioSegment{" +
                    "offset=" + offset +
                    ", seek=" + seek +
                    ", length=" + length +
                    '}';
        }
    }

    class AudioInfo {
        public String path;

        public AudioSegment[] segments;

        public AudioInfo(String bgmPath, AudioSegment[] segments) {
            this.path = bgmPath;
            this.segments = segments;
        }

        @Override
        public String toString() {
            // The label prints "srcPath" for the path field, and Arrays.toString renders each
            // segment through its own toString, or prints "null" when the array is null.
            return "AudioInfo{" +
                    "srcPath='" + path + '\'' +
                    ", segments=" + Arrays.toString(segments) +
                    '}';
        }
    }

    AudioInfo getAudioInfo();

    int getCurrentPosition();
}
