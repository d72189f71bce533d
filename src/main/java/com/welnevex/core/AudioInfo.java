package com.welnevex.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One sound effect: a static AudioTrack filled with the engine's samples, kept under its handle.
 */
class AudioInfo {

	/**
	 * Empties both collections without releasing any track; shutdown releases them first.
	 */
	static void init() {
		s_audioInfos.clear();
		s_suspended.clear();
	}

	static void shutdown() {
		for (AudioInfo ai : s_audioInfos.values()) {
			ai.release();
		}
		// Clearing after release leaves no released track reachable through getAudioInfo or
		// resumeAll.
		init();
	}

	static boolean hasAudioInfo(int handle) {
		return s_audioInfos.containsKey(handle);
	}

	static AudioInfo getAudioInfo(int handle) {
		return s_audioInfos.get(handle);
	}

	static void removeAudioInfo(int handle) {
		AudioInfo ai = s_audioInfos.remove(handle);
		if (ai != null) {
			// A removed track must leave s_suspended too, or resumeAll would play a released
			// track.
			s_suspended.remove(ai);
			ai.release();
		}
	}

	// Pauses the tracks that are playing; resumeAll plays only those again
	static void suspendAll() {
		// Only tracks playing at this call are recorded; paused or stopped ones stay that way on
		// resume.
		s_suspended.clear();
		for (AudioInfo ai : s_audioInfos.values()) {
			if (ai.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				ai.pause();
				s_suspended.add(ai);
			}
		}
	}

	static void resumeAll() {
		for (AudioInfo ai : s_suspended) {
			ai.play();
		}
		s_suspended.clear();
	}

	/**
	 * Makes a static track of size bytes, fills it with the engine's samples for this handle and
	 * registers it under the handle.
	 */
	AudioInfo(int handle, int freq, int channelConfig, int encoding, int size) {
		m_freq = freq;
		m_track = new AudioTrack(AudioManager.STREAM_MUSIC, freq, channelConfig, encoding, size,
				AudioTrack.MODE_STATIC);

		byte[] samples = new byte[size];
		// A static track plays only what was written, so the samples are fetched and written
		// before any play.
		nativeGetSamples(handle, samples);
		m_track.write(samples, 0, size);

		// Any encoding but 8-bit is counted as 2 bytes per sample.
		int bytesPerSample = (encoding == AudioFormat.ENCODING_PCM_8BIT) ? 1 : 2;
		// Frames, not bytes. For example, 4096 bytes of 16-bit stereo make 4096 / (2 * 2) = 1024
		// frames.
		m_frames = size / (bytesPerSample * m_track.getChannelCount());

		// A second AudioInfo for the same handle replaces the map entry.
		s_audioInfos.put(handle, this);
	}

	void release()           { m_track.release(); }
	void play()              { m_track.play(); }
	void pause()             { m_track.pause(); }
	void stop()              { m_track.stop(); }
	int  getPlayState()      { return m_track.getPlayState(); }

	@SuppressWarnings("deprecation")
	void setVolume(float left, float right) {
		m_track.setStereoVolume(left, right);
	}

	// 1.0 plays at the track's own frequency
	void setPlaybackRate(float rate) {
		// The cast truncates. For example, 22050 Hz at rate 0.5 gives 11025 Hz.
		m_track.setPlaybackRate((int) (m_freq * rate));
	}

	// Loops the whole buffer forever, or not at all
	void setLooping(boolean looping) {
		if (looping) {
			// The end point is in frames, and a count of -1 loops without end.
			m_track.setLoopPoints(0, m_frames, -1);
		} else {
			// Zero points and a zero count turn looping off.
			m_track.setLoopPoints(0, 0, 0);
		}
	}

	// Copies the engine's samples for handle into data
	static native void nativeGetSamples(int handle, byte[] data);

	static final HashMap<Integer, AudioInfo> s_audioInfos = new HashMap<Integer, AudioInfo>();
	static final ArrayList<AudioInfo>        s_suspended  = new ArrayList<AudioInfo>();

	AudioTrack m_track;
	int        m_freq;
	int        m_frames;
}
