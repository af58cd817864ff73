package com.fenvetix.cswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CSwiperControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingListener listener = new RecordingListener();
    /**
     * JUnit builds a new instance for each test, so every test gets its own controller and
     * listener.
     */
    private final CSwiperController controller = new CSwiperController(context, listener);

    @Test
    public void firmwareVersionWithNoReaderPluggedIsEmpty() {
        assertEquals("", controller.getFirmwareVersion());
        assertEquals(List.of("onWaitingForDevice", "onNoDeviceDetected"), listener.calls);
    }

    @Test
    public void firmwareVersionIsDecodedFromTheReply() {
        ReaderStandIn.plugIn(context);
        // The three bytes after 0x00, 0x07 are joined with dots: "1.2.13".
        ReaderStandIn.answer(new int[] {0x00, 0x07, 1, 2, 13, 0x00});

        assertEquals("1.2.13", controller.getFirmwareVersion());
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void recorderThatCannotStartIsAnError() throws ReflectiveOperationException {
        // The recorder's history array is static; a new process holds none yet.
        Field history = SwipeRecorder.class.getDeclaredField("recordedChunks");
        history.setAccessible(true);
        history.set(null, null);
        ReaderStandIn.plugIn(context);

        assertEquals("", controller.getFirmwareVersion());
        // The error comes on the main looper, so await runs it.
        await(() -> listener.calls.contains("onError -2"));
        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getState());
    }

    @Test
    public void batteryVoltageIsDecodedFromTheReply() {
        ReaderStandIn.plugIn(context);
        // 0x0FA0 is 4000, and the reply reads as "4.0".
        ReaderStandIn.answer(new int[] {0x09, 0x05, 0x0F, 0xA0});

        assertEquals("4.0", controller.getBatteryVoltage());
    }

    @Test
    public void ksnIsDecodedFromTheReply() {
        ReaderStandIn.plugIn(context);
        ReaderStandIn.answer(new int[] {0x02, 0x0A, 0xFF, 0xFF, 0x98, 0x76, 0x54, 0x32, 0x10, 0xE0, 0x00, 0x01});

        assertEquals("ffff9876543210e00001", controller.getKsn());
    }

    @Test
    public void swipedCardIsDecoded() {
        ReaderStandIn.plugIn(context);
        ReaderStandIn.answer(card());

        controller.enableSwipe();
        await(() -> listener.decoded != null);

        // The exact list also shows that onDecodingStart is not called on this path.
        assertEquals(List.of("onWaitingForDevice", "onWaitingForCardSwipe", "onCardSwipeDetected", "onDecodeCompleted"), listener.calls);
        // The format id arrives as the hex of its byte: '6' is 0x36.
        assertEquals("36", listener.decoded[0]);
        assertEquals("a0a1a2a3a4a5a6a7a8a9", listener.decoded[1]);
        // Slot 2 holds the 120 data bytes from offset 47 as hex, which is 240 digits (0x2f is 47).
        // Slot 4 is the counter at 45 and slot 5 the track length at 46. Slots 7 to 9 hold the
        // masked PAN, the service code and track 2 without its '^'.
        assertTrue(listener.decoded[2].startsWith("2f303132"));
        assertEquals(240, listener.decoded[2].length());
        assertEquals("3", listener.decoded[4]);
        assertEquals("37", listener.decoded[5]);
        assertEquals("411111XXXXXX1111", listener.decoded[7]);
        assertEquals("2512", listener.decoded[8]);
        assertEquals("4111111111111111=25121010", listener.decoded[9]);
    }

    @Test
    public void badSwipesAreReported() {
        ReaderStandIn.plugIn(context);

        // The frame's last byte stands where its checksum belongs.
        int[] badChecksum = new int[168];
        // 167 bytes of the card and one zero byte.
        System.arraycopy(card(), 0, badChecksum, 0, 167);
        ReaderStandIn.answer(badChecksum);
        controller.enableSwipe();
        await(() -> listener.calls.contains("onDecodeError DECODE_CRC_ERROR"));

        // A lone 0xFF reply is a failed swipe.
        ReaderStandIn.answer(new int[] {0xFF});
        controller.enableSwipe();
        await(() -> listener.calls.contains("onDecodeError DECODE_SWIPE_FAIL"));

        // The reader's NAK ends the swipe as a timeout.
        ReaderStandIn.answer(new int[] {0xF0});
        controller.enableSwipe();
        await(() -> listener.calls.contains("onTimeout"));
        assertEquals(null, listener.decoded);
    }

    @Test
    public void swipeTimesOutWithoutACard() {
        ReaderStandIn.plugIn(context);
        // A reader that never answers leaves the swipe to run out its time.
        ReaderStandIn.answer();

        controller.enableSwipe();
        await(() -> listener.calls.contains("onTimeout"));

        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getState());
    }

    @Test
    public void swipeWithPinEndsWithThePinBlock() {
        ReaderStandIn.plugIn(context);
        // Replies are played in order: the card, key presses 0x01, 0x02 and 0x0D, then the PIN
        // block. Key presses add no callback.
        ReaderStandIn.answer(card(), pinKey(0x01), pinKey(0x02), pinKey(0x0D), pinBlock());

        controller.enableSwipeWithPin();
        await(() -> listener.decoded != null);

        assertEquals(List.of("onWaitingForDevice", "onWaitingForCardSwipe", "onCardSwipeDetected", "onDecodeCompleted"), listener.calls);
        assertEquals("411111XXXXXX1111", listener.decoded[7]);
    }

    @Test
    public void pinKeyEEndsTheSwipeAsATimeout() {
        ReaderStandIn.plugIn(context);
        // The PIN block after key 0x0E does not turn the swipe into a decode.
        ReaderStandIn.answer(card(), pinKey(0x01), pinKey(0x0E), pinBlock());

        controller.enableSwipeWithPin();
        await(() -> listener.calls.contains("onTimeout"));

        assertEquals(null, listener.decoded);
    }

    @Test
    public void swipeWithAcceptedWorkingKeysIsDecoded() {
        ReaderStandIn.plugIn(context);
        // The key acknowledgement precedes the card. Status 0x01 is accepted, while 0x02 gives
        // error -6 below.
        ReaderStandIn.answer(new int[] {0xF1, 0x05, 0x01, 0x00}, card());

        controller.startSwipeWithKeys(1, keys(), checkValues());
        await(() -> listener.decoded != null);

        assertEquals("a0a1a2a3a4a5a6a7a8a9", listener.decoded[1]);

        // An ack that still sounds when the recorder first decodes it: C0 is its CRC, 18 zero
        // bytes follow.
        listener.decoded = null;
        // copyOf pads the five given bytes with zeros up to 23.
        ReaderStandIn.answer(Arrays.copyOf(new int[] {0xF1, 0x05, 0x01, 0x00, 0xC0}, 23), card());
        controller.startSwipeWithKeys(1, keys(), checkValues());
        await(() -> listener.decoded != null);
    }

    @Test
    public void refusedOrUnansweredWorkingKeysAreErrors() {
        ReaderStandIn.plugIn(context);

        ReaderStandIn.answer(new int[] {0xF1, 0x05, 0x02, 0x00}, card());
        controller.startSwipeWithKeys(1, keys(), checkValues());
        await(() -> listener.calls.contains("onError -6"));

        ReaderStandIn.answer();
        controller.startSwipeWithKeys(1, keys(), checkValues());
        // With no acknowledgement at all the error is -7, and no card is decoded.
        await(() -> listener.calls.contains("onError -7"));
        assertEquals(null, listener.decoded);
    }

    @Test
    public void stopInterruptsARunningSwipe() {
        ReaderStandIn.plugIn(context);
        ReaderStandIn.answer();
        controller.enableSwipe();
        await(() -> listener.calls.contains("onWaitingForCardSwipe"));

        controller.stop();
        // onInterrupted is posted to the main looper, so it is run before the check.
        ShadowLooper.idleMainLooper();

        assertTrue(listener.calls.contains("onInterrupted"));
        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getState());
    }

    @Test
    public void monitoringReportsEachPlugChangeOnceUntilReleased() {
        ReaderStandIn.plugIn(context);
        controller.setMonitoring(true);

        ReaderStandIn.pullOut(context);
        // The plug state at setMonitoring(true) is not reported. Only the pull-out is.
        assertEquals(List.of("onDeviceUnplugged"), listener.calls);

        ReaderStandIn.plugIn(context);
        assertEquals(List.of("onDeviceUnplugged", "onDevicePlugged"), listener.calls);

        controller.release();
        ReaderStandIn.pullOut(context);
        ReaderStandIn.plugIn(context);
        // After release no further plug change reaches the listener.
        assertEquals(List.of("onDeviceUnplugged", "onDevicePlugged"), listener.calls);
    }

    @Test
    public void unplugStopsARunningSwipe() {
        ReaderStandIn.plugIn(context);
        ReaderStandIn.answer();
        controller.enableSwipe();
        await(() -> listener.calls.contains("onWaitingForCardSwipe"));

        ReaderStandIn.pullOut(context);
        ShadowLooper.idleMainLooper();

        assertTrue(listener.calls.contains("onInterrupted"));
    }

    @Test
    public void commandIsRefusedWithoutAReaderOrWhileAnotherRuns() {
        // A headset without a microphone does not count as a reader.
        Intent headphones = new Intent(Intent.ACTION_HEADSET_PLUG);
        headphones.putExtra("state", 1);
        headphones.putExtra("microphone", 0);
        context.sendStickyBroadcast(headphones);
        controller.enableSwipe();
        assertEquals(List.of("onWaitingForDevice", "onNoDeviceDetected"), listener.calls);

        ReaderStandIn.plugIn(context);
        ReaderStandIn.answer();
        controller.enableSwipe();
        await(() -> listener.calls.contains("onWaitingForCardSwipe"));
        int calls = listener.calls.size();

        // A query during a swipe returns "" at once, and a second swipe adds no callback.
        assertEquals("", controller.getFirmwareVersion());
        controller.enableSwipeWithPin();
        assertEquals(calls, listener.calls.size());
        assertEquals(CSwiperController.CSwiperControllerState.STATE_RECORDING, controller.getState());
        // Stops the silent swipe so it does not outlive the test.
        controller.stop();
    }

    @Test
    public void volumeIsHeldWhileACommandPlaysAndTheSettingSelectsTheTone() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This volume of 3 is the one to be restored once the command has played.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Set<Integer> volumesWhilePlaying = new HashSet<>();
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((audioTrack, audioData, format) -> {
            volumesWhilePlaying.add(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            played.write(audioData, 0, audioData.length);
        });
        ReaderStandIn.plugIn(context);
        ReaderStandIn.answer(card());

        // Volume 11 is what must be heard during playback. Vibration picks the 9000 Hz swipe tone
        // that CommandToneEncoderTest gets for ENABLE_SWIPE with its last flag set.
        controller.setVolume(11);
        controller.setVibrationEnabled(true);
        controller.enableSwipe();
        await(() -> listener.decoded != null);

        assertEquals(Set.of(11), volumesWhilePlaying);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The 0.2 s lead-in tone comes first, then the 0.2 s enable-swipe tone.
        byte[] audio = played.toByteArray();
        // Two tones of 0.2 s at 44100 Hz, each 8820 samples of two bytes: 2 × 17640 = 35280.
        assertEquals(35280, audio.length);
        int changes = 0;
        // Starting at 17642 compares each sample with the one before it from the second tone on.
        // Changes / 2 gives cycles, and / 0.2 s gives Hz.
        for (int i = 17642; i < audio.length; i += 2) {
            if (audio[i] != audio[i - 2]) {
                changes++;
            }
        }
        assertEquals(9000, changes / 2 / 0.2, 50);
    }

    @Test
    public void stateFollowsTheCommandAndReleaseLeavesNoReceiver() {
        ReaderStandIn.plugIn(context);
        ReaderStandIn.answer(card());

        controller.enableSwipe();
        assertEquals(CSwiperController.CSwiperControllerState.STATE_RECORDING, controller.getState());
        await(() -> listener.decoded != null);
        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getState());

        controller.release();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
    }

    /**
     * A card of format '6' without its checksum: PAN 411111XXXXXX1111, service code 2512, the
     * track 2 text, the KSN a0..a9, a counter of 3, a track length of 37 and 120 bytes of data.
     */
    static int[] card() {
        // Offsets: 0 format id, 1 digit count, 2..8 BCD head, 9..34 track 2, 35..44 KSN, 45
        // counter, 46 track length, 47..166 data.
        int[] card = new int[167];
        int[] head = {'6', 16, 0x41, 0x11, 0x11, 0x11, 0x11, 0x12, 0x25};
        System.arraycopy(head, 0, card, 0, head.length);
        String track2 = "4111111111111111=25121010^";
        for (int i = 0; i < track2.length(); i++) {
            card[9 + i] = track2.charAt(i);
        }
        for (int i = 0; i < 10; i++) {
            card[35 + i] = 0xA0 + i;
        }
        card[45] = 3;
        card[46] = 37;
        for (int i = 47; i < card.length; i++) {
            // Every value up to 166 fits in a byte.
            card[i] = i;
        }
        return card;
    }

    private static int[] pinKey(int key) {
        // A key press frame: 0x98, 0x04 and the key code.
        return new int[] {0x98, 0x04, key};
    }

    private static int[] pinBlock() {
        int[] block = new int[20];
        block[0] = 0x99;
        block[1] = 0x15;
        for (int i = 2; i < block.length; i++) {
            block[i] = 0x10 + i;
        }
        return block;
    }

    private static String[] keys() {
        // The key travels as Base64 of hex text. The encoder sends each hex pair as one byte.
        return new String[] {Base64.getEncoder().encodeToString("00112233445566778899AABBCCDDEEFF".getBytes())};
    }

    private static String[] checkValues() {
        return new String[] {Base64.getEncoder().encodeToString("0123456789ABCDEF".getBytes())};
    }

    /**
     * A microphone that the phone cannot open, as when another app holds it: the recorder is
     * left uninitialized.
     */
    @Implements(AudioRecord.class)
    public static class ShadowBusyMicrophone {
        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel attributionSource, long nativeRecorder, int maxSharedAudioHistoryMs, int halInputFlags) {
            return AudioRecord.ERROR;
        }
    }

    /**
     * Runs the main looper, which delivers the listener's callbacks, until done holds.
     */
    private static void await(BooleanSupplier done) {
        // The wait is capped at 60 s, so a lost callback fails the assertion below instead of
        // hanging.
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            try {
                // Sleeping lets the session's other threads advance between passes.
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        // One more pass runs callbacks posted just as the condition came true.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Records the name of each callback in order, and the arguments of onDecodeCompleted.
     */
    static final class RecordingListener implements CSwiperController.CSwiperStateChangedListener {
        /**
         * Callbacks run on the main looper, which is the test's own thread, so a plain list is
         * enough.
         */
        final List<String> calls = new ArrayList<>();
        String[] decoded;

        public void onWaitingForDevice() {
            calls.add("onWaitingForDevice");
        }

        public void onNoDeviceDetected() {
            calls.add("onNoDeviceDetected");
        }

        public void onError(int errorCode, String errorMessage) {
            // Only the code is kept, so assertions match "onError -2".
            calls.add("onError " + errorCode);
        }

        public void onInterrupted() {
            calls.add("onInterrupted");
        }

        public void onTimeout() {
            calls.add("onTimeout");
        }

        public void onWaitingForCardSwipe() {
            calls.add("onWaitingForCardSwipe");
        }

        public void onCardSwipeDetected() {
            calls.add("onCardSwipeDetected");
        }

        public void onDecodingStart() {
            calls.add("onDecodingStart");
        }

        public void onDecodeCompleted(String formatId, String ksn, String maskedPan, int maskedPanLength, int pinKsnLength, int ksnLength, String encTrack2, String expiry, String serviceCode, String discretionaryData) {
            calls.add("onDecodeCompleted");
            decoded = new String[] {formatId, ksn, maskedPan, "" + maskedPanLength, "" + pinKsnLength, "" + ksnLength, encTrack2, expiry, serviceCode, discretionaryData};
        }

        public void onDecodeError(CSwiperController.DecodeResult decodeResult) {
            calls.add("onDecodeError " + decodeResult);
        }

        public void onDeviceUnplugged() {
            calls.add("onDeviceUnplugged");
        }

        public void onDevicePlugged() {
            calls.add("onDevicePlugged");
        }
    }
}
