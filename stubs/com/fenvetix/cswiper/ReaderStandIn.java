/*
 * A stand-in for the card reader on the headset jack, for Robolectric. It is no reader: it plugs in
 * and out through the sticky ACTION_HEADSET_PLUG broadcast, and puts the reply frames that it is
 * given on the microphone (ShadowAudioRecord's source) as the reader's audio, whatever was played.
 */
package com.fenvetix.cswiper;

import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

public final class ReaderStandIn {

    private static final int SAMPLING_RATE = 44100;
    private static final double SAMPLES_PER_BIT = SAMPLING_RATE / 2000.0;
    private static final int SILENCE = (int) (0.3 * SAMPLING_RATE);
    private static final short LEVEL = 20000;

    private ReaderStandIn() {
    }

    public static void plugIn(Context context) {
        broadcastPlug(context, 1);
    }

    public static void pullOut(Context context) {
        broadcastPlug(context, 0);
    }

    private static void broadcastPlug(Context context, int state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", state);
        intent.putExtra("microphone", state);
        context.sendStickyBroadcast(intent);
        // The plug event reaches the registered receivers at once, as it would on a phone.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The reader's reply to the next command: the frames' audio on the microphone, then silence.
     */
    public static void answer(int[]... frames) {
        final short[] audio = audio(frames);

        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int next = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // A real microphone takes sizeInShorts / 44100 s to fill a read.
                try {
                    // isBlocking is ignored here: every read waits and then fills all sizeInShorts
                    // samples, unlike AudioRecord, whose non-blocking read returns at once with
                    // only the samples already captured.
                    Thread.sleep(sizeInShorts * 1000L / SAMPLING_RATE);
                } catch (InterruptedException ignored) {
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = next < audio.length ? audio[next++] : 0;
                }
                return sizeInShorts;
            }
        });
    }

    /**
     * Each frame is given without its CRC. On the wire it becomes 80 zero bits, the start byte 0x01,
     * the frame's bytes, their CRC-8 and one zero byte, Manchester coded at 2000 baud (a 1 is low
     * then high), after 0.3 s of silence. Silence follows the last frame.
     */
    public static short[] audio(int[]... frames) {
        int length = SILENCE;
        for (int[] frame : frames) {
            length += SILENCE + (int) Math.ceil((frame.length + 13) * 8 * SAMPLES_PER_BIT);
        }
        short[] audio = new short[length];

        int position = 0;
        for (int[] frame : frames) {
            position += SILENCE;

            int[] wire = new int[frame.length + 13];
            wire[10] = 0x01;
            System.arraycopy(frame, 0, wire, 11, frame.length);
            wire[wire.length - 2] = crc8(frame);

            for (int bit = 0; bit < wire.length * 8; bit++) {
                boolean one = (wire[bit / 8] & (0x80 >> (bit % 8))) != 0;
                int start = position + (int) Math.round(bit * SAMPLES_PER_BIT);
                int end = position + (int) Math.round((bit + 1) * SAMPLES_PER_BIT);
                int split = (start + end) / 2;
                for (int i = start; i < end; i++) {
                    audio[i] = (i < split) == one ? -LEVEL : LEVEL;
                }
            }
            position += (int) Math.round(wire.length * 8 * SAMPLES_PER_BIT);
        }
        return audio;
    }

    /**
     * CRC-8, polynomial 0x07, starting from 0.
     */
    private static int crc8(int[] bytes) {
        int crc = 0;
        for (int value : bytes) {
            crc ^= value;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }
}
