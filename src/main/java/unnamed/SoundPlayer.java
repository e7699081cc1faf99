package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One sound of MahjongGame.soundEffects. Every sound is silent while sound is off, and a sound
 * whose file is missing, or that the phone cannot make or start, is skipped.
 */
public final class SoundPlayer implements PlayerListener {
    // the background sound last started with setState(0)
    public static SoundPlayer player;
    /**
     * Checked only by play. setMuted(true) also stops every sound, while playSequence follows
     * GameScreen.soundOn instead.
     */
    public static boolean muted;

    // 0 while playing
    public int state = 1;
    /**
     * null when the file is missing or the player could not be made or prefetched. Every use
     * checks for it.
     */
    private Player sound;
    /**
     * Kept so that END_OF_MEDIA leaves a looping sound's state at 0.
     */
    private boolean looping;

    public static final SoundPlayer load(String name, LoadingBar loader) {
        SoundPlayer result = new SoundPlayer();
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(ResourceManager.folder + name + ".wav");
            if (in != null) {
                result.sound = Manager.createPlayer(in, "audio/x-wav");
                result.sound.addPlayerListener(result);
            }
        } catch (Throwable e) {
            result.sound = null;
        }
        ResourceManager.advance(loader);
        return result;
    }

    // Plays the sound count times; -1 loops it.
    public final void play(int count) {
        if (muted || sound == null) {
            return;
        }
        try {
            // Stopped and rewound first, so a sound that is already playing restarts from the
            // beginning.
            sound.stop();
            sound.setMediaTime(0L);
            sound.setLoopCount(count);
            sound.start();
            looping = count == -1;
            state = 0;
        } catch (Throwable e) {
            // A failed start leaves state 1, the same as not playing.
            state = 1;
        }
    }

    // State 0 starts this sound as the looping background sound.
    public final void setState(int s) {
        if (s == 0) {
            player = this;
            play(-1);
        } else {
            stop();
        }
    }

    public final void prefetch() {
        try {
            if (sound != null) {
                sound.prefetch();
            }
        } catch (Throwable e) {
            // A sound that fails to prefetch is dropped, so later play calls skip it.
            sound = null;
        }
    }

    private void stop() {
        state = 1;
        try {
            if (sound != null) {
                sound.stop();
            }
        } catch (Throwable e) {
        }
    }

    public final void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) && !looping) {
            state = 1;
        }
    }

    public static final void stopAll() {
        if (MahjongGame.soundEffects != null) {
            for (int i = 0; i < MahjongGame.soundEffects.length; i++) {
                // Each entry must be non-null. load never returns null.
                MahjongGame.soundEffects[i].stop();
            }
        }
    }

    // the select sound
    public static final void play() {
        if (MahjongGame.soundEffects != null) {
            MahjongGame.soundEffects[0].play(1);
        }
    }

    public static final void setMuted(boolean mute) {
        muted = mute;
        if (mute) {
            stopAll();
        }
    }

    // Sets the sound on or off and confirms it with the select sound when on.
    public static final void playSound(boolean mute) {
        setMuted(mute);
        play();
    }

    // A beep of the given length in milliseconds when sound is on.
    public static final void playSequence(int length) {
        if (GameScreen.soundOn) {
            try {
                // Note 72 is the C one octave above middle C (60), played at volume 100, the
                // maximum. A failed tone is ignored.
                Manager.playTone(72, length, 100);
            } catch (Throwable e) {
            }
        }
    }
}
