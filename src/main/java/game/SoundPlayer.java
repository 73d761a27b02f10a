package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI tracks, one at a time and looped. Track i is the resource names[i].
 * Every call is safe when the constructor never ran or a track cannot be loaded: the game then
 * stays silent.
 */
final class SoundPlayer {
    // The track last played; playing it again resumes it after stopAll.
    static int currentSound = -1;

    private static String[] names;
    private static Player player;
    private static int loaded = -1;

    SoundPlayer(String[] names, int[] lengths) {
        SoundPlayer.names = names;
    }

    // Loads the track into the player unless it is already there.
    static synchronized void prepare(int track) {
        if (player != null && loaded == track)
            return;
        try {
            if (player != null)
                player.close();
            // Both are cleared before loading, so a failed load leaves no track marked as loaded
            // and play() returns without starting anything.
            player = null;
            loaded = -1;
            // A null names or a bad index throws here and is swallowed, which keeps the game
            // silent.
            player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(names[track]), "audio/midi");
            // A loop count of -1 loops the track until it is stopped.
            player.setLoopCount(-1);
            player.prefetch();
            loaded = track;
        } catch (Exception e) {
        }
    }

    static synchronized void play(int track) {
        prepare(track);
        // The load failed, so there is nothing to start.
        if (loaded != track)
            return;
        currentSound = track;
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    static synchronized void stopAll() {
        if (player == null)
            return;
        try {
            player.stop();
        } catch (Exception e) {
        }
    }
}
