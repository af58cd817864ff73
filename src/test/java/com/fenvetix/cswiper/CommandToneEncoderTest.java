package com.fenvetix.cswiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandToneEncoderTest {

    /**
     * The 0.2 s, 1 kHz lead-in tone: 8820 samples of two bytes.
     */
    private static final int LEAD_IN = 17640;

    @Test
    public void eachCommandAndFlagHasItsTone() {
        byte[] swipe = CommandToneEncoder.encodeCommand(CommandToneEncoder.CommandCode.ENABLE_SWIPE, false, false);
        // Each tolerance is about 1% of the expected frequency.
        assertEquals(1000, frequency(swipe, 0, LEAD_IN), 10);
        assertEquals(5000, frequency(swipe, LEAD_IN, swipe.length), 50);

        byte[] legacySwipe = CommandToneEncoder.encodeCommand(CommandToneEncoder.CommandCode.ENABLE_SWIPE, false, true);
        assertEquals(9000, frequency(legacySwipe, LEAD_IN, legacySwipe.length), 50);

        byte[] pin = CommandToneEncoder.encodeCommand(CommandToneEncoder.CommandCode.PIN_ENTRY, false, false);
        assertEquals(7000, frequency(pin, LEAD_IN, pin.length), 50);
        byte[] legacyPin = CommandToneEncoder.encodeCommand(CommandToneEncoder.CommandCode.PIN_ENTRY, false, true);
        assertEquals(8000, frequency(legacyPin, LEAD_IN, legacyPin.length), 50);

        byte[] ksn = CommandToneEncoder.encodeCommand(CommandToneEncoder.CommandCode.GET_KSN_BLOCKED, false, false);
        assertEquals(2000, frequency(ksn, LEAD_IN, ksn.length), 20);
        byte[] fallbackKsn = CommandToneEncoder.encodeCommand(CommandToneEncoder.CommandCode.GET_KSN_BLOCKED, true, false);
        assertEquals(3000, frequency(fallbackKsn, LEAD_IN, fallbackKsn.length), 30);

        // This command yields no audio at all, not even the lead-in.
        assertEquals(0, CommandToneEncoder.encodeCommand(CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_PIN, false, false).length);
    }

    @Test
    public void framedCommandCarriesItsPayloadAndChecksum() {
        byte[] firmware = CommandToneEncoder.encodeCommand(CommandToneEncoder.CommandCode.GET_FIRMWARE_VERSION, true, false);

        assertEquals(LEAD_IN + 15522, firmware.length);
        char[] payload = {0x00, 0x02, 0x01, 0x00};
        char[] sent = frameBytes(firmware, 5);
        assertArrayEquals(payload, Arrays.copyOf(sent, 4));
        // The fifth byte is the checksum of the first four.
        assertEquals(SwipeSignalDecoder.ChecksumTable.checksum(payload, 4), sent[4]);
    }

    @Test
    public void workingKeysAreSentAsBytesOrNotAtAll() {
        String[] keys = {Base64.getEncoder().encodeToString("00112233445566778899AABBCCDDEEFF".getBytes())};
        String[] checkValues = {Base64.getEncoder().encodeToString("0123456789ABCDEF".getBytes())};

        byte[] command = CommandToneEncoder.encodeEnableSwipeWithWk(CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_WK, false, 1, keys, checkValues);
        // Key bytes sit at 6..21 (0x00 to 0xFF) and the check value at 22..29 (0x01 to 0xEF).
        char[] sent = frameBytes(command, 30);
        assertEquals(0x07, sent[0]);
        assertEquals(28, sent[1]);
        assertEquals(0x11, sent[7]);
        assertEquals(0xFF, sent[21]);
        assertEquals(0x01, sent[22]);
        assertEquals(0xEF, sent[29]);

        // A count that does not match the arrays, or a missing key, leaves the lead-in tone alone.
        assertEquals(LEAD_IN, CommandToneEncoder.encodeEnableSwipeWithWk(CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_WK, false, 2, keys, checkValues).length);
        assertEquals(LEAD_IN, CommandToneEncoder.encodeEnableSwipeWithWk(CommandToneEncoder.CommandCode.ENABLE_SWIPE_WITH_WK, false, 1, new String[] {""}, checkValues).length);
    }

    /**
     * The square wave's frequency between two byte positions, from its level changes.
     */
    private static double frequency(byte[] audio, int from, int to) {
        int changes = 0;
        for (int i = from + 2; i < to; i += 2) {
            if (audio[i] != audio[i - 2]) {
                changes++;
            }
        }
        // Changes / 2 gives cycles. (to - from) / 2 samples divided by 44100 gives the seconds.
        return changes / 2.0 / ((to - from) / 2 / 44100.0);
    }

    /**
     * Reads count bytes after the 80 zero bytes and the start byte of the frame that follows the
     * lead-in tone. A bit is 11.025 samples at 4000 baud, and a 1 starts low.
     */
    private static char[] frameBytes(byte[] command, int count) {
        char[] bytes = new char[count];
        for (int bit = 0; bit < count * 8; bit++) {
            // 648 = 80 zero bytes × 8 + 8 start bits. The +2 samples place the read inside the
            // bit, away from its edge.
            int sample = (int) ((648 + bit) * 11.025) + 2;
            if (command[LEAD_IN + sample * 2] < 0) {
                // Bits are read with the most significant first.
                bytes[bit / 8] |= 0x80 >> (bit % 8);
            }
        }
        return bytes;
    }
}
