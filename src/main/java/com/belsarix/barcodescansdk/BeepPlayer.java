/*
 * Wraps one SoundPool: load registers a raw resource under an id chosen by the caller, and play
 * looks that id up and starts the sound.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

// Plays short raw sounds, each loaded under an id of the caller's choice.
class BeepPlayer {

    private final Context context;
    /**
     * Limited to a single stream.
     */
    private final SoundPool pool = new SoundPool.Builder().setMaxStreams(1).build();
    private final SparseIntArray sounds = new SparseIntArray();

    BeepPlayer(Context context) {
        this.context = context;
    }

    void load(int id, int rawResId) {
        // SoundPool loads asynchronously, so a play call made right after load may stay silent;
        // loading the same id again replaces its entry.
        this.sounds.put(id, this.pool.load(this.context, rawResId, 1));
    }

    void play(int id, boolean loop) {
        int sound = this.sounds.get(id, 0);
        // 0 marks an id that was never loaded here, so play does nothing for it.
        if (sound == 0) return;
        // A loop count of -1 repeats until stopped, and 0 plays once; both channels play at full
        // volume.
        this.pool.play(sound, 1.0f, 1.0f, 1, loop ? -1 : 0, 1.0f);
    }
}
