/*
 * Estimates loudness in decibels from 16-bit little-endian PCM bytes.
 */
package com.velbeno.plugin.magicemoji.util;

public class AudioUtils {
    public static int getDecibel(byte[] audioData, int offset, int len) {
        // Silent input leaves v at 0, so log10 gives negative infinity and the result is
        // Integer.MIN_VALUE; len 0 gives NaN, which casts to 0.
        long v = 0;
        // 将 buffer 内容取出，进行平方和运算
        for (int i = 0; i < len; i += 2) {
            short x = byteToShort(audioData, offset + i);
            v += x * x;
        }
        // 平方和除以数据总长度，得到音量大小。
        return (int) (10 * Math.log10((double) v / len));
    }


    public static short byteToShort(byte[] byteData, int offset) {
        // Low byte first: the bytes 0x34, 0x12 give 0x1234.
        return (short) ((0xff & byteData[offset + 0]) | (0xff & byteData[offset + 1]) << 8);
    }
}
