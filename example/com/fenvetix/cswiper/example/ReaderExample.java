package com.fenvetix.cswiper.example;

import android.content.Context;

import com.fenvetix.cswiper.CSwiperController;
import com.fenvetix.cswiper.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library's example: an app's part, run under Robolectric with the reader stand-in from stubs/
 * plugged in. Run it with: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Without a plugged reader each query reports onWaitingForDevice and onNoDeviceDetected
        // and returns an empty string.
        ReaderStandIn.plugIn(context);

        // The controller is created on the main thread, which under Robolectric is the thread
        // running this method.
        CSwiperController controller = new CSwiperController(context, new PrintingListener());

        // Each query blocks until the reply is decoded. The session is ready for the next command
        // once its result has been delivered on the main thread, which Robolectric runs here.
        ReaderStandIn.answer(new int[] {0x00, 0x07, 2, 1, 7, 0x00});
        System.out.println("Firmware version: " + controller.getFirmwareVersion());
        ShadowLooper.idleMainLooper();

        ReaderStandIn.answer(new int[] {0x09, 0x05, 0x0E, 0xD8});
        System.out.println("Battery voltage: " + controller.getBatteryVoltage());
        ShadowLooper.idleMainLooper();

        // The ten bytes after the length 0x0A print as lowercase hex, "ffff9876543210e00001".
        ReaderStandIn.answer(new int[] {0x02, 0x0A, 0xFF, 0xFF, 0x98, 0x76, 0x54, 0x32, 0x10, 0xE0, 0x00, 0x01});
        System.out.println("KSN: " + controller.getKsn());
        ShadowLooper.idleMainLooper();

        // A card of format '6': PAN 4761 73XX XXXX 0119, service code 2612, then the track 2 text,
        // the KSN, a counter, a track length and 120 bytes of encrypted data.
        int[] card = new int[167];
        int[] head = {'6', 16, 0x47, 0x61, 0x73, 0x01, 0x19, 0x12, 0x26};
        System.arraycopy(head, 0, card, 0, head.length);
        String track2 = "4761739001010119=26122011^";
        for (int i = 0; i < track2.length(); i++) {
            card[9 + i] = track2.charAt(i);
        }
        int[] ksn = {0xFF, 0xFF, 0x98, 0x76, 0x54, 0x32, 0x10, 0xE0, 0x00, 0x02};
        System.arraycopy(ksn, 0, card, 35, ksn.length);
        card[45] = 1;
        card[46] = 37;
        for (int i = 47; i < card.length; i++) {
            // Masking with 0xFF keeps each filler value within one byte.
            card[i] = (i * 37) & 0xFF;
        }
        // The reply is queued before the swipe starts, so it is the first thing the reader
        // answers.
        ReaderStandIn.answer(card);

        // enableSwipe returns at once, and the result comes through the listener. The loop runs
        // the main looper until the state is idle again.
        controller.enableSwipe();
        while (controller.getState() != CSwiperController.CSwiperControllerState.STATE_IDLE) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more pass delivers any callback still queued when the state turned idle.
        ShadowLooper.idleMainLooper();

        // release unregisters the headset receiver, so no plug callback follows.
        controller.release();
    }

    /**
     * Prints each callback's name and, for a decode, every argument.
     */
    private static final class PrintingListener implements CSwiperController.CSwiperStateChangedListener {

        public void onWaitingForDevice() {
            System.out.println("onWaitingForDevice");
        }

        public void onNoDeviceDetected() {
            System.out.println("onNoDeviceDetected");
        }

        public void onError(int errorCode, String errorMessage) {
            System.out.println("onError " + errorCode + " " + errorMessage);
        }

        public void onInterrupted() {
            System.out.println("onInterrupted");
        }

        public void onTimeout() {
            System.out.println("onTimeout");
        }

        public void onWaitingForCardSwipe() {
            System.out.println("onWaitingForCardSwipe");
        }

        public void onCardSwipeDetected() {
            System.out.println("onCardSwipeDetected");
        }

        public void onDecodingStart() {
            System.out.println("onDecodingStart");
        }

        public void onDecodeCompleted(String formatId, String ksn, String maskedPan, int maskedPanLength, int pinKsnLength, int ksnLength, String encTrack2, String expiry, String serviceCode, String discretionaryData) {
            System.out.println("onDecodeCompleted"
                    + "\n  formatId: " + formatId
                    + "\n  ksn: " + ksn
                    + "\n  maskedPan: " + maskedPan
                    + "\n  maskedPanLength: " + maskedPanLength
                    + "\n  pinKsnLength: " + pinKsnLength
                    + "\n  ksnLength: " + ksnLength
                    + "\n  encTrack2: " + encTrack2
                    + "\n  expiry: " + expiry
                    + "\n  serviceCode: " + serviceCode
                    + "\n  discretionaryData: " + discretionaryData);
        }

        public void onDecodeError(CSwiperController.DecodeResult decodeResult) {
            System.out.println("onDecodeError " + decodeResult);
        }

        public void onDeviceUnplugged() {
            System.out.println("onDeviceUnplugged");
        }

        public void onDevicePlugged() {
            System.out.println("onDevicePlugged");
        }
    }
}
