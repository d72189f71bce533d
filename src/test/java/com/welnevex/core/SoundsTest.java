/*
 * Covers both sound paths. Effects are AudioInfo tracks filled and kept by handle. Music is a
 * single MediaPlayer opened from a raw resource by name. suspendAll pauses both and resumeAll
 * restarts them, but only what was playing.
 */
package com.welnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * sounds as the engine calls it, after the renderer's first surface has initialized it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

	therunactivity m_activity;

	@Before
	public void start() throws Exception {
		m_activity = Robolectric.buildActivity(therunactivity.class).setup().get();
		GlThread.createSurface(m_activity);
	}

	@Test
	public void tracksPlayPauseStopAndResumeOnlyWhatWasPlaying() {
		assertTrue(sounds.doFillAudioTrack(1, 22050, 1, 0, 4096));
		assertTrue(sounds.doFillAudioTrack(2, 11025, 0, 1, 1024));
		// A freshly filled static track stays stopped until it is played.
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, sounds.doGetAudioTrackPlayState(1));
		sounds.doPlayAudioTrack(1);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, sounds.doGetAudioTrackPlayState(1));
		sounds.doPauseAudioTrack(1);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, sounds.doGetAudioTrackPlayState(1));
		sounds.doStopAudioTrack(1);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, sounds.doGetAudioTrackPlayState(1));

		AudioInfo first = AudioInfo.getAudioInfo(1);
		// Filling handle 1 again registers a new AudioInfo under it instead of reusing the old
		// track.
		assertTrue(sounds.doFillAudioTrack(1, 22050, 1, 0, 4096));
		assertNotSame(first, AudioInfo.getAudioInfo(1));

		sounds.doPlayAudioTrack(1);
		// Track 2 was never played, so suspendAll leaves it out and resumeAll does not start it.
		sounds.suspendAll();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, sounds.doGetAudioTrackPlayState(1));
		sounds.resumeAll();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, sounds.doGetAudioTrackPlayState(1));
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, sounds.doGetAudioTrackPlayState(2));

		sounds.doDeleteAudioTrack(1);
		assertFalse(AudioInfo.hasAudioInfo(1));
		// With the handle gone, the test expects doPlayAudioTrack to throw a NullPointerException.
		assertThrows(NullPointerException.class, () -> sounds.doPlayAudioTrack(1));
	}

	@Test
	public void musicLoopsFromItsLoopPointAndSuspendsWithTheGame() {
		int id = m_activity.getResources().getIdentifier("music", "raw", m_activity.getPackageName());
		// ShadowMediaPlayer takes 1000 as the length in ms and 0 as the preparation delay for this
		// resource URI.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://" + m_activity.getPackageName() + "/" + id),
				new ShadowMediaPlayer.MediaInfo(1000, 0));

		assertTrue(sounds.doMediaPlayerOpen("music"));
		// Trace: playing from 0 with a loop point at 400, the player reaches the 1000 ms end,
		// jumps to 400 and runs another 100 ms, so the position after 1100 ms is 500.
		sounds.doMediaPlayerPlay(true, 0, 400);
		assertTrue(sounds.s_mediaPlayer.isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(sounds.s_mediaPlayer.isPlaying());
		assertEquals(500, sounds.s_mediaPlayer.getCurrentPosition());

		sounds.suspendAll();
		assertFalse(sounds.s_mediaPlayer.isPlaying());
		sounds.resumeAll();
		assertTrue(sounds.s_mediaPlayer.isPlaying());

		// With looping off, playback restarts from 0 and has stopped by the 1000 ms end.
		sounds.doMediaPlayerPlay(false, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(sounds.s_mediaPlayer.isPlaying());

		// Closing while suspended must leave nothing for resumeAll to restart, so s_mediaPlayer
		// stays null.
		sounds.doMediaPlayerPlay(false, 0, 0);
		sounds.suspendAll();
		sounds.doMediaPlayerClose();
		sounds.resumeAll();
		assertNull(sounds.s_mediaPlayer);

		// A name with no raw resource makes open answer false.
		assertFalse(sounds.doMediaPlayerOpen("nosuchmusic"));
	}
}
