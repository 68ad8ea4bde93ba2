import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound clips: WAV entries of the open pack, one player each. A clip whose player the host
 * cannot make (no audio device) is skipped.
 */
public final class AudioManager {
    // The clip playSound last asked for at a volume above 0, -1 before any
    public static int lastPlayed = -1;
    private static int volume = 100;
    private static Player[] players = new Player[0];
    private static byte[][] clips = new byte[0][];
    private static int[] loopCounts = new int[0];
    // Bit i: clip i was playing when pause() stopped it
    private static int pausedMask;

    public static synchronized void loadSound(int entry, int loops) {
        if (entry >= players.length) {
            Player[] p = new Player[entry + 1];
            byte[][] c = new byte[entry + 1][];
            int[] l = new int[entry + 1];
            System.arraycopy(players, 0, p, 0, players.length);
            System.arraycopy(clips, 0, c, 0, clips.length);
            System.arraycopy(loopCounts, 0, l, 0, loopCounts.length);
            players = p;
            clips = c;
            loopCounts = l;
        }
        clips[entry] = ResourceLoader.readEntry(entry);
        loopCounts[entry] = loops;
        create(entry);
    }

    // Replaces clip i's player with a new, prefetched one; null when the host fails.
    private static Player create(int i) {
        close(i);
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(clips[i]), "audio/x-wav");
            p.realize();
            p.prefetch();
            // 1 is the default; MicroEmulator's setLoopCount also starts the clip.
            if (loopCounts[i] != 1) {
                p.setLoopCount(loopCounts[i]);
            }
            players[i] = p;
            applyVolume(p);
        } catch (Exception e) {
        }
        return players[i];
    }

    private static void close(int i) {
        Player p = players[i];
        players[i] = null;
        if (p != null) {
            p.close();
        }
    }

    private static void applyVolume(Player p) {
        try {
            VolumeControl c = (VolumeControl) p.getControl("VolumeControl");
            if (c != null) {
                c.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays clip i from its start. A closed player is rebuilt first: MicroEmulator closes a
     * player once it stops (and reports every state as CLOSED).
     */
    public static synchronized void playSound(int i) {
        if (volume > 0) {
            lastPlayed = i;
            try {
                Player p = players[i];
                if (p.getState() == Player.CLOSED) {
                    p = create(i);
                }
                p.stop();
                p.setMediaTime(0);
                applyVolume(p);
                p.start();
            } catch (Exception e) {
            }
        }
    }

    public static synchronized void setVolume(int level) {
        volume = level;
        for (int i = players.length; --i >= 0; ) {
            if (players[i] != null) {
                applyVolume(players[i]);
            }
        }
    }

    public static synchronized void pause() {
        halt(true);
    }

    public static synchronized void resume() {
        for (int i = players.length; --i >= 0; ) {
            if ((pausedMask & (1 << i)) != 0) {
                try {
                    players[i].start();
                } catch (Exception e) {
                }
            }
        }
        pausedMask = 0;
    }

    public static synchronized void stop() {
        halt(false);
    }

    // Stops every clip; with remember, the playing ones are kept for resume().
    private static void halt(boolean remember) {
        pausedMask = 0;
        for (int i = players.length; --i >= 0; ) {
            Player p = players[i];
            if (p != null) {
                try {
                    if (remember && p.getState() == Player.STARTED) {
                        pausedMask |= 1 << i;
                    }
                    p.stop();
                } catch (Exception e) {
                }
            }
        }
    }

    public static synchronized void release() {
        for (int i = players.length; --i >= 0; ) {
            close(i);
        }
    }
}
