/*
 * Plays looping MIDI tracks through one shared Player, all in static state. playFile reopens the
 * player only when the path changes or forceReload is set, so repeated requests for the same track
 * leave it playing. Volume 0 stands for sound off, and turning sound back on reopens currentTrack
 * and starts it.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    public static Player player = null;
    public static boolean soundOn = true;
    public static String currentTrack = null;
    public static int volume = 0;
    public static boolean playing = false;
    /**
     * Indexed by playTrack, 0 to 3.
     */
    public static String[] trackFiles = {
        "theme.mid",
        "town.mid",
        "cave.mid",
        "evil.mid"
    };
    public static String requestedFile = "";
    public static boolean forceReload = false;

    public static void playTrack(int index) {
        playFile("/sound/" + trackFiles[index]);
    }

    public static void playFile(String file) {
        // Because the stored volume is applied first, a stored 0 keeps sound off on every play
        // request.
        setVolume(volume);
        if (!file.equals(requestedFile) || forceReload) {
            stopPlayer();
            if (player != null) player.close();
            openPlayer(file);
            startPlayer();
        }
        requestedFile = file;
        forceReload = false;
    }

    /**
     * Outside the world view the state picks a track; for example, state 4 plays cave.mid (index
     * 2). States not listed keep the current music playing.
     */
    public static void playForState(int state) {
        if (GameScreen.inWorld) {
            playTrack(0);
        } else {
            switch (state) {
                case 1:
                case 6:
                    playTrack(1);
                    return;
                case 2:
                case 4:
                case 8:
                    playTrack(2);
                    return;
                case 3:
                case 5:
                case 10:
                    playTrack(3);
                    return;
                case 7:
                case 9:
                case 11:
                    playTrack(0);
                    return;
                default:
                    return;
            }
        }
    }

    public static void openPlayer(String path) {
        try {
            if (soundOn) {
                if (player != null) player.close();
                // Loop count -1 repeats the track until it is stopped.
                player = Manager.createPlayer(new Object().getClass().getResourceAsStream(path), "audio/midi");
                player.prefetch();
                player.setLoopCount(-1);
                setVolume(volume);
            }
            // Recorded even while sound is off, so setEnabled can open it later.
            currentTrack = path;
        } catch (Exception e) {}
    }

    public static void startPlayer() {
        try {
            // The playing flag stops a second start on a player that is already running.
            if (soundOn && !playing && player != null) {
                player.start();
                playing = true;
            }
        } catch (Exception e) {}
    }

    public static void stopPlayer() {
        try {
            if (player != null && playing) player.stop();
            playing = false;
        } catch (Exception e) {}
    }

    public static void setVolume(int amount) {
        // Zero only disables sound; the previous volume stays stored.
        if (amount == 0) {
            setEnabled(false);
        } else {
            // Stored first, so the player that setEnabled reopens gets this level and not a mute 0.
            volume = amount;
            setEnabled(true);
            try {
                if (player != null) {
                    ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(amount);
                }
            } catch (Exception e) {}
        }
    }

    public static void setEnabled(boolean enabled) {
        // Only a change from off to on reopens and starts the track.
        boolean wasOn = soundOn;
        soundOn = enabled;
        if (soundOn) {
            if (!wasOn && currentTrack != null) {
                openPlayer(currentTrack);
                startPlayer();
            }
        } else {
            stopPlayer();
        }
    }
}
