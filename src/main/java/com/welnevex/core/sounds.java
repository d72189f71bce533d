/*
 * Static sound layer for an Android activity: short PCM tracks are kept by AudioInfo under integer
 * handles, and a single MediaPlayer streams a raw resource looked up by name. init must run before
 * the media-player methods, which log an error through checkInit when no activity is set, and
 * shutdown releases both the tracks and the player. Track methods find the AudioInfo for a handle
 * and forward the call, while player methods all act on the shared s_mediaPlayer field. suspendAll
 * and resumeAll pause and restart both groups, with s_mediaPlayerWasPlaying recording whether the
 * player needs restarting.
 */
package com.welnevex.core;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.MediaPlayer;

public class sounds {

    /**
     * Set by init and cleared by shutdown; doMediaPlayerOpen reads the resources and package name
     * through it.
     */
    static Activity s_activity = null;
    /**
     * The one player used by every doMediaPlayer method; null when none is open or opening failed.
     */
    static MediaPlayer s_mediaPlayer = null;
    /**
     * Position the completion listener seeks back to; it is read at each completion, so a later
     * play call changes it for a listener already in place.
     */
    static int s_mediaPlayerLoopFromMSec = 0;
    /**
     * Whether the player was playing when suspendAll ran; resumeAll restarts the player only when
     * this is set.
     */
    static boolean s_mediaPlayerWasPlaying = false;

    static public void init(Activity activity) {
        s_activity = activity;
        AudioInfo.init();
    }
    
    static public void shutdown() {
        // Tracks are released before the player, and s_activity is cleared last because
        // doMediaPlayerClose runs checkInit.
        AudioInfo.shutdown();
        doMediaPlayerClose();
        s_activity = null;
    }

    /**
     * Only logs; the caller carries on, so a missing activity still surfaces later when
     * doMediaPlayerOpen uses it.
     */
    static void checkInit() {
        if (s_activity == null) {
            log.error("sounds not initialized");
        }
    }

    static public void verbose(String s) {
        log.print(s);
    }

    /**
     * Creates the track for handle, replacing any existing one, and returns false if the old track
     * cannot be removed, construction throws, or the new track is not found under handle
     * afterwards. channels 1 selects CHANNEL_OUT_STEREO and any other value CHANNEL_OUT_MONO; form
     * 1 selects 8-bit PCM and any other value 16-bit.
     */
    static boolean doFillAudioTrack(final int handle,
        final int freq, final int channels,
        final int form, final int size)
    {
        if (AudioInfo.hasAudioInfo(handle)) {
            verbose("Track with handle " + handle + " already exists");
            AudioInfo.removeAudioInfo(handle);
            if (AudioInfo.hasAudioInfo(handle)) {
                log.error("failed to remove audio track");
                return false;
            }
        }

        int conf, formcf;
        String confs, formcfs;

        if (channels == 1) {
            conf = AudioFormat.CHANNEL_OUT_STEREO;
            confs = "CHANNEL_OUT_STEREO";
        } else {
            conf = AudioFormat.CHANNEL_OUT_MONO;
            confs = "CHANNEL_OUT_MONO";
        }

        if (form == 1) {
            formcf = AudioFormat.ENCODING_PCM_8BIT;
            formcfs = "ENCODING_PCM_8BIT";
        } else {
            formcf = AudioFormat.ENCODING_PCM_16BIT;
            formcfs = "ENCODING_PCM_16BIT";
        }

        verbose("doFillAudioTrack: track: \n"
            + "{freq = " + freq
            + "\n size = " + size
            + "\n conf = " + confs
            + "\n form = " + formcfs
            + "\n"
        );

        AudioInfo ai = null;
        try {
            ai = new AudioInfo(handle, freq, conf, formcf, size);
        } catch (Exception e) {
            log.warning("Error creating AudioInfo: " + e.toString());
            return false;
        }
        // The constructor is expected to register itself under handle; if the lookup finds
        // nothing, the object is released so its track is not left allocated.
        if (!AudioInfo.hasAudioInfo(handle)) {
            log.error("failed to add audio info");
            ai.release();
            return false;
        }

        return true;
    }

    /**
     * Returns true whether or not handle had a track.
     */
    static boolean doDeleteAudioTrack(final int handle) {
        verbose("doDeleteAudioTrack: handle " + handle + "\n");
        AudioInfo.removeAudioInfo(handle);
        return true;
    }

    /**
     * No existence check is made here or in the forwarding methods below, so handle must come from
     * a successful doFillAudioTrack.
     */
    static boolean doPlayAudioTrack(final int handle) {
        verbose("doPlayAudioTrack: handle " + handle + "\n");
        AudioInfo.getAudioInfo(handle).play();
        return true;
    }

    static boolean doPauseAudioTrack(final int handle) {
        verbose("doPauseAudioTrack: handle " + handle + "\n");
        AudioInfo.getAudioInfo(handle).pause();
        return true;
    }

    static boolean doStopAudioTrack(final int handle) {
        verbose("doPauseAudioTrack: handle " + handle + "\n");
        AudioInfo.getAudioInfo(handle).stop();
        return true;
    }

    static int doGetAudioTrackPlayState(final int handle) {
        int state = AudioInfo.getAudioInfo(handle).getPlayState();
        log.info("doGetAudioTrackPlayState: handle " + handle + " has state " + state + "\n");
        return state;
    }

    static boolean doSetAudioVolume(final int handle, final float left, final float right) {
        AudioInfo.getAudioInfo(handle).setVolume(left, right);
        return true;
    }

    static boolean doSetAudioPlaybackRate(final int handle, final float rate) {
        AudioInfo.getAudioInfo(handle).setPlaybackRate(rate);
        return true;
    }

    static boolean doSetAudioLooping(final int handle, final boolean looping) {
        AudioInfo.getAudioInfo(handle).setLooping(looping);
        return true;
    }

    /**
     * Any open player is stopped and released first, so at most one exists. Returns false when no
     * raw resource has that name or MediaPlayer.create returns null, leaving s_mediaPlayer null in
     * both cases.
     */
    static boolean doMediaPlayerOpen(String rawName) {
        checkInit();

        log.info("doMediaPlayerOpen: " + rawName + "\n");

        if (s_mediaPlayer != null) {
            s_mediaPlayer.stop();
            s_mediaPlayer.release();
            s_mediaPlayer = null;
        }

        // Reset so that a resumeAll after this open does not start the new player.
        s_mediaPlayerWasPlaying = false;
        s_mediaPlayerLoopFromMSec = 0;

        log.info("doMediaPlayerOpen: getting id\n");

        int resid = s_activity.getResources().getIdentifier(rawName, "raw", s_activity.getPackageName());
        // getIdentifier yields 0 when nothing matches, e.g. the name "theme" with no raw resource
        // called theme.
        if (resid == 0) {
            log.warning("doMediaPlayerOpen: not found\n");
            return false;
        }

        log.info("doMediaPlayerOpen: creating MP\n");

        MediaPlayer mp = MediaPlayer.create(s_activity, resid);
        if (mp != null) {
            // The player's own loop flag stays off; looping is done by the completion listener in
            // doMediaPlayerPlay, which can restart from a point other than 0.
            mp.setLooping(false);
        }

        log.info("doMediaPlayerOpen: done\n");

        s_mediaPlayer = mp;
        if (s_mediaPlayer == null) {
            log.warning("doMediaPlayerOpen: failed to open '" + rawName + "'\n");
            return false;
        }

        return true;
    }

    /**
     * Stops and releases the player and drops the reference, so a later resumeAll has nothing to
     * restart.
     */
    static void doMediaPlayerClose() {
        checkInit();
        if (s_mediaPlayer == null) {
            log.info("doMediaPlayerClose: no media player initialized\n");
            return;
        }
        s_mediaPlayer.stop();
        s_mediaPlayer.release();
        s_mediaPlayer = null;
        s_mediaPlayerWasPlaying = false;
    }

    /**
     * Seeks to startMSec and starts playing. With looping, each completion seeks to loopFromMSec
     * and starts again, e.g. startMSec 0 and loopFromMSec 4000 play the opening once, then repeat
     * from 4 s to the end.
     */
    static void doMediaPlayerPlay(final boolean looping,
        final int startMSec, final int loopFromMSec)
    {
        log.info("doMediaPlayerPlay: looping=" + looping
            + " startMSec=" + startMSec
            + " loopFromMSec=" + loopFromMSec
            + "\n");

        checkInit();

        MediaPlayer mp = s_mediaPlayer;
        if (mp == null) {
            log.warning("doMediaPlayerPlay: no media player initialized\n");
            return;
        }

        mp.seekTo(startMSec);
        s_mediaPlayerLoopFromMSec = loopFromMSec;

        if (looping) {
            log.info("doMediaPlayerPlay: setting loop point\n");
            s_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer _mp) {
                    // After a reopen the field refers to a different player, so a callback from an
                    // older one is ignored.
                    if (_mp != s_mediaPlayer) {
                        log.warning("got completion for different mediaplayer\n");
                    } else {
                        _mp.seekTo(s_mediaPlayerLoopFromMSec);
                        _mp.start();
                    }
                }
            });
        } else {
            // A listener left by an earlier looping play would restart this one at its end.
            mp.setOnCompletionListener(null);
        }

        log.info("doMediaPlayerPlay: playing\n");
        mp.start();
    }

    static void doMediaPlayerSetVolume(final float left, final float right) {
        checkInit();
        final MediaPlayer mp = s_mediaPlayer;
        if (mp == null) {
            log.warning("doMediaPlayerSetVolume: no media player initialized\n");
            return;
        }
        mp.setVolume(left, right);
    }

    static void doMediaPlayerStop() {
        checkInit();
        final MediaPlayer mp = s_mediaPlayer;
        if (mp == null) {
            log.warning("doMediaPlayerStop: no media player initialized\n");
            return;
        }
        mp.pause();
    }

    static void doMediaPlayerPause() {
        checkInit();
        final MediaPlayer mp = s_mediaPlayer;
        if (mp == null) {
            log.warning("doMediaPlayerPause: no media player initialized\n");
            return;
        }
        mp.pause();
    }

    static void doMediaPlayerResume() {
        checkInit();
        final MediaPlayer mp = s_mediaPlayer;
        if (mp == null) {
            log.warning("doMediaPlayerResume: no media player initialized\n");
            return;
        }
        mp.start();
    }

    /**
     * Records whether the player was playing before pausing it, so a player already paused stays
     * paused after resumeAll; tracks are suspended through AudioInfo.
     */
    static void suspendAll() {
        log.info("MediaPlayer::suspendAll()\n");
        checkInit();
        final MediaPlayer mp = s_mediaPlayer;
        if (mp != null) {
            s_mediaPlayerWasPlaying = mp.isPlaying();
            if (s_mediaPlayerWasPlaying) {
                mp.pause();
            }
        } else {
            s_mediaPlayerWasPlaying = false;
        }
        AudioInfo.suspendAll();
    }

    static void resumeAll() {
        log.info("MediaPlayer::resumeAll()\n");
        // Tracks resume before the player.
        AudioInfo.resumeAll();
        checkInit();
        // The flag is true only if suspendAll saw a playing player; opening or closing a player
        // in between clears it.
        if (s_mediaPlayerWasPlaying) {
            s_mediaPlayer.start();
        }
    }
}
