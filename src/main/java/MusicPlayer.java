/*
 * Plays one audio resource at a time through a single MMAPI Player. playMidi loads /t_<id>.mid and
 * starts it looping. playWav only creates a player for /w_<id>.wav; restart then realizes it and
 * plays it once at GameCanvas.sfxVolume, so those two calls go in that order. stop releases the
 * player, and failures throughout are swallowed.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private Player player;
    private VolumeControl volumeControl;
    /**
     * playMidi and applyVolume apply volumeLevel; restart uses GameCanvas.sfxVolume instead.
     */
    public int volumeLevel = 0;
    public int currentTrack = -1;
    public boolean playing;

    public static void probeMidi() {
        try {
            Manager.createPlayer(null, "audio/midi");
        } catch (Exception e) {
            // Probe failures intentionally swallowed.
        }
    }

    public final void playMidi(int noteId) {
        // A repeat id is skipped only while playing, so a track that has stopped is loaded again.
        if (currentTrack == noteId && playing) {
            return;
        }

        currentTrack = noteId;
        if (noteId == -1) {
            // Track id -1 means "no track": the current player is stopped and nothing is loaded.
            stop();
            return;
        }

        try {
            stop();
            InputStream resource = "".getClass().getResourceAsStream("/t_" + noteId + ".mid");
            player = Manager.createPlayer(resource, "audio/midi");
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track indefinitely.
            player.setLoopCount(-1);
            volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel);
            player.start();
            // If any step above throws, playing stays false because stop already cleared it.
            playing = true;
        } catch (Throwable e) {
        }
    }

    public static void probeWav() {
        try {
            Manager.createPlayer(null, "audio/x-wav");
        } catch (Exception e) {
            // Probe failures intentionally swallowed.
        }
    }

    public final void restart() {
        try {
            player.realize();
            player.prefetch();
            playing = true;
            // A loop count of 1 plays the clip a single time.
            player.setLoopCount(1);
            volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            volumeControl.setLevel(GameCanvas.sfxVolume);
            player.start();
        } catch (Throwable e) {
        }
    }

    public final void playWav(int noteId) {
        if (noteId == -1) {
            return;
        }

        if (currentTrack == noteId) {
            // Returns regardless of the playing flag, so a repeated track is not reloaded.
            return;
        }

        currentTrack = noteId;
        try {
            // The earlier player is closed before the new one takes its place.
            stop();
            InputStream resource = "".getClass().getResourceAsStream("/w_" + noteId + ".wav");
            player = Manager.createPlayer(resource, "audio/x-wav");
        } catch (Throwable e) {
        }
    }

    public final void stop() {
        // playing is cleared first, so it reads false even when releasing the player throws.
        playing = false;
        try {
            if (player != null) {
                player.deallocate();
                player.close();
                player = null;
                volumeControl = null;
            }
        } catch (Exception e) {
        }
    }

    public final void applyVolume() {
        // When nothing is playing, the control is dropped, and a new level only reaches a player
        // through the next playMidi.
        if (!playing) {
            volumeControl = null;
        }

        if (volumeControl != null) {
            volumeControl.setLevel(volumeLevel);
        }
    }
}
