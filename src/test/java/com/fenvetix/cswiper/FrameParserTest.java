package com.fenvetix.cswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameParserTest {

    @Test
    public void selectResponseChoosesAGoodFrameAndNamesEveryOtherReply() {
        // selectResponse takes raw audio and returns the chars of the frame it picks.
        char[] voltage = FrameParser.selectResponse(ReaderStandIn.audio(new int[] {0x09, 0x05, 0x0F, 0xA0}));
        assertEquals(0x09, voltage[0]);
        assertEquals(4.0, FrameParser.parseVoltage(voltage), 0.0);

        // The last byte stands where the checksum belongs.
        char[] badChecksum = FrameParser.selectResponse(ReaderStandIn.audio(new int[] {0x09, 0x05, 0x0F, 0xA0, 0x00}));
        assertEquals(CSwiperController.DecodeResult.DECODE_CRC_ERROR, FrameParser.decodeResult(badChecksum));

        char[] swipeFail = FrameParser.selectResponse(ReaderStandIn.audio(new int[] {0xFF}));
        assertEquals(CSwiperController.DecodeResult.DECODE_SWIPE_FAIL, FrameParser.decodeResult(swipeFail));

        char[] nothing = FrameParser.selectResponse(ReaderStandIn.audio());
        // Silence holds no frame and counts as a communication error.
        assertEquals(CSwiperController.DecodeResult.DECODE_COMM_ERROR, FrameParser.decodeResult(nothing));

        assertTrue(FrameParser.isNakFrame(FrameParser.selectResponse(ReaderStandIn.audio(new int[] {0xF0}))));

        // A capture that ends 300 samples after the reply began (after 0.3 s, 13230 samples, of
        // silence) holds no frame.
        char[] cutShort = FrameParser.selectResponse(Arrays.copyOf(ReaderStandIn.audio(new int[] {0xF0}), 13230 + 300));
        assertEquals(CSwiperController.DecodeResult.DECODE_COMM_ERROR, FrameParser.decodeResult(cutShort));
    }

    @Test
    public void ksnLengthOf16IsReadAs8Bytes() {
        // A length of 16 reads 8 bytes from index 2: "1213141516171819".
        char[] ksn = new char[19];
        ksn[0] = 0x02;
        ksn[1] = 16;
        for (int i = 2; i < 18; i++) {
            ksn[i] = (char) (0x10 + i);
        }

        assertEquals("1213141516171819", FrameParser.getKsn(ksn));
    }

    @Test
    public void variablePayloadsFollowTheTrackLengths() {
        // Format '9': (7 + 19 + 10 + 4) / 8 * 8 = 40 bytes from offset 35.
        char[] format39 = frame('9', 188);
        format39[33] = 37;
        format39[34] = 20;
        // 40 bytes give 80 hex digits. The serial field is chars 9..16.
        assertEquals(80, FrameParser.getPayloadHex(format39).length());
        assertEquals("090a0b0c0d0e0f10", FrameParser.getSerialField(format39));

        // An absent track counts as 0: (7 + 10 + 0 + 4) / 8 * 8 = 16 bytes.
        format39[33] = 0xFF;
        assertEquals(32, FrameParser.getPayloadHex(format39).length());
        format39[34] = 0xFF;
        // With both tracks absent the payload is empty.
        assertEquals("", FrameParser.getPayloadHex(format39));

        // Format 'C' sums both lengths before halving: (29 + 7) / 8 * 8 = 32 bytes from offset 28.
        char[] format43 = frame('C', 109);
        format43[26] = 37;
        format43[27] = 20;
        assertEquals(64, FrameParser.getPayloadHex(format43).length());
        // The format 'C' field is chars 100..107.
        assertEquals("6465666768696a6b", FrameParser.getFormat43Field(format43));

        // Format 'D' cuts its hex to lenA + lenB digits.
        char[] format44 = frame('D', 99);
        format44[24] = 3;
        format44[25] = 4;
        // The hex from offset 26, "1a1b1c1d...", is cut to 3 + 4 = 7 digits.
        assertEquals("1a1b1c1", FrameParser.getPayloadHex(format44));
    }

    @Test
    public void panFieldsAreReadAsBcd() {
        // Formats '4' to '9' mask the middle of the PAN.
        char[] format34 = frame('4', 174);
        format34[1] = 16;
        format34[2] = 0x41;
        format34[5] = 0x12;
        format34[7] = 0x34;
        format34[8] = 0x12;
        // Chars 2..4 and 5..6 are written as two BCD digits each: 0x41, 3, 4 and 0x12, 6. The
        // short digits read chars 8 then 7: 0x12, 0x34 gives "1234".
        assertEquals("410304XXXXXX1206", FrameParser.getMaskedPan(format34));
        assertEquals("1234", FrameParser.getShortDigits(format34));

        // Formats '@' to 'D' give chars[1] digits in full, and '@' passes its payload as chars.
        char[] format40 = frame('@', 179);
        format40[1] = 5;
        format40[2] = 0x98;
        // 0x98, 3, 4 give "980304", cut to the 5 digits chars[1] asks for.
        assertEquals("98030", FrameParser.getMaskedPan(format40));
        assertEquals(152, FrameParser.getPayloadHex(format40).length());
        // 152 chars whose first is 26, so the payload starts at offset 26.
        assertEquals((char) 26, FrameParser.getPayloadHex(format40).charAt(0));
    }

    /**
     * A frame of the given format id whose other chars hold their own index.
     */
    private static char[] frame(char formatId, int length) {
        char[] frame = new char[length];
        // Every frame here is shorter than 256 chars, so each index fits a byte.
        for (int i = 1; i < length; i++) {
            frame[i] = (char) i;
        }
        frame[0] = formatId;
        return frame;
    }
}
