/*
 * Turns reader commands into byte buffers of two-byte audio samples at 44100 samples per second.
 * Simple commands become a square-wave tone whose frequency identifies the command. The firmware,
 * battery, KSN-by-command and working-key commands are instead framed as bytes with a table-driven
 * checksum, and each bit is written as a two-level cell. Except for the early empty returns, every
 * result goes through prependPrefix, which builds the lead-in tone once and reuses it on later
 * calls. Model checks on Build.MANUFACTURER and Build.MODEL set tone lengths, frame tail length
 * and volume steps, and isAdjustedDevice is fixed when the class loads.
 */
package com.fenvetix.cswiper;

import android.os.Build;

import biz.source_code.base64Coder.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builds the audio sent to the card reader as 16-bit-style sample pairs at 44100 samples per
 * second. Every output starts with a cached 1 kHz lead-in tone. After that comes either a plain
 * tone or a framed data burst at BAUD_RATE bits per second.
 */
final class CommandToneEncoder
{
    /**
     * Bit rate used when encoding framed commands.
     */
    private static final double BAUD_RATE = 4000.0;

    /**
     * Bit-cell samples are written two bytes at a time: the first byte is plus or minus 5 and the
     * second is zero. The Zero and One pairs hold the same bytes, so writeBitSegment carries the
     * bit value by which sign fills each half of the cell.
     */
    private static final byte[] posSampleZero = new byte[]{(byte) 5, (byte) 0};
    private static final byte[] negSampleZero = new byte[]{(byte) -5, (byte) 0};

    private static final byte[] posSampleOne = new byte[]{(byte) 5, (byte) 0};
    private static final byte[] negSampleOne = new byte[]{(byte) -5, (byte) 0};

    /**
     * Tones alternate between the Levels pair and the Marks pair of the chosen phase. An in-phase
     * tone starts on the all-zero pair, and an anti-phase tone starts on the pair whose second
     * byte is 255.
     */
    private static final char[] inPhaseLevels = new char[] {
            (char) 0, (char) 0
    };
    private static final char[] inPhaseMarks = new char[] {
            (char) 255, (char) 0
    };
    private static final char[] antiPhaseLevels = new char[] {
            (char) 0, (char) 255
    };
    private static final char[] antiPhaseMarks = new char[] {
            (char) 255, (char) 0
    };
    /**
     * prependPrefix fills this on first use and then reuses it. Its length depends on
     * isAdjustedDevice at that moment: 0.2 s normally, or 0.3 s on adjusted devices.
     */
    private static byte[] cachedPrefix = null;

    /**
     * Several constants share 0x90. encodeCommand chooses its branch by constant, not by code, and
     * none of the 0x90 constants ever places its code in a frame. GET_MCU_ID, ENABLE_SWIPE_WITH_WK
     * and ENABLE_SWIPE_WITH_PIN reach the empty branch of encodeCommand.
     */
    enum CommandCode
    {
        GET_FIRMWARE_VERSION(0x00),
        GET_MCU_ID(0x01),
        GET_KSN_BY_COMMAND(0x02),
        ENABLE_SWIPE_WITH_WK(0x07),
        GET_BATTERY_VOLTAGE(0x09),
        GET_KSN(0x90),
        GET_KSN_BLOCKED(0x90),
        ENABLE_SWIPE(0x90),
        PIN_ENTRY(0x90),
        ENABLE_SWIPE_WITH_PIN(0x80);

        final int getCode() {
            return this.code;
        }

        CommandCode(int code) {
            this.code = code;
        }

        private final int code;
    }

    enum Phase
    {
        IN_PHASE, ANTI_PHASE
    }

    /**
     * Lowers the music-stream volume by a model-specific step. Motorola models not listed lose 3,
     * and MT620/MT680 keep the value. includeMSR has no effect here.
     */
    static int adjustForDevice(int volume, boolean includeMSR) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The Motorola branch always returns. Its models never reach the later model checks, even
        // if a later string would match.
        if (manufacturer.equalsIgnoreCase("motorola")
                || manufacturer.equalsIgnoreCase("moto")) {
            if (model.equalsIgnoreCase("MT620")
                    || model.equalsIgnoreCase("MT680")) {
                return volume;
            }

            if (model.equalsIgnoreCase("milestone")) {
                return volume - 6;
            }

            if (model.equalsIgnoreCase("MT870")) {
                return volume - 2;
            }

            return volume - 3;
        }

        if (model.equalsIgnoreCase("GT-P7510")) {
            return volume - 1;
        }

        if (model.equalsIgnoreCase("GT-I9103")) {
            return volume - 2;
        }

        if (model.equalsIgnoreCase("Galaxy Nexus")) {
            return volume - 3;
        }

        return volume;
    }

    /**
     * This is evaluated once from Build fields when the class initializes. It lengthens tones and
     * the lead-in, and it repeats the frame tail. XT882 is in this list, which lets the XT882
     * branches elsewhere be reached.
     */
    private static boolean isAdjustedDevice = Build.MANUFACTURER
            .equalsIgnoreCase("HTC")
            || Build.MANUFACTURER.equalsIgnoreCase("LGE")
            || Build.MODEL.equalsIgnoreCase("XT882")
            || Build.MODEL.equalsIgnoreCase("MT870")
            || Build.MODEL.equalsIgnoreCase("Lenovo A668T")
            || Build.MODEL.equalsIgnoreCase("GT-S5820");

    /**
     * Returns false only for the three listed models and true for every other model.
     */
    static boolean isModelSupported() {
        if (Build.MODEL.equalsIgnoreCase("HTC One X")
                || Build.MODEL.equalsIgnoreCase("Lenovo A668T")
                || Build.MODEL.equalsIgnoreCase("A500"))
            return false;
        else
            return true;
    }

    /**
     * encodeCommand does not call this. Callers pass the result in as its isLegacyModel argument.
     */
    static boolean isLegacyModel() {
        String model = Build.MODEL;

        if (model.equalsIgnoreCase("MB860")
                || model.equalsIgnoreCase("MB855")
                || model.equalsIgnoreCase("DROID2")
                || model.equalsIgnoreCase("DROID X2")
                || model.equalsIgnoreCase("MT870")
                || model.equalsIgnoreCase("XT882")
                || model.equalsIgnoreCase("GT-S5570I"))
            return true;
        else
            return false;
    }

    /**
     * Tone commands go to generateInPhaseTone, framed commands go to encodeFrame, and any other
     * command returns an empty array with no prefix.
     */
    static byte[] encodeCommand(CommandCode command, boolean isFallback,
                                boolean isLegacyModel) {
        byte[] result = new byte[0];

        if (command == CommandCode.GET_KSN
                || command == CommandCode.GET_KSN_BLOCKED) {
            double duration = 0.2;
            if (isAdjustedDevice) {
                if (Build.MODEL.equalsIgnoreCase("XT882")) {
                    duration = 0.4;
                } else {
                    duration = 0.3;
                }
            }

            // The frequency argument counts kHz. A value of 2 gives a half period of 11.025
            // samples, a full period of 22.05 samples, and so 44100 / 22.05 = 2000 Hz.
            int frequency = isFallback ? 3 : 2;

            result = generateInPhaseTone(duration, frequency);
        } else if (command == CommandCode.ENABLE_SWIPE) {
            double duration = 0.2;

            if (isAdjustedDevice) {
                if (Build.MODEL.equalsIgnoreCase("XT882")) {
                    duration = 0.4;
                } else {
                    duration = 0.3;
                }
            }

            int frequency = isLegacyModel ? 9 : 5;
            result = generateInPhaseTone(duration, frequency);
        } else if (command == CommandCode.PIN_ENTRY) {
            double duration = 0.2;

            int frequency = isLegacyModel ? 8 : 7;

            result = generateInPhaseTone(duration, frequency);
        } else if (command == CommandCode.GET_FIRMWARE_VERSION
                || command == CommandCode.GET_BATTERY_VOLTAGE
                || command == CommandCode.GET_KSN_BY_COMMAND) {

            int extraByte = isFallback ? 1 : 0;
            // Payload layout is code, the count of chars after the first two (4 − 2 = 2), the
            // fallback flag, then zero. encodeEnableSwipeWithWk follows the same length rule.
            char[] payload = {(char) command.getCode(), (char) 2, (char) extraByte, (char) 0};
            result = encodeFrame(payload, BAUD_RATE);
        } else {
            // unsupported commands produce no audio at all, not even the prefix
            return new byte[0];
        }

        return prependPrefix(result);
    }

    /**
     * Returns empty, with no prefix, for any command other than ENABLE_SWIPE_WITH_WK. Otherwise it
     * frames one header and an entry per application.
     */
    static byte[] encodeEnableSwipeWithWk(CommandCode command,
                                          boolean isFallback, int applicationIndicator,
                                          String[] key, String[] keyCheckValue) {
        if (command != CommandCode.ENABLE_SWIPE_WITH_WK)
            return new byte[0];

        int extraByte = isFallback ? 1 : 0;

        byte[] frameResult;
        // Entries are built only when both arrays exist and each has exactly applicationIndicator
        // items. Otherwise the output is the prefix alone.
        if ((applicationIndicator <= 0)
                || ((key != null) && (keyCheckValue != null)
                && (key.length == applicationIndicator)
                && (keyCheckValue.length == applicationIndicator)
                && (key.length == keyCheckValue.length))) {
            // Five header chars plus 25 per entry: one index char, with the decoded key and check
            // value filling the rest. For example, one application gives 30 chars and a length
            // char of 28.
            int scratchSize = 5 + applicationIndicator * 25;
            char[] payload = new char[scratchSize];
            int p = 0;

            payload[(p++)] = ((char) CommandCode.ENABLE_SWIPE_WITH_WK.getCode());
            payload[(p++)] = ((char) (scratchSize - 2));
            payload[(p++)] = ((char) extraByte);
            payload[(p++)] = ((char) 0);
            payload[(p++)] = ((char) applicationIndicator);
            for (int i = 0; i < applicationIndicator; i++) {
                payload[(p++)] = ((char) i);

                // An empty or null key stops encoding, and the result is the lead-in tone with no
                // frame.
                if ((key[i] == null) || (key[i].length() == 0)) {
                    return prependPrefix(new byte[0]);
                }

                byte[] decodedKey = Base64Coder.decode(key[i]);
                // The Base64 text decodes to bytes that are read as hex-digit text. decodeHexChars
                // then turns each digit pair into one char.
                char[] bKey = decodeHexChars(new String(decodedKey));
                System.arraycopy(bKey, 0, payload, p, bKey.length);
                p += bKey.length;

                if ((keyCheckValue[i] == null)
                        || (keyCheckValue[i].length() == 0)) {
                    return prependPrefix(new byte[0]);
                }

                byte[] decodedKcb = Base64Coder.decode(keyCheckValue[i]);
                char[] bKeyCheckValue = decodeHexChars(new String(decodedKcb));
                System.arraycopy(bKeyCheckValue, 0, payload, p, bKeyCheckValue.length);
                p += bKeyCheckValue.length;
            }

            frameResult = encodeFrame(payload, BAUD_RATE);
        } else {
            frameResult = new byte[0];
        }

        return prependPrefix(frameResult);
    }

    /**
     * The cached prefix is written first and the trailer after it. An empty trailer still yields
     * the full lead-in tone.
     */
    private static byte[] prependPrefix(byte[] trailer) {
        if (cachedPrefix == null) {
            double duration = 0.2;
            if (isAdjustedDevice) {
                duration = 0.3;
            }

            cachedPrefix = generateInPhaseTone(duration, 1);
        }

        byte[] prefix = cachedPrefix;

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            // ByteArrayOutputStream.write(byte[]) comes from OutputStream, which declares
            // IOException, so the catch is needed to compile.
            byteStream.write(prefix);
            byteStream.write(trailer);
        } catch (IOException ignored) {
        }

        return byteStream.toByteArray();
    }

    private static byte[] generateInPhaseTone(double duration, int frequency) {
        return generateTone(duration, Phase.IN_PHASE, frequency);
    }

    /**
     * Makes a square wave of duration * 44100 samples, each written as two bytes. The level flips
     * every halfPeriod samples. For example, duration 0.2 gives 8820 samples, or 17640 bytes. A
     * duration of zero or less returns empty.
     */
    private static byte[] generateTone(double duration, Phase phase,
                                       int frequency) {
        if (duration <= 0.0) {
            return new byte[0];
        }

        ByteArrayOutputStream toneData = new ByteArrayOutputStream();

        try {
            char[] start = phase == Phase.IN_PHASE ? inPhaseLevels : antiPhaseLevels;
            char[] mark = phase == Phase.IN_PHASE ? inPhaseMarks : antiPhaseMarks;

            byte[] bStart = new byte[2];
            byte[] bMark = new byte[2];

            // The cast truncates the sample count. For example, 0.3 s gives 13230 samples.
            int sampleCount = (int) (duration * 44100.0);

            for (int j = 0; j < 2; j++) {
                bStart[j] = (byte) start[j];
                bMark[j] = (byte) mark[j];
            }

            double halfPeriod = 22.05 / frequency;
            for (int j = 0; j < sampleCount; j++) {
                // Rounding j / halfPeriod picks the level. At frequency 2, samples 0–5 round to 0
                // (start level), samples 6–16 round to 1 (mark), and sample 17 rounds to 2 and
                // starts the next start run.
                long halfPeriods = Math.round(j / halfPeriod);
                if (halfPeriods % 2L == 0L) {
                    toneData.write(bStart);
                } else {
                    toneData.write(bMark);
                }
            }
        } catch (Exception e) {
            // Any failure while building the tone returns an empty array instead of a partial
            // tone.
            return new byte[0];
        }

        return toneData.toByteArray();
    }

    /**
     * Each pair of hex digits becomes one char, so "0A" becomes 10. The array size is half the
     * trimmed length.
     */
    private static char[] decodeHexChars(String encoded) {
        int size = encoded.trim().length();

        char[] chArr = new char[size / 2];

        for (int i = 0; i < size; i += 2) {
            int val = Character.digit(encoded.charAt(i), 16) << 4;
            val += Character.digit(encoded.charAt(i + 1), 16);
            chArr[(i / 2)] = (char) val;
        }

        return chArr;
    }

    private static byte[] encodeFrame(char[] payload, double baudRate) {
        // Tail length scales with this value: 1 normally, 2 on adjusted devices, and 3 on XT882.
        int iterations = 1;

        if (isAdjustedDevice) {
            if (Build.MODEL.equalsIgnoreCase("XT882")) {
                iterations = 3;
            } else {
                iterations = 2;
            }
        }

        // 11.025 samples per bit come from 44100 / 4000, with 2 buffer bytes per sample. For
        // example, one iteration and a 4-byte payload give 704 bits, 7761 samples and 15522 bytes.
        int totalBits = 64 * (10 * iterations) + 16 + (payload.length + 1)
                * 8 + 8;
        // The buffer holds eight bits more than are written, so the last samples stay zero bytes.
        int totalSamples = (int) (totalBits * 11.025);

        byte[] encodedFrame = new byte[totalSamples * 2];
        int iPos = 0;

        // The preamble is always 80 zero bytes, or 640 bits, whatever the iteration count.
        for (int iByte = 0; iByte < 10; iByte++) {
            for (int i = 0; i < 8; i++) {
                iPos = writeByte(encodedFrame, iPos, (char) 0, baudRate);
            }

        }

        // A byte of value 1 marks where the payload starts. It is written before the payload and
        // left out of the checksum.
        iPos = writeByte(encodedFrame, iPos, (char) 1, baudRate);

        for (int i = 0; i < payload.length; i++) {
            iPos = writeByte(encodedFrame, iPos, payload[i], baudRate);
        }

        // CRC-8 lookup table (polynomial 0x07)
        char[] crcTab = {
                0, 7, 14, 9, 28, 27, 18, 21, 56, 63, 54, 49, 36, 35, 42, 45,
                112, 119, 126, 121, 108, 107, 98, 101, 72, 79, 70, 65, 84, 83, 90,
                93, 224, 231, 238, 233, 252, 251, 242, 245, 216, 223, 214, 209,
                196, 195, 202, 205, 144, 151, 158, 153, 140, 139, 130, 133, 168,
                175, 166, 161, 180, 179, 186, 189, 199, 192, 201, 206, 219, 220,
                213, 210, 255, 248, 241, 246, 227, 228, 237, 234, 183, 176, 185,
                190, 171, 172, 165, 162, 143, 136, 129, 134, 147, 148, 157, 154,
                39, 32, 41, 46, 59, 60, 53, 50, 31, 24, 17, 22, 3, 4, 13, 10, 87,
                80, 89, 94, 75, 76, 69, 66, 111, 104, 97, 102, 115, 116, 125,
                122, 137, 142, 135, 128, 149, 146, 155, 156, 177, 182, 191, 184,
                173, 170, 163, 164, 249, 254, 247, 240, 229, 226, 235, 236, 193,
                198, 207, 200, 221, 218, 211, 212, 105, 110, 103, 96, 117, 114,
                123, 124, 81, 86, 95, 88, 77, 74, 67, 68, 25, 30, 23, 16, 5, 2,
                11, 12, 33, 38, 47, 40, 61, 58, 51, 52, 78, 73, 64, 71, 82, 85,
                92, 91, 118, 113, 120, 127, 106, 109, 100, 99, 62, 57, 48, 55,
                34, 37, 44, 43, 6, 1, 8, 15, 26, 29, 20, 19, 174, 169, 160, 167,
                178, 181, 188, 187, 150, 145, 152, 159, 138, 141, 132, 131, 222,
                217, 208, 215, 194, 197, 204, 203, 230, 225, 232, 239, 250, 253,
                244, 243};

        // The checksum starts at zero and covers only the payload. Each char updates it by looking
        // up the table at the current value XOR the char.
        char crcVal = '\000';
        for (int i = 0; i < payload.length; i++) {
            crcVal = crcTab[crcVal ^ payload[i]];
        }

        iPos = writeByte(encodedFrame, iPos, crcVal, baudRate);
        // A zero byte follows the checksum. Each extra iteration then adds 80 more zero bytes, so
        // XT882 gets 160.
        iPos = writeByte(encodedFrame, iPos, '\000', baudRate);
        for (int iByte = 0; iByte < iterations - 1; iByte++) {
            for (int i = 0; i < 80; i++) {
                iPos = writeByte(encodedFrame, iPos, '\000', baudRate);
            }
        }
        return encodedFrame;
    }

    /**
     * Advances to the next bit boundary, the floor of (k + 1) × 11.025 samples for bit k, so each
     * cell is 11 or 12 samples long. For example, iPos 0 gives iEnd 11, then 22, 33, 44, 55. The
     * return value is the next bit's start.
     */
    private static int writeBitSegment(byte[] intoBuffer, int iPos,
                                       boolean bit, double baudRate) {
        double total = iPos * baudRate / 44100.0D;
        int totalCeil = (int) Math.ceil(total) + 1;

        double totalAdj = totalCeil * 44100.0D;
        int iEnd = (int) (totalAdj / baudRate);

        // Integer division puts the split point slightly before the middle. For the cell from 0 to
        // 11, samples 0–4 take the first level and samples 5–10 take the second.
        int iSplit = Math.round(iPos + (iEnd - iPos) / 2);
        int iCurrent = iPos;

        // A 1 bit goes from negative to positive and a 0 bit from positive to negative. The bit is
        // read from the direction of the mid-cell change.
        while (iCurrent < iSplit) {
            if (bit) {
                System.arraycopy(negSampleOne, 0, intoBuffer, iCurrent << 1, 2);
            } else {
                System.arraycopy(posSampleZero, 0, intoBuffer, iCurrent << 1, 2);
            }

            iCurrent++;
        }

        while (iCurrent < iEnd) {
            if (bit) {
                System.arraycopy(posSampleOne, 0, intoBuffer, iCurrent << 1, 2);
            } else {
                System.arraycopy(negSampleZero, 0, intoBuffer, iCurrent << 1, 2);
            }

            iCurrent++;
        }

        return iEnd;
    }

    /**
     * Writes the bits most significant first, with the mask going from 128 down to 1. For example,
     * value 1 gives seven 0 cells and then a 1 cell. Returns the sample index after the byte.
     */
    private static int writeByte(byte[] intoBuffer, int iPos, char value,
                                 double baudRate) {
        int i = 128;
        int count = 0;

        while (count < 8) {
            if ((value & i) > 0) {
                iPos = writeBitSegment(intoBuffer, iPos, true, baudRate);
            } else {
                iPos = writeBitSegment(intoBuffer, iPos, false, baudRate);
            }

            i >>= 1;
            count++;
        }

        return iPos;
    }
}
