/*
 * Turns raw audio samples into a checked response frame, then reads fields out of that frame.
 * selectResponse runs SwipeSignalDecoder once per decoder mode, in an order that depends on the
 * manufacturer. It matches the first char against the FrameType codes and lengths and verifies a
 * trailing checksum. When nothing verifies, it returns a one-char status frame, which decodeResult
 * maps to a CSwiperController.DecodeResult. The other static getters read offsets chosen by the
 * frame's lead char, and most of them index chars[0] unguarded. So an empty frame, which
 * selectResponse returns on null input or a decoder exception, must not reach them.
 */
package com.fenvetix.cswiper;

import android.os.Build;

final class FrameParser {
    /**
     * All three order arrays hold the same mode values and differ only in order. selectResponse
     * picks one from Build.MANUFACTURER and passes the modes to the decoder in array order.
     */
    private static final int[] ORDER_DEFAULT = { 1, 2, 4 };
    /**
     * A shared zero-length result, returned for null samples or any exception during decoding.
     * decodeResult maps it to DECODE_UNKNOWN_ERROR.
     */
    private static final char[] EMPTY_CHARS = {};
    private static final int[] ORDER_MOTOROLA = { 2, 1, 4 };
    private static final int[] ORDER_SAMSUNG = { 4, 1, 2 };

    /**
     * Each constant pairs a frame's lead char with its full length, and that length includes the
     * trailing checksum char. The FORMAT_ID codes equal the hex number in their names, for example
     * '4' is 0x34 and 64 is 0x40. The length 0 of COMMAND_GET_KSN is never used, because
     * expectedLength reads that frame's length from its second char.
     */
    enum FrameType {
        COMMAND_GET_FIRMWARE(0, 7),
        COMMAND_GET_BATTERY_VOLTAGE(0x09, 5),
        COMMAND_GET_KSN(0x02, 0),
        COMMAND_ENABLE_SWIPE(0xF1, 5),
        COMMAND_GET_PIN(0x98, 4),
        COMMAND_GET_EPB(0x99, 21),
        FORMAT_ID_34('4', 174),
        FORMAT_ID_36('6', 168),
        FORMAT_ID_38('8', 168),
        FORMAT_ID_39('9', 188),
        FORMAT_ID_40(64, 179),
        FORMAT_ID_41('A', 193),
        FORMAT_ID_42('B', 173),
        FORMAT_ID_43(67, 109),
        FORMAT_ID_44(68, 99);
        

        private final int code;
        private final int length;

        final int getCode() {
            return this.code;
        }

        final int getLength() {
            return this.length;
        }

        /**
         * Scans every constant and keeps the largest length, which is 193 from FORMAT_ID_41 for
         * the constants above. selectResponse passes it to the decoder as the frame size limit.
         */
        static int maxLength() {
            int max = 0;

            for (FrameType f : values()) {
                if (max < f.length) {
                    max = f.length;
                }
            }

            return max;
        }

        private FrameType(int code, int length) {
            this.code = code;
            this.length = length;
        }
    }

    /**
     * Returns the decoded frame itself only when some FrameType's lead char, length and checksum
     * all match. Otherwise it returns a single status char: 0xF0 for a NAK, 0xFF for a short fail
     * frame, 0xFE if a frame type matched but its checksum did not, or 0xFD if nothing matched in
     * any mode.
     */
    static char[] selectResponse(final short[] samples) {
        if (samples == null) {
            return EMPTY_CHARS;
        } else {
            // The manufacturer is compared case-insensitively, and either of two spellings selects
            // the same order.
            boolean isMotorola = Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.MANUFACTURER.equalsIgnoreCase("moto");
            boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
            int maxLen = FrameType.maxLength();
            boolean anyValid = false;
            int[] modes = FrameParser.ORDER_DEFAULT;

            if (isMotorola) {
                modes = FrameParser.ORDER_MOTOROLA;
            } else if (isSamsung) {
                modes = FrameParser.ORDER_SAMSUNG;
            }

            char[] chars = null;

            try {
                // Each mode is passed to the decoder in turn, in the order chosen for the
                // manufacturer. The first frame whose checksum passes, or the first NAK or short
                // fail frame, ends the search. Later modes are tried only when the earlier ones
                // yield nothing usable.
                for (int mode : modes) {
                    // Each mode decodes the whole sample array from scratch. chars is replaced on
                    // every pass, so only the last mode's output is examined below.
                    chars = SwipeSignalDecoder.decodeSamples(samples, samples.length, mode, maxLen);
                    if (chars.length > 0) {
                        for (FrameType frameType : FrameType.values()) {
                            // For most types this is a fixed length, but for COMMAND_GET_KSN it
                            // comes from chars[1] and can be -1. That is why the check below
                            // rejects negative values before comparing lengths.
                            int expectedLength = expectedLength(frameType, chars);
                            // A frame longer than its expected length still counts as valid; the
                            // trailing extra chars are ignored by the checksum.
                            boolean valid = expectedLength >= 0 && chars[0] == frameType.getCode() && chars.length >= expectedLength;
                            if (valid) {
                                boolean checksumValid = false;

                                if (expectedLength >= 0 && expectedLength <= chars.length) {
                                    // The checksum covers every char before the last expected one.
                                    // For example, a KSN frame with chars[1] = 10 has expected
                                    // length 13, so chars[0..11] are summed and compared with
                                    // chars[12].
                                    char calcChecksum = SwipeSignalDecoder.ChecksumTable.checksum(chars, expectedLength - 1);
                                    checksumValid = calcChecksum == chars[expectedLength - 1];
                                }

                                if (checksumValid) {
                                    return chars;
                                }

                                // Remembers that some type matched by lead char and length but
                                // failed its checksum. If no later mode succeeds, this turns the
                                // final result into 0xFE instead of 0xFD.
                                anyValid = true;
                            }
                        }

                        // Checked only after the type loop. A 0xF0 lead char matches no FrameType
                        // code, so a NAK ends the search at once and does not try later modes.
                        if (isNakFrame(chars)) {
                            return singleCharArray(240); // 0xF0
                        }

                        if (isFailFrame(chars)) {
                            // A 0xFF lead char counts as a device fail report only when the frame
                            // is at most 5 chars long. A longer one is treated as noise, and the
                            // next mode is tried.
                            if (chars.length <= 5) {
                                return singleCharArray(255); // 0xFF
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from decoding or checksumming discards all progress, including an
                // earlier anyValid. The caller then gets the empty array, not a status char.
                return EMPTY_CHARS;
            }

            // Reached only when every mode was tried without a verified frame, a NAK, or a short
            // fail frame.
            if (anyValid) {
                return singleCharArray(254); // 0xFE
            } else {
                return singleCharArray(253); // 0xFD
            }
        }
    }

    /**
     * Builds the one-char status frames. decodeResult and isNakFrame later recognise them by that
     * char alone.
     */
    private static char[] singleCharArray(int value) {
        char[] result = new char[1];
        result[0] = (char) value;
        return result;
    }

    /**
     * COMMAND_GET_KSN frames carry their own payload length in chars[1]. Three more chars are
     * added to it, for the lead char, the length char and the checksum, so chars[1] = 16 gives 19.
     * A KSN-coded frame of two chars or fewer yields -1, and the caller treats that as no match.
     */
    private static int expectedLength(FrameType frameType, char[] chars) {
        if (frameType.getCode() == FrameType.COMMAND_GET_KSN.getCode()) {
            if (chars.length > 2) {
                int lenByte = chars[1];
                return (lenByte + 3);
            }
            return -1;
        }
        return frameType.getLength();
    }

    /**
     * This and the following lead-char tests require a non-empty array, since they read chars[0]
     * directly.
     */
    static boolean isSwipeEnable(final char[] chars) {
        return chars[0] == FrameType.COMMAND_ENABLE_SWIPE.getCode();
    }

    static boolean isPinFrame(final char[] chars) {
        return chars[0] == FrameType.COMMAND_GET_PIN.getCode();
    }

    static boolean isEpbFrame(final char[] chars) {
        return chars[0] == FrameType.COMMAND_GET_EPB.getCode();
    }

    static boolean isNakFrame(final char[] chars) {
        return chars[0] == 0xF0;
    }

    private static boolean isFailFrame(final char[] chars) {
        return chars[0] == 0xFF;
    }

    /**
     * Only the three status chars built in selectResponse get specific results. A NAK frame
     * (0xF0), a real decoded frame, an empty array and null all map to DECODE_UNKNOWN_ERROR.
     */
    static CSwiperController.DecodeResult decodeResult(final char[] chars) {
        if (chars != null && chars.length != 0) {
            if (isFailFrame(chars)) {
                return CSwiperController.DecodeResult.DECODE_SWIPE_FAIL;
            } else if (chars[0] == 0xFE) {
                return CSwiperController.DecodeResult.DECODE_CRC_ERROR;
            } else if (chars[0] == 0xFD) {
                return CSwiperController.DecodeResult.DECODE_COMM_ERROR;
            } else {
                return CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
            }
        } else {
            return CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        }
    }

    /**
     * Adding 256 forces three hex digits, and dropping the first keeps exactly two lowercase ones.
     * For example, 0x0A becomes 266, then "10a", then "0a".
     */
    static String toHexByte(final char[] chars) {
        return Integer.toString((chars[0] & 0xFF) + 256, 16).substring(1);
    }

    static int getThirdByte(final char[] chars) {
        return chars[2];
    }

    /**
     * Frames shorter than 6 chars give an empty array. Otherwise chars[5] is rendered as two hex
     * digits and placed first, followed by chars[2], chars[3] and chars[4] in decimal. For
     * example, 1, 2, 3, 0x0C gives {"0c", "1", "2", "3"}.
     */
    static String[] parseFields(final char[] chars) {
        if (6 > chars.length) {
            return new String[0];
        } else {
            String firstField = Integer.toString(chars[2]);
            String secondField = Integer.toString(chars[3]);
            String thirdField = Integer.toString(chars[4]);
            String typeStr = Integer.toString((chars[5] & 0xFF) + 256, 16).substring(1);
            return new String[] { typeStr, firstField, secondField, thirdField };
        }
    }

    /**
     * chars[2] is the high byte and chars[3] the low byte, and the result is that number divided
     * by 1000. For example, 0x0E and 0x10 give 3600, which returns 3.6. Frames under 4 chars
     * return -1.0.
     */
    static double parseVoltage(final char[] chars) {
        if (4 > chars.length) {
            return -1.0D;
        } else {
            int low = chars[3] & 0xFF;
            int high = chars[2] & 0xFF;
            int adc = (high << 8) | low;
            return adc / 1000.0D;
        }
    }

    /**
     * Same two-digit lowercase hex rendering as toHexByte, but for chars[2].
     */
    static String toHexByteAt2(final char[] chars) {
        return Integer.toString((chars[2] & 0xFF) + 256, 16).substring(1);
    }

    /**
     * Non-EPB frames give "". For an EPB frame, the 10 chars at offsets 2 to 11 become 20 hex
     * digits. readHex returns "" if the frame is too short.
     */
    static String getEpbPart1(final char[] chars) {
        if (chars[0] != FrameType.COMMAND_GET_EPB.getCode()) {
            return "";
        } else {
            String commonData = readHex(chars, 2, 10);
            return commonData;
        }
    }

    /**
     * The 8 chars at offsets 12 to 19 become 16 hex digits. In a 21-char EPB frame this stops just
     * before the checksum char.
     */
    static String getEpbPart2(final char[] chars) {
        if (chars[0] != FrameType.COMMAND_GET_EPB.getCode()) {
            return "";
        } else {
            String encryptedPin = readHex(chars, 12, 8);
            return encryptedPin;
        }
    }

    /**
     * Offset and byte count depend on the lead char. KSN command: 2 and chars[1]. Format 34: 9 and
     * 10. Formats 36/38: 35 and 10. Format 39: 17 and 8. Formats 40/44: 14 and 10. Format 41: 22
     * and 8. Format 42: 40 and 10. Format 43: 14 and 12. Any other lead char gives "". The result
     * has two hex digits per byte.
     */
    static String getKsn(final char[] chars) {
        int offset;
        int length;
        if (chars[0] == FrameType.COMMAND_GET_KSN.getCode()) {
            offset = 2;
            length = chars[1];
            // A declared length of 16 is read as only 8 chars.
            if (length == 16) {
                length = 8;
            }
        } else if (chars[0] == FrameType.FORMAT_ID_34.getCode()) {
            offset = 9;
            length = 10;
        } else if (chars[0] != FrameType.FORMAT_ID_36.getCode() && chars[0] != FrameType.FORMAT_ID_38.getCode()) {
            if (chars[0] == FrameType.FORMAT_ID_39.getCode()) {
                offset = 17;
                length = 8;
            } else if (chars[0] != FrameType.FORMAT_ID_40.getCode() && chars[0] != FrameType.FORMAT_ID_44.getCode()) {
                if (chars[0] == FrameType.FORMAT_ID_41.getCode()) {
                    offset = 22;
                    length = 8;
                } else if (chars[0] == FrameType.FORMAT_ID_42.getCode()) {
                    offset = 40;
                    length = 10;
                } else {
                    if (chars[0] != FrameType.FORMAT_ID_43.getCode()) {
                        return "";
                    }

                    offset = 14;
                    length = 12;
                }
            } else {
                offset = 14;
                length = 10;
            }
        } else {
            offset = 35;
            length = 10;
        }

        return readHex(chars, offset, length);
    }

    /**
     * Fixed-size payloads are formats 34 and 40 (152 chars), formats 36/38 and 42 (120) and format
     * 44 (72). Formats 39, 41 and 43 derive the size from getLengthA and getLengthB, where 0xFF
     * means the field is absent and both absent gives "". Unknown lead chars and payloads that
     * overrun the frame also give "".
     */
    static String getPayloadHex(final char[] chars) {
        int lenA;
        int lenB;
        int payloadOffset;
        int payloadLength;

        if (chars[0] == FrameType.FORMAT_ID_34.getCode()) {
            payloadOffset = 21;
            payloadLength = 152; // 0x98
        } else if (chars[0] != FrameType.FORMAT_ID_36.getCode() && chars[0] != FrameType.FORMAT_ID_38.getCode()) {
            if (chars[0] == FrameType.FORMAT_ID_39.getCode()) {
                lenA = getLengthA(chars);
                lenB = getLengthB(chars);
                if (lenA == 0xFF && lenB == 0xFF) {
                    return "";
                }

                if (lenA == 0xFF) {
                    lenA = 0;
                }

                if (lenB == 0xFF) {
                    lenB = 0;
                }

                payloadOffset = 35;
                // Each length is halved rounding up, then 11 is added and the sum is rounded down
                // to a multiple of 8. For example, lenA = 37 and lenB = 104 give 19 + 52 + 11 =
                // 82, so 80 chars are read from offset 35.
                int lenAHalf = (lenA + 1) / 2;
                int lenBHalf = (lenB + 1) / 2;
                int lenSum = 7 + lenBHalf + lenAHalf + 4;
                int paddedLen = (lenSum / 8) * 8;
                payloadLength = paddedLen;
            } else if (chars[0] == FrameType.FORMAT_ID_40.getCode()) {
                payloadOffset = 26;
                payloadLength = 152;
            } else if (chars[0] == FrameType.FORMAT_ID_41.getCode()) {
                lenA = getLengthA(chars);
                lenB = getLengthB(chars);
                if (lenA == 0xFF && lenB == 0xFF) {
                    return "";
                }

                if (lenA == 0xFF) {
                    lenA = 0;
                }

                if (lenB == 0xFF) {
                    lenB = 0;
                }

                payloadOffset = 40;
                int lenAHalf = (lenA + 1) / 2;
                int lenBHalf = (lenB + 1) / 2;
                int lenSum = 7 + lenBHalf + lenAHalf + 4;
                int paddedLen = (lenSum / 8) * 8;
                payloadLength = paddedLen;
            } else if (chars[0] == FrameType.FORMAT_ID_42.getCode()) {
                payloadOffset = 52;
                payloadLength = 120; // 0x78
            } else if (chars[0] == FrameType.FORMAT_ID_43.getCode()) {
                lenA = getLengthA(chars);
                lenB = getLengthB(chars);
                if (lenA == 0xFF && lenB == 0xFF) {
                    return "";
                }

                if (lenA == 0xFF) {
                    lenA = 0;
                }

                if (lenB == 0xFF) {
                    lenB = 0;
                }

                payloadOffset = 28;
                // Here the two lengths are summed before halving. For example, 37 and 104 give
                // (141 + 1) / 2 + 7 = 78, which rounds down to 72.
                int lenSum = (lenA + lenB + 1) / 2 + 7;
                int paddedLen = (lenSum / 8) * 8;
                payloadLength = paddedLen;
            } else {
                if (chars[0] != FrameType.FORMAT_ID_44.getCode()) {
                    return "";
                }

                payloadOffset = 26;
                payloadLength = 72; // 0x48
            }
        } else {
            payloadOffset = 47;
            payloadLength = 120; // 0x78
        }

        // The bounds check comes before any copying. A frame cut short returns "" instead of a
        // partial payload.
        if (payloadOffset + payloadLength > chars.length) {
            return "";
        } else if (chars[0] == FrameType.FORMAT_ID_40.getCode()) {
            String result = "";

            for (int i = 0; i < payloadLength; ++i) {
                result = result + chars[payloadOffset + i];
            }

            return result;
        } else if (chars[0] == FrameType.FORMAT_ID_44.getCode()) {
            byte[] bytes = new byte[payloadLength];

            int i;
            for (i = payloadOffset; i < payloadOffset + payloadLength; ++i) {
                bytes[i - payloadOffset] = (byte) chars[i];
            }

            String hex = toHexString(bytes);
            lenA = getLengthA(chars);
            lenB = getLengthB(chars);
            if (lenA == 0xFF) {
                lenA = 0;
            }

            if (lenB == 0xFF) {
                lenB = 0;
            }

            // The full 72 bytes become 144 hex digits, and only the first lenA + lenB of them are
            // returned, with each 0xFF length counted as 0. For example, lenA = 20 and lenB = 0
            // keep the first 20 digits.
            return hex.substring(0, lenA + lenB);
        } else {
            byte[] bytes = new byte[payloadLength];

            for (int i = payloadOffset; i < payloadOffset + payloadLength; ++i) {
                bytes[i - payloadOffset] = (byte) chars[i];
            }

            return toHexString(bytes);
        }
    }

    /**
     * The counter is the single char at offset 45 for formats 36/38 and 50 for format 42. Other
     * formats, or a frame too short to hold that offset, give 0.
     */
    static int getCounter(final char[] chars) {
        int offset;
        if (chars[0] != FrameType.FORMAT_ID_36.getCode() && chars[0] != FrameType.FORMAT_ID_38.getCode()) {
            if (chars[0] != FrameType.FORMAT_ID_42.getCode()) {
                return 0;
            }
            offset = 50;
        } else {
            offset = 45;
        }

        if (offset + 1 > chars.length) {
            return 0;
        } else {
            return chars[offset];
        }
    }

    /**
     * Reads one char whose offset depends on the format: 46, 19, 33, 24, 38, 51 or 26. A value of
     * 0xFF is treated by getPayloadHex as the field being absent.
     */
    static int getLengthA(final char[] chars) {
        int offset;
        if (chars[0] != FrameType.FORMAT_ID_36.getCode() && chars[0] != FrameType.FORMAT_ID_38.getCode()) {
            if (chars[0] == FrameType.FORMAT_ID_34.getCode()) {
                offset = 19;
            } else if (chars[0] == FrameType.FORMAT_ID_39.getCode()) {
                offset = 33;
            } else if (chars[0] != FrameType.FORMAT_ID_40.getCode() && chars[0] != FrameType.FORMAT_ID_44.getCode()) {
                if (chars[0] == FrameType.FORMAT_ID_41.getCode()) {
                    offset = 38;
                } else if (chars[0] == FrameType.FORMAT_ID_42.getCode()) {
                    offset = 51;
                } else if (chars[0] == FrameType.FORMAT_ID_43.getCode()) {
                    offset = 26;
                } else {
                    return 0;
                }
            } else {
                offset = 24;
            }
        } else {
            offset = 46;
        }

        if (offset + 1 > chars.length) {
            return 0;
        } else {
            return chars[offset];
        }
    }

    /**
     * Formats 36/38 and 42 have no offset here, so they always give 0, as do unknown lead chars
     * and frames too short for the offset.
     */
    static int getLengthB(final char[] chars) {
        int offset;
        if (chars[0] == FrameType.FORMAT_ID_34.getCode()) {
            offset = 20;
        } else if (chars[0] == FrameType.FORMAT_ID_39.getCode()) {
            offset = 34;
        } else if (chars[0] != FrameType.FORMAT_ID_40.getCode() && chars[0] != FrameType.FORMAT_ID_44.getCode()) {
            if (chars[0] == FrameType.FORMAT_ID_41.getCode()) {
                offset = 39;
            } else if (chars[0] == FrameType.FORMAT_ID_43.getCode()) {
                offset = 27;
            } else {
                return 0;
            }
        } else {
            offset = 25;
        }

        if (offset + 1 > chars.length) {
            return 0;
        } else {
            return chars[offset];
        }
    }

    /**
     * Only formats 39 and 41 carry this field: 8 chars from offset 9 or 14, returned as 16 hex
     * digits.
     */
    static String getSerialField(final char[] chars) {
        int offset;
        if (chars[0] == FrameType.FORMAT_ID_39.getCode()) {
            offset = 9;
        } else if (chars[0] == FrameType.FORMAT_ID_41.getCode()) {
            offset = 14;
        } else {
            return "";
        }

        return readHex(chars, offset, 8);
    }

    /**
     * In a 109-char format 43 frame, offsets 100 to 107 sit just before the checksum char.
     */
    static String getFormat43Field(final char[] chars) {
        if (chars[0] == FrameType.FORMAT_ID_43.getCode()) {
            return readHex(chars, 100, 8);
        } else {
            return "";
        }
    }

    /**
     * Formats 34/36/38/39 build a masked string from fixed positions. Formats 40 to 43 decode
     * chars[1] digits in full. Format 44 and unknown lead chars give "".
     */
    static String getMaskedPan(final char[] chars) {
        if (chars[0] != FrameType.FORMAT_ID_34.getCode() && chars[0] != FrameType.FORMAT_ID_36.getCode()
                && chars[0] != FrameType.FORMAT_ID_38.getCode() && chars[0] != FrameType.FORMAT_ID_39.getCode()) {
            if (chars[0] != FrameType.FORMAT_ID_40.getCode() && chars[0] != FrameType.FORMAT_ID_41.getCode()
                    && chars[0] != FrameType.FORMAT_ID_42.getCode() && chars[0] != FrameType.FORMAT_ID_43.getCode()
                    && chars[0] != FrameType.FORMAT_ID_44.getCode()) {
                return "";
            } else if (chars[0] != FrameType.FORMAT_ID_40.getCode() && chars[0] != FrameType.FORMAT_ID_41.getCode()
                    && chars[0] != FrameType.FORMAT_ID_42.getCode() && chars[0] != FrameType.FORMAT_ID_43.getCode()) {
                return "";
            } else {
                // chars[1] counts digits, not bytes, and each byte from chars[2] on holds two of
                // them, high nibble first. For example, chars[1] = 3 with 0x12, 0x30 gives "123".
                int panLength = chars[1];
                String panStr = new String();

                for (int i = 0; i < panLength; ++i) {
                    if (i % 2 == 0) {
                        panStr = panStr + (char) (48 + ((chars[2 + i / 2] & 240) >> 4));
                    } else {
                        panStr = panStr + (char) (48 + (chars[2 + i / 2] & 15));
                    }
                }

                return panStr;
            }
        } else if (5 <= chars.length && 7 <= chars.length) {
            String maskedPan = "";
            // This keeps the first 6 digits from chars[2..4] and the last 4 from chars[5..6], with
            // an X for each of the rest. For example, chars[1] = 16 gives 6 digits, 6 X and 4
            // digits. If chars[1] is below 10 the count is negative and no X is added.
            int maskLength = chars[1] - 6 - 4;

            int i;
            for (i = 0; i < 3; ++i) {
                maskedPan = maskedPan + (char) (48 + ((chars[2 + i] & 240) >> 4));
                maskedPan = maskedPan + (char) (48 + (chars[2 + i] & 15));
            }

            for (i = 0; i < maskLength; ++i) {
                maskedPan = maskedPan + 'X';
            }

            for (i = 0; i < 2; ++i) {
                maskedPan = maskedPan + (char) (48 + ((chars[5 + i] & 240) >> 4));
                maskedPan = maskedPan + (char) (48 + (chars[5 + i] & 15));
            }

            return maskedPan;
        } else {
            return "";
        }
    }

    /**
     * The two bytes at offset 7, or at 12 for formats 40 to 44, are read with the later byte
     * first. For example, chars[7] = 0x34 and chars[8] = 0x12 give "1234".
     */
    static String getShortDigits(final char[] chars) {
        int offset;
        if (chars[0] != FrameType.FORMAT_ID_34.getCode() && chars[0] != FrameType.FORMAT_ID_36.getCode()
                && chars[0] != FrameType.FORMAT_ID_38.getCode() && chars[0] != FrameType.FORMAT_ID_39.getCode()) {
            if (chars[0] != FrameType.FORMAT_ID_40.getCode() && chars[0] != FrameType.FORMAT_ID_41.getCode()
                    && chars[0] != FrameType.FORMAT_ID_42.getCode() && chars[0] != FrameType.FORMAT_ID_43.getCode()
                    && chars[0] != FrameType.FORMAT_ID_44.getCode()) {
                return "";
            }

            offset = 12;
        } else {
            offset = 7;
        }

        if (offset + 2 > chars.length) {
            return "";
        } else {
            String short4digit = "";
            short4digit = short4digit + (char) (48 + ((chars[offset + 1] & 240) >> 4));
            short4digit = short4digit + (char) (48 + (chars[offset + 1] & 15));
            short4digit = short4digit + (char) (48 + ((chars[offset] & 240) >> 4));
            short4digit = short4digit + (char) (48 + (chars[offset] & 15));
            return short4digit;
        }
    }

    /**
     * Copies 26 raw chars from offset 9 for formats 36/38 or from offset 14 for format 42, and
     * returns "" if the frame is shorter than that.
     */
    static String getTrack2Data(final char[] chars) {
        int offset;
        if (chars[0] == FrameType.FORMAT_ID_36.getCode() || chars[0] == FrameType.FORMAT_ID_38.getCode()) {
            offset = 9;
        } else {
            if (chars[0] != FrameType.FORMAT_ID_42.getCode()) {
                return "";
            }

            offset = 14;
        }

        if (offset + 26 > chars.length) {
            return "";
        } else {
            String str = "";

            for (int i = 0; i < 26; ++i) {
                str = str + chars[offset + i];
            }

            // Everything from the first '^' on is dropped. For example, "1234^5678" becomes
            // "1234", and text with no '^' keeps all 26 chars.
            int caretIndex = str.indexOf("^");
            if (caretIndex != -1) {
                str = str.substring(0, caretIndex);
            }

            return str;
        }
    }

    /**
     * Emits two lowercase hex digits per byte in array order, using the same +256 and substring
     * trick as toHexByte. A null array gives "".
     */
    private static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(bytes.length);

            for (byte aByte : bytes) {
                sb.append(Integer.toString((aByte & 255) + 256, 16).substring(1));
            }

            return sb.toString();
        }
    }

    /**
     * Each char is narrowed to its low 8 bits before hex encoding. Any range that runs past the
     * end of the frame gives "" instead of an exception.
     */
    private static String readHex(final char[] chars, final int offset, final int length) {
        if (offset + length > chars.length) {
            return "";
        } else {
            byte[] bytes = new byte[length];

            for (int i = offset; i < offset + length; ++i) {
                bytes[i - offset] = (byte) chars[i];
            }

            return toHexString(bytes);
        }
    }
}
