/*
 * Static service for three jobs: short sounds decoded from text and played one at a time, keyboard
 * input kept as a queue of key ids plus per-id held counters, and byte records kept by slot in the
 * record store "RS". Key codes map to one or more ids through the parallel keyCodes and keyIds
 * tables; keyPressed fills the queue and counters, while dequeue and isKeyHeld read them.
 * loadSounds must run before playSound.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.rms.RecordStore;

/**
 * Provides static sound playback, a queue of key ids, per-key held counters and record store
 * access.
 */
public final class SoundManager {
    private static Sound[] sounds;
    private static Sound currentSound;
    private static int queueRead;
    private static int queueWrite;
    private static int[] queue;
    private static int[] heldCounts;
    /**
     * 48..57 are the character codes of '0' to '9'; a code not in the table is ignored.
     */
    private static final int[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, -6, -7 };
    /**
     * Parallel to keyCodes: entry i lists the key ids for key code i. Ids run 0..16 because
     * they index heldCounts.
     */
    private static final int[][] keyIds = { { 0 }, { 1 }, { 2, 10 }, { 3 }, { 4, 12 }, { 5, 14 }, { 6, 13 }, { 7 }, { 8, 11 }, { 9 }, {
            10 }, { 11 }, { 12 }, { 13 }, { 14 }, { 15 }, { 16 } };

    /**
     * Playback happens only while this is not 0; setVolume writes it.
     */
    public static int soundOn = 1;

    public static boolean enabled = true;

    public static void noOp(int volume, int density) {
    }

    public static void setVolume(int volume) {
        soundOn = volume;
    }

    public static void setEnabled(boolean enabled) {
        SoundManager.enabled = enabled;
    }

    public static void stopSound() {
        if (currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }
    }

    // Each byte is encoded as two characters 'A'..'P', high nibble first
    private static Sound decodeSound(String encoded) {
        // Subtraction binds tighter than the shift, so the first character's offset forms the high
        // nibble. Example: "BC" becomes (1 << 4) + 2 = 18; an odd final character is ignored.
        int length = encoded.length() / 2;
        byte[] data = new byte[length];
        int i = 0;

        for (int j = 0; j < length; j++) {
            data[j] = (byte)((encoded.charAt(i++) - 'A' << 4) + encoded.charAt(i++) - 'A');
        }

        return new Sound(data, 1);
    }

    public static void loadSounds(String[] encoded) {
        int count = encoded.length;
        sounds = new Sound[count];

        for (int i = 0; i < count; i++) {
            sounds[i] = decodeSound(encoded[i]);
        }
    }

    /**
     * Stops whatever is playing first, so at most one sound plays; errors from play are ignored.
     * index must be within the loaded sounds.
     */
    public static void playSound(int index, int loops) {
        if (soundOn == 0) {
            return;
        }

        stopSound();

        currentSound = sounds[index];

        try {
            currentSound.play(loops);
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops pending ids without touching the held counters.
     */
    public static void clearQueue() {
        queueWrite = queueRead;
    }

    /**
     * Unlike clearQueue, this also zeroes the held counters.
     */
    public static void flushQueue() {
        queueWrite = queueRead;
        clearHeld();
    }

    // Ring buffer of 20 entries; the oldest entry is dropped when full
    private static void enqueue(int keyId) {
        // Equal read and write mean empty, so at most 19 ids are kept: when a write catches up,
        // read moves past the oldest.
        queue[queueWrite++] = keyId;

        if (queueWrite >= 20) {
            queueWrite = 0;
        }

        if (queueWrite == queueRead) {
            queueRead++;
            if (queueRead >= 20) {
                queueRead = 0;
            }
        }
    }

    /**
     * Returns -66 when nothing is queued.
     */
    public static int dequeue() {
        if (queueRead == queueWrite) {
            return -66;
        }

        int value = queue[queueRead++];
        if (queueRead >= 20) {
            queueRead = 0;
        }

        return value;
    }

    public static boolean hasQueued() {
        return (queueRead != queueWrite);
    }

    static {
        heldCounts = new int[17];
        soundOn = 1;

        queueRead = 0;
        queueWrite = 0;

        queue = new int[20];
    }

    private static int[] findKeyIds(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) {
                return keyIds[i];
            }
        }

        return null;
    }

    /**
     * Takes a key id in 0..16, not a key code.
     */
    public static boolean isKeyHeld(int keyId) {
        return (heldCounts[keyId] > 0);
    }

    /**
     * Example: code 50 maps to ids 2 and 10, so both are queued in that order and become held;
     * afterwards only the ids of this key are held.
     */
    public static void keyPressed(int keyCode) {
        int[] ids = findKeyIds(keyCode);

        if (ids != null) {
            // Counters left over from earlier keys are dropped first.
            clearHeld();

            for (int i = 0; i < ids.length; i++) {
                int keyId = ids[i];

                enqueue(keyId);

                heldCounts[keyId]++;
            }
        }
    }

    /**
     * Counters never go below 0, so a release without a press has no effect.
     */
    public static void keyReleased(int keyCode) {
        int[] ids = findKeyIds(keyCode);

        if (ids == null) {
            return;
        }

        for (int i = 0; i < ids.length; i++) {
            int keyId = ids[i];

            if (heldCounts[keyId] > 0) {
                heldCounts[keyId]--;
            }
        }
    }

    public static void clearHeld() {
        for (int i = heldCounts.length; --i >= 0; ) {
            heldCounts[i] = 0;
        }
    }

    /**
     * Record ids start at 1, so slot 0 is record 1. Returns null when the store has no record for
     * slot or an error occurs; the store is closed in either case.
     */
    public static byte[] loadRecord(int slot) {
        byte[] data = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("RS", true);

            if (store.getNumRecords() > slot) {
                data = store.getRecord(slot + 1);
            }

        } catch (Exception exception) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception exception) {
            }
        }

        System.gc();

        return data;
    }

    /**
     * A slot the store already covers is overwritten; otherwise the data is appended as a new
     * record if getSizeAvailable reports room. Returns whether a write was made.
     */
    public static boolean saveRecord(int slot, byte[] data) {
        boolean success = false;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("RS", true);

            if (store.getNumRecords() <= slot) {
                if (store.getSizeAvailable() >= data.length) {
                    store.addRecord(data, 0, data.length);
                    success = true;
                }
            } else {
                store.setRecord(slot + 1, data, 0, data.length);
                success = true;
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception exception) {
            }
        }

        System.gc();

        return success;
    }
}
