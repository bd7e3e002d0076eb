/*
 * Checks that the audio filter starts looping music only after a drawn frame carries a face with
 * an open mouth, and pauses it once the faces go away. Robolectric's shadow media player is given
 * fake media info for the music path. A create listener captures each new player and its shadow.
 * The await helper polls them because the player appears and changes state some time after the
 * call that causes it.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.media.MediaPlayer;

import com.velbeno.gifshow.magicemoji.AudioSource;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioFilterTest {
    private static final String MUSIC = "/sdcard/effect/bgm.mp3";
    private static final FloatBuffer CUBE = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.CUBE_VERTICES);
    private static final FloatBuffer TEX = TextureRotationUtil.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    /**
     * Polls up to 200 times with 10 ms sleeps, about two seconds, until a player has been captured
     * and reached the wanted state, then asserts that state. If no player was ever created,
     * player.get() is still null and the last line throws NullPointerException instead of failing
     * the assertion.
     */
    private static void await(AtomicReference<ShadowMediaPlayer> player, ShadowMediaPlayer.State state)
            throws InterruptedException {
        for (int i = 0; i < 200 && (player.get() == null || player.get().getState() != state); ++i) {
            Thread.sleep(10);
        }
        assertEquals(state, player.get().getState());
    }

    @Test
    public void musicPlaysWhileMouthIsOpenAndStopsWithoutFace() throws InterruptedException {
        // Registers a 3000 ms duration with no preparation delay for this path, so the shadow
        // player can prepare this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MUSIC), new ShadowMediaPlayer.MediaInfo(3000, 0));
        final AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        final AtomicReference<MediaPlayer> created = new AtomicReference<>();
        // Runs for each MediaPlayer created; the atomic references let the test thread read the
        // latest player and shadow.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            created.set(mediaPlayer);
            player.set(shadow);
        });

        // Loop mode 1 loops; the music needs a face with the mouth open (expression 1).
        AudioFilter filter = new AudioFilter(MUSIC, 1, true, 1);
        filter.init();
        filter.setFaces(new FaceInfo[]{TestFaces.face(false)});
        filter.onDraw(1, CUBE, TEX);
        // With a shut mouth nothing may be created, so a short wait is followed by a check that no
        // player exists.
        Thread.sleep(50);
        assertNull(player.get());

        filter.setFaces(new FaceInfo[]{TestFaces.face(true)});
        filter.onDraw(1, CUBE, TEX);
        await(player, ShadowMediaPlayer.State.STARTED);
        assertTrue(created.get().isLooping());
        assertEquals(MUSIC, filter.getAudioInfo().path);

        // Null faces count as no face: the player ends up paused rather than released, and the
        // audio info then holds one segment.
        filter.setFaces(null);
        await(player, ShadowMediaPlayer.State.PAUSED);
        AudioSource.AudioSegment[] segments = filter.getAudioInfo().segments;
        assertEquals(1, segments.length);
        filter.destroy();
    }
}
